/*
 * Asks the user to confirm deleting the current session with a second tap on the paper. Activation
 * shows a prompt naming the session and starts a five-second inactivity timer. A pen down in area
 * 4 closes the session and any other pen down cancels; either way the state moves to exiting, and
 * the next stroke event deactivates the plugin. A menu event cancels at once, and NoActivityTimer
 * cancels if the timer fires while the plugin is still detecting.
 */
package app.ralvorio;

import com.belravan.event.MenuEvent;
import com.belravan.event.PenTipEvent;
import com.belravan.event.StrokeEvent;
import com.belravan.i18n.TextResource;
import com.belravan.paperreplay.PaperReplay;
import com.belravan.ralvorio.AbstractRalvorioPlugin;
import com.belravan.util.InactivityTimer;

/**
 * Plugin that watches pen input for taps on the paper
 * and deletes the current session when the delete area is tapped.
 */
public final class DeleteCurrentSessionPlugin extends AbstractRalvorioPlugin  {
    static final int STATE_IDLE = 0;
    static final int STATE_DETECTING = 1;
    static final int STATE_EXITING = 2;

    private final String promptText;
    private final Object lock = new Object();

    private PaperReplay replay;
    private int state;
    private InactivityTimer inactivityTimer;

    public DeleteCurrentSessionPlugin(PaperReplay replay) {
        super(replay, true);
        this.replay = replay;
        TextResource tr = replay.feedback.resources.getTextResource("delete.tap.again");
        // The prompt comes from the text resource delete.tap.again, with a built-in English string
        // when the resource is missing.
        promptText = tr != null ? tr.getText() : "Tap again to delete";
    }
    
    /**
     * Each change to idle or exiting stops and drops the timer, and entering detecting starts a
     * new one with a 5000 ms limit; this method synchronizes on the plugin itself, not on lock.
     */
    private synchronized void setState(int newState) {
        switch(newState) {
        case STATE_IDLE:
        case STATE_EXITING:
            if(inactivityTimer != null) {
                inactivityTimer.stopTimer();
                inactivityTimer = null;
            }
            break;
            
        case STATE_DETECTING:
            inactivityTimer = new NoActivityTimer(this, null);
            inactivityTimer.startTimer(5000L);
            break;
        }
        state = newState;
    }
    
    public void activate() {
        if(active) {
            return;
        }
        Log.info("DeleteCurrentSessionPlugin", "activate", "Activating...");
        // Without a current session nothing is shown and the plugin stays inactive.
        if(replay.getSession() == null) {
            Log.error("DeleteCurrentSessionPlugin", "activate", "No current session");
            return;
        }
        
        // Going to idle first stops any leftover timer before the prompt is shown and a fresh
        // timer is started.
        setState(STATE_IDLE);
        replay.feedback.handleKey(9);
        replay.feedback.getMenu().showMessage((promptText)+": "+replay.getSession().getDisplayName());
        setState(STATE_DETECTING);

        super.activate();
    }

    public void deactivate() {
        if(!active) {
            return;
        }
        Log.info("DeleteCurrentSessionPlugin", "deactivate", "Deactivating...");
        setState(STATE_IDLE);
        super.deactivate();
    }

    public boolean onStrokeEvent(final StrokeEvent strokeEvent) {
        // strokes are ignored; one after the decision ends the plugin
        switch (state) {
        // While detecting, strokes are ignored.
        case STATE_DETECTING:
        	break;
        case STATE_EXITING:
        	deactivate();
            return true;
        }
        return true;
    }

    public boolean onPenTipEvent(final PenTipEvent penTipEvent) {
        switch(state) {
          	case STATE_EXITING:
          	    return true; // ignore
            default:
            	break;
        }
        
        switch(penTipEvent.getId()) {
        case 100:  // pen down

            final int areaId = penTipEvent.getRegion().getAreaId();
            // The decision is made under lock, so it cannot interleave with the timer's state
            // check in NoActivityTimer.
            synchronized(lock) {
                switch(state) {
                case STATE_DETECTING:
                    // Any area other than 4 cancels with feedback key 10, the same cue the timer
                    // and menu paths play.
                    if(areaId != 4) {
                        replay.feedback.handleKey(10);
                    }
                    else {  // user tapped the delete area
                        // Feedback key 3 is played when closeSession reports success, and key 11
                        // when it does not.
                        if (replay.closeSession(replay.getSession())) {
                        	replay.feedback.handleKey(3);
                        } 
                        else {
                        	replay.feedback.handleKey(11);
                        }
                    }
                    // After either outcome, later pen downs are ignored until the stroke event
                    // deactivates the plugin.
                    setState(STATE_EXITING);
                    break;
                }
            }
            break;
        }
        return true;
    }
    
    public boolean onMenuEvent(final MenuEvent menuEvent) {
        // A menu event cancels without waiting for a stroke: key 10, then exiting to stop the
        // timer, then deactivate.
        replay.feedback.handleKey(10);
        setState(STATE_EXITING);
        deactivate();
        return true;
    }

    // Accessors used by NoActivityTimer.

    static Object getLock(DeleteCurrentSessionPlugin plugin) {
        return plugin.lock;
    }

    static int getState(DeleteCurrentSessionPlugin plugin) {
        return plugin.state;
    }

    static PaperReplay getReplay(DeleteCurrentSessionPlugin plugin) {
        return plugin.replay;
    }
}
