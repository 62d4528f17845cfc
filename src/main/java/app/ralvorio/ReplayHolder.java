/*
 * Wraps a PaperReplay in a PaperReplayListener created once at construction; a null replay is
 * rejected with NullPointerException first.
 */
package app.ralvorio;

import com.belravan.paperreplay.PaperReplay;

public class ReplayHolder {
    private PaperReplayListener core;

    public ReplayHolder(PaperReplay replay) {
        if(replay == null) {
            throw new NullPointerException();
        }
        core = new PaperReplayListener(replay);
    }
    
    public PaperReplayListener getCore() {
        return core;
    }
}
