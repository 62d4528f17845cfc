/*
 * Inactivity timer for DeleteCurrentSessionPlugin: when it fires, it cancels the delete prompt
 * under the plugin's lock if the plugin is still detecting.
 */
package app.ralvorio;

import com.belravan.util.InactivityTimer;

final class NoActivityTimer extends InactivityTimer {
    private final DeleteCurrentSessionPlugin owner;

    private NoActivityTimer(final DeleteCurrentSessionPlugin owner) {
        this.owner = owner;
    }

    protected void notifyNoActivity() {
        synchronized(DeleteCurrentSessionPlugin.getLock(owner)) {
            // A decision already taken with the pen moves the state off detecting, so the timer
            // then does nothing.
            if (DeleteCurrentSessionPlugin.getState(owner) == DeleteCurrentSessionPlugin.STATE_DETECTING) {
            	DeleteCurrentSessionPlugin.getReplay(owner).feedback.handleKey(10);
                owner.deactivate();
            }
        }
    }

    NoActivityTimer(final DeleteCurrentSessionPlugin owner, final ConstructorMarker marker) {
        this(owner);
    }
}
