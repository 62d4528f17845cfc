/*
 * Turns pen events on printed replay-control regions into PaperReplay commands. penDown dispatches
 * on the region's area id to session, bookmark, playback, speed and seek actions. It also starts
 * tap-and-hold gestures for rewind, fast-forward and the stop region, and penUp or leaving a seek
 * region ends them. Position-bar bounds are cached per page and cleared on a new page.
 */
package app.ralvorio;

import com.belravan.afp.Document;
import com.belravan.afp.PageInstance;
import com.belravan.event.PaperListener;
import com.belravan.event.PenTipListener;
import com.belravan.event.RegionEnterExitListener;
import com.belravan.geom.Point;
import com.belravan.geom.Rectangle;
import com.belravan.paperreplay.PaperReplay;
import com.belravan.ralvorio.Region;
import com.belravan.storage.StrokeStorage;
import com.belravan.util.TapAndHoldGesture;

public class PaperReplayListener implements PaperListener, PenTipListener, RegionEnterExitListener {

    private PaperReplay replay;
    private Rectangle positionBarBounds;
    private TapAndHoldGesture seekBackward;
    private TapAndHoldGesture seekForward;
    private TapAndHoldGesture holdGesture;
    private SpeedController speedController;

    /**
     * Number of milliseconds to jump per seek.
     */
    public static long getSeekDuration() {
        return 10000;
    }

    /**
     * Each gesture gets this listener so its ticks reach the replay through getReplay.
     */
    PaperReplayListener(PaperReplay paperReplay) {
        holdGesture = new ReplayHoldGesture(this);
        replay = paperReplay;
        speedController = new SpeedController(paperReplay.getContext().getDisplay());
        seekBackward = new RewindGesture(this);
        seekForward = new FastForwardGesture(this);
    }

    public void doubleTap(long commitTime, int x, int y) {
        // intentionally empty
    }

    public void onNewPage(PageInstance pageInstance) {
        // Cleared bounds make computePosition return -1 until updatePositionBar runs for the new
        // page.
        positionBarBounds = null;
    }

    private void updatePositionBar(Region region, PageInstance pageInstance) {
        Rectangle rect = replay.getRegionRect(pageInstance, region);
        if (positionBarBounds == null || !positionBarBounds.equals(rect)) {
            Log.debug("Control", "setPositionBarBounds", "Setting pbar bounds " + rect);
            positionBarBounds = rect;
        }
    }

    public int computePosition(Point point) {
        if (positionBarBounds == null) {
            return -1;
        }
        // Scales x within the bar to 0..65535: bar x 100, width 200 and point x 200 give (100 <<
        // 16) / 200 = 32768, the middle.
        return (((point.getX() - positionBarBounds.getX()) << 16) / positionBarBounds.getWidth());
    }

    public void penUp(long commitTime, Region region, PageInstance pageInstance) {
        // The hold gesture is always cancelled; only one seek gesture is deactivated, with rewind
        // checked first.
        holdGesture.deactivate();
        if (seekBackward.isActive()) {
            seekBackward.deactivate();
        } else {
            if (seekForward.isActive()) seekForward.deactivate();
        }
    }

    public void penDown(long commitTime, Region region, PageInstance pageInstance) {
        int id = region.getAreaId();
        // Any positive area id refreshes the menu, even ids the switch then ignores.
        if (region.getAreaId() > 0) {
            replay.refreshMenu();
        }

        // Cases that break reach the checkNoSession call after the switch; cases that return skip
        // it.
        switch (id) {
            case 2:
                replay.startSession();
                return;
            case 4: {
                replay.stopSession();
                holdGesture.activate(3000);
                break;
            }
            case 5: {
                replay.bookmark();
                break;
            }
            case 3: {
                replay.getContext().hideMuteWarning();
                replay.playPause();
                break;
            }
            case 9:
            case 10:
            case 11: {
                // Ids 9, 10 and 11 become deltas -1, 0 and +1; a delta of 0 resets the speed.
                speedController.onSpeedInput(id - 10, replay);
                return;
            }
            case 14: {
                replay.seekTo(0);
                break;
            }
            case 15: {
                replay.seekTo(65535);
                break;
            }
            case 7: {
                // One immediate jump, then the gesture keeps rewinding while the pen is held.
                replay.rewind(getSeekDuration());
                seekBackward.activate(2000);
                break;
            }
            case 8: {
                replay.fastForward(getSeekDuration());
                seekForward.activate(2000);
                break;
            }
            case 17: {
                replay.previousBookmark();
                break;
            }
            case 18: {
                replay.nextBookmark();
                break;
            }
            case 6: {
                if (!replay.checkNoSession()) {
                    // The last stroke coordinate on the page serves as the tap point on the bar.
                    StrokeStorage strokes = new StrokeStorage(pageInstance);
                    Point endPoint = strokes.getLastCoord();
                    updatePositionBar(region, pageInstance);
                    int position = computePosition(endPoint);
                    // Positions of 0 or below, including -1 when no bounds are known, do not seek.
                    if (position > 0) {
                        replay.seekTo(position);
                    }
                }
                return;
            }
            default:
                return;
        }
        replay.checkNoSession();
    }

    public void regionEnter(long commitTime, Region region, PageInstance pageInstance) {
    }

    public void regionExit(long commitTime, Region region, PageInstance pageInstance) {
        int id = region.getAreaId();
        // Sliding off the rewind or fast-forward region ends its gesture as a pen-up would.
        if (id == 7 || id == 8) {
            penUp(commitTime, region, pageInstance);
        }
    }

    public void singleTap(long commitTime, int x, int y) {
        // intentionally empty
    }

    public void onNewDocument(Document document, int index) {
        // intentionally empty
    }

    /**
     * @return the current speed level.
     */
    public int getSpeedLevel() {
        return speedController.getSpeedLevel();
    }

    /**
     * Gives the gesture classes access to the private replay.
     */
    static PaperReplay getReplay(PaperReplayListener listener) {
        return listener.replay;
    }

}
