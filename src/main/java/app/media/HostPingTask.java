/*
 * A timer task that sends one network message to a host, chosen by mode. Mode 0 reports the
 * current wall-clock time and the media position. Any other mode asks the host to play at a moment
 * two seconds ahead and schedules that same moment locally. The host name is resolved on every
 * run, and a failed lookup prints the stack trace and sends nothing.
 */
package app.media;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.TimerTask;

import se.meltafen.vrtv.DisplayActivity;

public final class HostPingTask extends TimerTask {
    public final int mode;
    public final String host;
    public final DisplayActivity activity;

    public HostPingTask(final DisplayActivity activity, final String host, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.host = host;
    }

    @Override
    public final void run() {
        switch(this.mode) {
            case 0:
                final DisplayActivity current = this.activity;

                try {
                    InetAddress address = InetAddress.getByName(this.host);
                    long now = System.currentTimeMillis();
                    // Stays -1 in the report when the media player has no player control.
                    long mediaPos = -1L;

                    PlayerControl control = current.mediaPlayer.playerControl;
                    if (control != null) {
                        mediaPos = control.getCurrentPosition();
                    }

                    current.ntpClient.sendPositionReport(address, now, mediaPos);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }

                break;
            default:
                DisplayActivity display = this.activity;

                try {
                    InetAddress address = InetAddress.getByName(this.host);
                    // One timestamp, two seconds past now, goes both to the remote play request
                    // and to the local scheduleAt, so both calls receive the same instant.
                    long scheduleAt = System.currentTimeMillis() + 2000L;
                    display.ntpClient.sendPlayRequest(address, scheduleAt);
                    display.scheduleAt(scheduleAt);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }

                break;
        }

    }
}
