/*
 * Reports a font retrieval failure by passing argument to onFontRetrievalFailed. Kind 0 takes the
 * callback from a FontRequestHolder target and skips a null one; any other kind treats target
 * itself as the FontCallback.
 */
package app.task;

import fonts.FontRequestHolder;

import typeface.FontCallback;

public final class ListenerTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int argument;

    public ListenerTask(int argument, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                FontCallback callback = (FontCallback) ((FontRequestHolder) target).callback;
                if (callback != null) {
                    callback.onFontRetrievalFailed(this.argument);
                }
                break;
            default:
                ((FontCallback) target).onFontRetrievalFailed(this.argument);
                break;
        }
    }
}
