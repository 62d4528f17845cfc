/*
 * Collects pen strokes written on paper into an ICRContext for handwriting recognition and shows
 * the recognized text on a scrolling label. activate builds the context from the configured
 * resource names and default knowledge resources. onPenTipEvent and onStrokeEvent then feed pen
 * downs and strokes into it under a shared lock, while a state field moves between inactive, idle,
 * writing and exiting. Unless allowed, a pen down on another page or in a nonzero area rejects the
 * session with an error status and moves it to exiting. Recognition results come back through a
 * listener object, which reads and writes the private fields via the static accessors at the end;
 * subclasses read the outcome through getResultText and getResultStatus.
 */
package app.ralvorio;

import com.belravan.afp.PageInstance;
import com.belravan.display.AttributedText;
import com.belravan.display.Display;
import com.belravan.display.Transition;
import com.belravan.event.HWRListener;
import com.belravan.event.PenTipEvent;
import com.belravan.event.StrokeEvent;
import com.belravan.geom.Rectangle;
import com.belravan.geom.Shape;
import com.belravan.icr.ICRContext;
import com.belravan.icr.Resource;
import com.belravan.ralvorio.AbstractRalvorioPlugin;
import com.belravan.ralvorio.Ralvorio;
import com.belravan.ralvorio.RalvorioStateChangeException;
import com.belravan.storage.StrokeStorage;
import com.belravan.ui.ScrollLabel;

import java.util.Vector;

/**
 * Plugin that collects handwriting strokes written on paper and passes them
 * to an ICRContext for recognition.
 */
public class AcquireHWPlugin extends AbstractRalvorioPlugin
{
    /**
     * Values held in resultStatus, where 0 means no result yet; this class sets the two error
     * codes in onPenTipEvent when a pen down breaks the page or region rule.
     */
    static final int ERROR_NONE = 0;
    static final int ERROR_OUTSIDE_REGION = 2;
    static final int ERROR_WRONG_PAGE = 3;

    /**
     * In idle everything but a pen down is skipped, an accepted pen down enters writing, and
     * exiting is set by a rejected pen down or an accepted double tap; activate starts from
     * inactive.
     */
    static final int STATE_INACTIVE = 0;
    static final int STATE_IDLE = 1;
    static final int STATE_WRITING = 2;
    static final int STATE_EXITING = 3;

    private ScrollLabel label;

    protected PageInstance currentPage;
    protected Rectangle strokeBounds;
    /**
     * Guards the session fields shared between the pen event handlers and the recognition
     * listener, which takes it through getLock.
     */
    private final Object lock   = new Object();
    private String resultText;
    private int resultStatus;
    private Rectangle regionBounds;
    /**
     * False after a pen down is rejected, so the stroke that follows is not sent to the
     * ICRContext; that stroke event then either deactivates the plugin or restores acceptance.
     */
    private boolean strokeAccepted;
    private int state;

    private boolean deferred;
    private String pendingText;
    
    /**
     * Set by a double tap once a stroke has been recorded on the current page; cleared by
     * resetSession.
     */
    private boolean doubleTapped;
    private boolean doubleTapAllowed;
    private boolean penDown;

    private boolean regionAllowed;
    private boolean pageChangeAllowed;

    private boolean useDefaultAlphabet;
    private boolean useDefaultLexicon;

    /**
     * Recognition timeout passed to getICRContext; it is read only in activate, so a change takes
     * effect at the next activation.
     */
    private int timeoutMs = 2000;
    /**
     * Listener handed to the ICRContext on activation; it gets this plugin so it can use the
     * static accessors below.
     */
    private HWRListener hwrListener = new HwrResultListener(this, null);
    private Vector akResourceNames;
    private Vector skResourceNames;
    private Vector lkResourceNames;
    private Vector appResourceNames;

    private ICRContext icrContext;

    private Resolver filter;
    private boolean filterEnabled;

    public AcquireHWPlugin(Ralvorio ralvorio) {
        super(ralvorio, false);
    }

    public void activate() {
        if(active) {
            return;
        }

        setState(STATE_INACTIVE);

        // At least one resource source must be configured, either a name list or one of the
        // default resources; otherwise activation fails before any context is created.
        if(akResourceNames == null  &&  skResourceNames == null  &&  lkResourceNames == null  &&  appResourceNames == null  &&  !useDefaultAlphabet  &&  !useDefaultLexicon) {
            throw new RalvorioStateChangeException("ICR resources not set");
        }

        try {
            // The context exists before its resources are attached, and onIcrCreated runs last so
            // an override sees the resource set already added.
            icrContext = getRalvorio().getContext().getICRContext(timeoutMs, hwrListener);
            Resource[] resources = createResources(icrContext);
            if(resources != null) {
                icrContext.addResourceSet(resources);
            }
            onIcrCreated(icrContext);
        }
        catch(RuntimeException e) {
            // A runtime failure during setup disposes a partly built context and clears the field,
            // so later calls do not see it, then rethrows as a state-change exception.
            if(icrContext != null) {
                icrContext.dispose();
                icrContext = null;
            }
            throw new RalvorioStateChangeException(e);
        }

        // A fresh label is made on each activation; drawContent draws into it and makes it the
        // current display.
        label = new ScrollLabel();
        // setIdle(true) runs after the context exists, so resetSession can clear its strokes, and
        // the previous session's page, bounds and result are dropped.
        setIdle(true);

        // The superclass activation comes last, after the context, resources and label are ready.
        super.activate();
    }
    
    /**
     * Returns the plugin to idle with strokes accepted and no result status. With reset false the
     * session data is kept, which the password subclasses use to let a too-short entry continue:
     * strokes, page, bounds and result stay, and the next pen down resumes writing.
     */
    protected void setIdle(boolean reset) {
        synchronized(lock) {
            strokeAccepted = true;
            resultStatus = ERROR_NONE;
            if(reset) {
                resetSession();
            }
            setState(STATE_IDLE);
        }
    }

    /**
     * Disposes the ICRContext and clears the field; the state field is not changed here, and
     * activate sets it again.
     */
    public void deactivate() {
        if(!active) {
            return;
        }
            
        if(icrContext != null) {
            icrContext.dispose();
            icrContext = null;
        }
        super.deactivate();
    }

    private void setState(int newState) {
        state = newState;
    }

    public void setTimeout(final int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * Builds the resource array in a fixed order: AK, SK, LK and app resources in list order, then
     * the default alphabet, then the default lexicon. For the password plugins, which add one app
     * resource and the default alphabet, the result is a two-element array with the app resource
     * first. It returns null rather than an empty array when nothing is configured, and activate
     * then skips addResourceSet.
     */
    private Resource[] createResources(final ICRContext icrContext) {
        Vector resources = new Vector(3);
    	int i;
    	
        if(akResourceNames != null) {
            for(i = 0; i < akResourceNames.size(); i++) {
                resources.addElement(icrContext.createAKSystemResource((String)akResourceNames.elementAt(i)));
            }
        }
        if(skResourceNames != null) {
            for(i = 0; i < skResourceNames.size(); i++) {
                resources.addElement(icrContext.createSKSystemResource((String)skResourceNames.elementAt(i)));
            }
        }
        if(lkResourceNames != null) {
            for(i = 0; i < lkResourceNames.size(); i++) {
                resources.addElement(icrContext.createLKSystemResource((String)lkResourceNames.elementAt(i)));
            }
        }
        if(appResourceNames != null) {
            for(i = 0; i < appResourceNames.size(); i++) {
                resources.addElement(icrContext.createAppResource((String)appResourceNames.elementAt(i)));
            }
        }
        if(useDefaultAlphabet) {
            resources.addElement(icrContext.getDefaultAlphabetKnowledgeResource());
        }
        if(useDefaultLexicon) {
            resources.addElement(icrContext.getDefaultLexiconKnowledgeResource());
        }

        if(resources.size() == 0) {
            return null;
        }
        Resource[] array = new Resource[resources.size()];
        resources.copyInto(array);
        return array;
    }

    /**
     * Notification that an ICRContext has been created and its resources
     * have been added. Override this method to configure it further.
     * @param icrContext The newly-created ICRContext instance.
     */
    protected void onIcrCreated(final ICRContext icrContext) {
    }

    /**
     * Enable use of the AKSystemResource that contains the default alphabet.
     * Effect takes place at next call to activate().
     */
    public void enableDefaultAlphabet() {
        useDefaultAlphabet = true;
    }

    public void addAppResource(final String resourceName) {
        if(appResourceNames == null) {
            appResourceNames = new Vector(2);
        }
        appResourceNames.addElement(resourceName);
    }

    /**
     * Change whether writing is allowed to start in a region with a nonzero area id.
     * Default is not allowed.
     */
    public void setRegionAllowed(final boolean b) {
        regionAllowed = b;
    }

    public void setPageChangeAllowed(final boolean b) {
        pageChangeAllowed = b;
    }

    public void setFilter(final boolean enable, final Resolver filter) {
        this.filterEnabled = enable;
        this.filter = filter;
    }

    public void setDoubleTapAllowed(final boolean b) {
        this.doubleTapAllowed = b;
    }

    public void setDeferred(final boolean b) {
        this.deferred = b;
    }
    
    public String getResultText() {
        return resultText;
    }

    /**
     * Retrieves the status of the recognition result.
     * @return 0 while no result is available, 2 if writing started outside the
     * allowed region, 3 if writing moved to another page; other values are
     * set by the recognition listener.
     */
    public int getResultStatus() {
        return resultStatus;
    }
    
    private void showResult(final String displayResult) {
        // The choice depends only on whether a filter object is set, not on filterEnabled; without
        // one the raw result is drawn as plain text, and with one the resolve output may be any
        // object, which drawContent handles.
        if(filter == null) {
            drawText(displayResult, false);
        }
        else {
            drawContent(filter.resolve(displayResult));
        }
    }

    private void drawText(final String text, final boolean isEnriched) {
        // Enriched text is parsed into AttributedText; plain text is passed on as a String.
        Object content = isEnriched ? AttributedText.parseEnriched(text, null) : text;
        drawContent(content);
    }

    private void drawContent(final Object content) {
        if(content instanceof AttributedText) {
            label.draw((AttributedText)content, true);
        }
        else {
            // Any object other than AttributedText, including a String, is drawn through
            // String.valueOf.
            label.draw(String.valueOf(content), true);
        }
        Display display = getRalvorio().getContext().getDisplay();
        display.setTransition(Transition.DEFAULT);
        // The label is made current only when it is not already, so repeated results redraw in
        // place without switching the display again.
        if(display.getCurrent() != label) {
            display.setCurrent(label);
        }
    }

    /**
     * Clears the session: the strokes held by the ICRContext when one exists, the page the session
     * is bound to, the accumulated bounds, the result text, the double-tap flag and the region
     * bounds. Status, state and strokeAccepted are left for the caller to set.
     */
    private void resetSession() {
        if(icrContext != null) {
            icrContext.clearStrokes();
        }
        currentPage = null;
        strokeBounds = null;
        resultText = null;
        doubleTapped = false;
        regionBounds = null;
    }

    public boolean onStrokeEvent(final StrokeEvent strokeEvent) {
        synchronized(lock) {
            // In idle no pen down has started writing, so the stroke is skipped and false is
            // returned.
            if(STATE_IDLE == state) {
                Log.debug("AcquireHWPlugin", "onStrokeEvent", new StringBuffer().
                        append("Skipping ").
                        append(strokeEvent).toString());
                return false;
            }
            // The stroke has ended, so the pen is no longer down; the listener reads this through
            // isPenDown.
            penDown = false;
            // This stroke belongs to a rejected pen down and is never sent to recognition; in the
            // exiting state it ends the plugin, otherwise acceptance is restored for the next
            // stroke.
            if(!strokeAccepted) {
                if(STATE_EXITING == state) {
                    deactivate();
                }
                else {
                    strokeAccepted = true;
                }
                return true;
            }
            Log.debug("AcquireHWPlugin", "onStrokeEvent",
                 "Sending stroke to ICRContext");
            // The stroke is identified by page and time, and its bounding box is then looked up
            // from stroke storage for the same page and time.
            icrContext.addStroke(strokeEvent.getPageInstance(), strokeEvent.getTime());
            StrokeStorage sbs = new StrokeStorage(strokeEvent.getPageInstance());
            Rectangle bounds = sbs.getStrokeBoundingBox(strokeEvent.getTime());

            // strokeBounds grows as the union of every accepted stroke's box, and the first stroke
            // of a session just sets it; a double tap counts only once this is non-null.
            if(strokeBounds == null) {
                strokeBounds = bounds;
            }
            else {
                strokeBounds = Shape.getUnion(strokeBounds, bounds);
            }
            return true;
        }
    }

    public boolean onPenTipEvent(final PenTipEvent penTipEvent) {
        synchronized(lock) {
            // 100 is the pen down event id
            if(STATE_IDLE == state  &&  100 != penTipEvent.getId()) {
                Log.debug("AcquireHWPlugin", "onPenTipEvent", new StringBuffer().
                        append("Skipping ").
                        append(penTipEvent).toString());
                return false;
            }

            // Once exiting, pen tip events are not processed and the result is whether the plugin
            // is still active.
            if(STATE_EXITING == state) {
                return super.active;
            }

            switch(penTipEvent.getId()) {
            case 100:  // pen down
                Log.debug("AcquireHWPlugin", "onPenTipEvent",
                    new StringBuffer().
                    append("Pen down: region=").
                    append(penTipEvent.getRegion()).
                    append(" page=").
                    append(penTipEvent.getPageInstance()).toString());

                // Only an idle plugin moves to writing here; an exiting one never reaches this
                // point.
                if(STATE_IDLE == state) {
                    setState(STATE_WRITING);
                }
                penDown = true;

                // Checked only after the first pen down of a session has set currentPage: a pen
                // down on a page with a different address rejects the session unless page changes
                // are allowed. This check runs before the region check, so a pen down that breaks
                // both rules reports the wrong page.
                if(currentPage != null  &&  currentPage.getPageAddress() != penTipEvent.getPageInstance().getPageAddress()  &&  !pageChangeAllowed) {  // touched different page
                    resultStatus = ERROR_WRONG_PAGE;
                    strokeAccepted = false;
                    resetSession();
                    setState(STATE_EXITING);
                    break;
                }
                // A pen down in an area with a nonzero id rejects the session unless regions are
                // allowed; area 0 passes this check.
                if(penTipEvent.getRegion().getAreaId() != 0  &&  !regionAllowed) {
                    resultStatus = ERROR_OUTSIDE_REGION;
                    strokeAccepted = false;
                    resetSession();
                    setState(STATE_EXITING);
                    break;
                }

                // Accepted: the pen down goes to the ICRContext and binds the session to this
                // page, which later pen downs are compared against.
                strokeAccepted = true;
                Log.debug("AcquireHWPlugin", "onPenTipEvent",
                     "Sending pen down to ICRContext");
                icrContext.notifyPenDown(penTipEvent.getTime());
                currentPage = penTipEvent.getPageInstance();
                break;

            case 103:  // double tap
                Log.debug("AcquireHWPlugin", "onPenTipEvent",
                     "Double tap!");
                // A double tap counts only after at least one stroke has been recorded on the
                // current page.
                if(strokeBounds != null  &&  currentPage != null) {
                    doubleTapped = true;
                    // With double taps allowed, an existing result makes the tap end the session
                    // by moving to exiting.
                    if(resultText != null  &&  doubleTapAllowed) {
                        setState(STATE_EXITING);
                    }
                    // When double taps are allowed, false is returned here even if no result
                    // exists yet; otherwise the case falls out of the switch and true is returned.
                    if(doubleTapAllowed) {
                        return false;  // tell framework we aren't done processing this event
                    }
                }
                break;
            }
        }

        return true;
    }

    public String toString() {
        return "Acquire HW Plugin";
    }

    // Accessors used by HwrResultListener.

    static Object getLock(AcquireHWPlugin plugin) {
        // These static accessors give the listener access to private state; the store methods
        // return the value they set, so a call can be used as an expression.
        return plugin.lock;
    }

    static String storeResultText(AcquireHWPlugin plugin, String resultText) {
        plugin.resultText = resultText;
        return resultText;
    }

    static int storeResultStatus(AcquireHWPlugin plugin, int resultStatus) {
        plugin.resultStatus = resultStatus;
        return resultStatus;
    }

    static boolean isStrokeAccepted(AcquireHWPlugin plugin) {
        return plugin.strokeAccepted;
    }

    static boolean isFilterEnabled(AcquireHWPlugin plugin) {
        return plugin.filterEnabled;
    }

    static void showResultFor(AcquireHWPlugin plugin, String text) {
        plugin.showResult(text);
    }

    static boolean isDoubleTapAllowed(AcquireHWPlugin plugin) {
        return plugin.doubleTapAllowed;
    }

    static boolean isDoubleTapped(AcquireHWPlugin plugin) {
        return plugin.doubleTapped;
    }

    static void changeState(AcquireHWPlugin plugin, int newState) {
        plugin.setState(newState);
    }

    static boolean isPenDown(AcquireHWPlugin plugin) {
        return plugin.penDown;
    }

    static Rectangle storeRegionBounds(AcquireHWPlugin plugin, Rectangle regionBounds) {
        plugin.regionBounds = regionBounds;
        return regionBounds;
    }

    static ICRContext getIcrContext(AcquireHWPlugin plugin) {
        return plugin.icrContext;
    }

    static boolean isDeferred(AcquireHWPlugin plugin) {
        return plugin.deferred;
    }

    static String storePendingText(AcquireHWPlugin plugin, String pendingText) {
        plugin.pendingText = pendingText;
        return pendingText;
    }
}
