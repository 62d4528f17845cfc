/*
 * Shared setup for the password plugins. It configures AcquireHWPlugin with the default alphabet,
 * a password app resource, a display filter, a 2000 ms timeout and permissive page, region and
 * double-tap rules, and it reads results with spaces removed. Subclasses set stage and status and
 * decide in deactivate what the result means. A menu event or a pen down in a positive area
 * cancels.
 */
package app.ralvorio;

import com.belravan.event.MenuEvent;
import com.belravan.event.PenTipEvent;
import com.belravan.i18n.ResourceBundle;
import com.belravan.i18n.TextResource;
import com.belravan.paperreplay.PaperReplay;

/**
 * Base class for common functionality shared between the different plugins
 * related to the Password feature.
 * @see SetPasswordPlugin
 * @see RemovePasswordPlugin
 */
 public class PasswordPlugin extends AcquireHWPlugin {
     static final int STAGE_GET_PASSWORD = 0;
     static final int STAGE_CANCELLED = 1;

     static final int STATUS_CANCELLED = 0;
     static final int STATUS_OK = 1;
     static final int STATUS_EXTENDED_PASSWORD = 2;
     static final int STATUS_ERROR_IN_PASSWORD = 3;
     static final int STATUS_FAILED = 4;

     private final String accumulatePrompt;

     /**
      * Outcome for callers through getStatus, set by subclasses in deactivate from the STATUS
      * constants.
      */
     int status;
     int stage;

     PaperReplay replay;

     public PasswordPlugin(PaperReplay replay, ResourceBundle resources) {
         super(replay);
         this.replay = replay;
         TextResource tr = resources.getTextResource("password.accumulate");
         // The prompt shown before the typed text comes from the password.accumulate resource, or
         // a built-in default.
         accumulatePrompt = tr != null ? tr.getText() : "Password:";

         enableDefaultAlphabet();
         addAppResource("/icr/SK_Password.res");
         setFilter(true, new PasswordDisplayFilter(this, null));
         // Page changes and regions are allowed, so the base class never rejects a pen down for
         // them; cancelling by area is done in onPenTipEvent below instead.
         setPageChangeAllowed(true);
         setRegionAllowed(true);
         setTimeout(2000);
         setDoubleTapAllowed(true);
         setDeferred(true);
     }

     public String getResultText() {
         return removeSpaces(super.getResultText());
     }
     
     public int getStatus() {
         return status;
     }
     
     private static String removeSpaces(String s) {
         // A string without a space is returned as it is; otherwise the non-space characters are
         // copied forward into a buffer, so 1 2 34 becomes 1234.
         int index = s.indexOf(' ');
         if(index < 0) {
             return s;
         }
         final int n = s.length();
         final char[] a = new char[n];
         s.getChars(0, n, a, 0);
         int j = 0;
         for(index = 0 ;
             index < n ;
             index++) {
	         final char ch = s.charAt(index);
	         if(ch != ' ') {
	             a[j++] = ch;
	         }
	     }
	     return new String(a,0,j);
     }

     static String removeSpacesFrom(final String resultText) {
         return removeSpaces(resultText);
     }

     static String getAccumulatePrompt(final PasswordPlugin plugin) {
         return plugin.accumulatePrompt;
     }

     public boolean onMenuEvent(final MenuEvent menuEvent) {
         switch(stage) {
         case STAGE_GET_PASSWORD:
             replay.feedback.handleKey(15);  // cancelled
             stage = STAGE_CANCELLED;
             deactivate();
             break;
         }
         return true;
     }
     
     public boolean onPenTipEvent(final PenTipEvent penTipEvent) {
         switch(penTipEvent.getId()) {
         case 100:  // pen down

             final int areaId = penTipEvent.getRegion().getAreaId();
             // A pen down in an area with a positive id cancels before the base class sees it, and
             // false is returned for that event.
             if(areaId > 0) {
                 replay.feedback.handleKey(15);
                 stage = STAGE_CANCELLED;
                 deactivate();
                 return false;
             }
         }
         return super.onPenTipEvent(penTipEvent);
     }
 }
