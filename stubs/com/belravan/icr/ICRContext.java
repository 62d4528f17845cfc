/* Stand-in for the pen runtime's handwriting recogniser API (no registry serves it). */
package com.belravan.icr;

import com.belravan.afp.PageInstance;
import com.belravan.event.HWRListener;
import com.belravan.geom.Rectangle;
import com.belravan.geom.Shape;
import com.belravan.storage.StrokeStorage;

import java.util.Vector;

/**
 * Collects the strokes handed to the recogniser. The recognition itself is the pen's: the runtime
 * hands in its answer through recognize, which reaches the listener as a user pause.
 */
public class ICRContext {
    private final HWRListener listener;
    private final Vector resources = new Vector();
    private Rectangle textBounds;
    private boolean disposed;

    public ICRContext(HWRListener listener) {
        this.listener = listener;
    }

    public Resource createAKSystemResource(String name) {
        return new Resource(name);
    }

    public Resource createSKSystemResource(String name) {
        return new Resource(name);
    }

    public Resource createLKSystemResource(String name) {
        return new Resource(name);
    }

    public Resource createAppResource(String name) {
        return new Resource(name);
    }

    public Resource getDefaultAlphabetKnowledgeResource() {
        return new Resource("default alphabet");
    }

    public Resource getDefaultLexiconKnowledgeResource() {
        return new Resource("default lexicon");
    }

    public void addResourceSet(Resource[] set) {
        for (int i = 0; i < set.length; i++) {
            resources.addElement(set[i]);
        }
    }

    public void notifyPenDown(long time) {
    }

    public synchronized void addStroke(PageInstance page, long time) {
        textBounds = Shape.getUnion(textBounds, new StrokeStorage(page).getStrokeBoundingBox(time));
    }

    public synchronized void clearStrokes() {
        textBounds = null;
    }

    public synchronized Rectangle getTextBoundingBox() {
        return textBounds;
    }

    public synchronized void dispose() {
        disposed = true;
    }

    public synchronized boolean isDisposed() {
        return disposed;
    }

    /** The recogniser's answer for the strokes so far. */
    public void recognize(long time, String text) {
        listener.hwrUserPause(time, text);
    }
}
