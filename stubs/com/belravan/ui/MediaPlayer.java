/* Stand-in for the pen runtime's UI API (no registry serves it). */
package com.belravan.ui;

import com.belravan.display.Display;
import com.belravan.i18n.AudibleResource;
import com.belravan.ralvorio.Ralvorio;

/** The pen's speaker: it reports which sound plays. */
public class MediaPlayer {
    private final Display display;

    private MediaPlayer(Display display) {
        this.display = display;
    }

    public static MediaPlayer newInstance(Ralvorio app) {
        return new MediaPlayer(app.getContext().getDisplay());
    }

    public void play(AudibleResource sound) {
        display.print("sound: " + sound.getName());
    }
}
