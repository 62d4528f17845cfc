package app.ralvorio;

import com.belravan.i18n.AudibleResource;
import com.belravan.i18n.ResourceBundle;
import com.belravan.paperreplay.PaperReplay;
import com.belravan.ui.MediaPlayer;

import java.util.Hashtable;

/**
 * Maps key and activity codes to sounds.
 */
public class SoundPlayer {
    
    /**
     * Indexed directly by the key or activity code, so the position of each entry is the code it
     * answers. Names may repeat. Each name must also appear in soundKeys, or that code plays
     * nothing.
     */
    private static final String keySoundNames[] = {
           "SL_RecStart",
           "SL_Play",
           "SL_RecStart",
           "SL_RecStop",
           "SL_NoSession",
           "SL_NA",
           "SL_NA",
           "SL_NoSession",
           "SL_NoSession",
           "SL_Select",
           "SL_Cancel",
           "SL_NA",
           "SL_Select",
           "SL_Error",
           "SL_Enter",
           "SL_Cancel",
           "SL_Enter",
           "SL_Select",
           "SL_NA",
           "SL_NA",
           "SL_Select",
           "SL_Enter",
           "SL_MemAlert",
           "SL_RecStop",
           "SL_RecStop",
           "SL_IncSpeed",
           "SL_DecSpeed",
           "SL_NA",
           "SL_SlowEOL",
           "SL_FastEOL",
           "SL_MemAlert",
           "SL_MemFull"
    };
          
    /**
     * The only names loaded from the resource bundle; a name whose resource is missing maps to
     * null and is skipped when played.
     */
    private static final String soundKeys[] = {
        /* 0 */ "SL_RecStart",
        /* 1 */ "SL_Play",
        /* 2 */ "SL_RecStop",
        /* 3 */ "SL_NoSession",
        /* 4 */ "SL_NA",
        /* 5 */ "SL_IncSpeed",
        /* 6 */ "SL_DecSpeed",
        /* 7 */ "SL_SlowEOL",
        /* 8 */ "SL_FastEOL",
        /* 9 */ "SL_Select",
        /* 10 */ "SL_Back",
        /* 11 */ "SL_Error",
        /* 12 */ "SL_Enter",
        /* 13 */ "SL_Cancel",
        /* 14 */ "SL_MemAlert",
        /* 15 */ "SL_MemFull"
    };

    private MediaPlayer player; 
    private Hashtable sounds; // From key sound names to AudibleResource objects    

    public SoundPlayer(PaperReplay replay, ResourceBundle resources) {
        player = MediaPlayer.newInstance(replay);
        sounds = new Hashtable();

        for (int i = 0; i < soundKeys.length; i++) {
            final String key = soundKeys[i];
            final Object value = resources.getSoundResource(key);
            // Hashtable rejects null values, so a missing sound resource is left out.
            if (value != null)
                sounds.put(key, value);
        }
    }
    
    /**
     * Used to play the sound for a key corresponding to
     * the button/activity code passed in.
     *
     * @param activityMask the key or activity code
     */
    public synchronized void playKeySound(final int key) {
        String name;

        // Codes index the sound name table directly
        if( 0 <= key && key < keySoundNames.length) {
            name = keySoundNames[key];
        } else {
            name = null;
        }

        if( name == null) {
            return; // Unknown code
        }

        final AudibleResource ar = (AudibleResource)sounds.get(name);

        if (ar != null) {
            player.play(ar);
        }
    }
}
