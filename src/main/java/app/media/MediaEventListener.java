/*
 * Media event listener that VlcPlayer.loadMedia attaches; it reads each event's type but reacts to
 * none of them.
 */
package app.media;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.IMedia;

public final class MediaEventListener implements IMedia.EventListener {
    @Override
    public void onEvent(AbstractVLCEvent event) {
        switch (((IMedia.Event)event).type)
        {
        }
    }
}
