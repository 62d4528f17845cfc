package app.ralvorio;

import com.belravan.paperreplay.PaperReplay;

/**
 * Runs on PeriodicTask's schedule; the period in milliseconds goes straight to PeriodicTask.
 */
public class AutoSaveTask extends PeriodicTask
{
    private final PaperReplay paperReplay;

    public AutoSaveTask(final PaperReplay paperReplay, long millis) {
        super(millis);
        this.paperReplay = paperReplay;
    }

    /**
     * Each period hands the PaperReplay instance to the static PaperReplay.saveGridOf.
     */
    protected void tick() {
        PaperReplay.saveGridOf(paperReplay);
    }
}
