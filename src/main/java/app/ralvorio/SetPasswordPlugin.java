/*
 * Stores a new four-character password written by hand. activate starts recognition, and
 * deactivate checks the length of the space-free result. Fewer than four characters keep the
 * plugin active to continue writing, more than four report an extended password, and exactly four
 * are saved and echoed in bold with feedback key 14. Each outcome branch deactivates and returns
 * by itself.
 */
package app.ralvorio;

import com.belravan.i18n.ResourceBundle;
import com.belravan.paperreplay.PaperReplay;

/**
 * Plugin that allows the user to enter a 4 character password. If the
 * input has 4 characters, the password is saved; if it is longer, an error
 * cue is played.
 */
 public class SetPasswordPlugin extends PasswordPlugin {

    public SetPasswordPlugin(final PaperReplay replay, final ResourceBundle resources) {
         super(replay, resources);
    }

     public void activate() {
         if(super.active) {
	         return;
         }
         stage = STAGE_GET_PASSWORD;
         super.replay.feedback.handleKey(12);
         super.activate();
     }

     public void deactivate() {
         if(!super.active) {
             return;
         }

         Log.debug("SetPasswordPlugin", "deactivate", "resultStatus="+getResultStatus());
         switch(stage) {
         case STAGE_GET_PASSWORD: {
                 final int error = getResultStatus();
                 switch(error) {
                     case 0:  // no result
                         replay.feedback.handleKey(15);
                         status = STATUS_CANCELLED;
                         super.deactivate();
                         return;

	                 case 1: {  // result recognized
                         // getResultText strips spaces, so 12 34 counts as four characters and is
                         // saved as 1234.
                         final int n = getResultText().length();
	                     if(n < 4) {
                             // Returning without super.deactivate keeps the plugin active, and
                             // setIdle(false) keeps the strokes, so later writing extends the same
                             // result.
                             setIdle(false);
	                         return;
                         }
	                     if(n > 4) {
                             replay.feedback.handleKey(18);
                             status = STATUS_EXTENDED_PASSWORD;
                             super.deactivate();
                             return;
                         }
                         final String s = getResultText();
                         super.replay.setPassword(s);

                         replay.feedback.handleKeyWithText(14, "<b>"+s+"</b>:");
	                     status = STATUS_OK;
                         super.deactivate();
                         return;
                     }
                     
                 default:
                     Log.error("SetPasswordPlugin", "deactivate", "HWR error: "+getResultStatus());
                     replay.feedback.handleKey(13);
                     status = STATUS_FAILED;
                     super.deactivate();
                     return;
                 }
             }
                 
         // A cancelled stage only sets the status and falls through to the single deactivation
         // below.
         case STAGE_CANCELLED:
             status = STATUS_CANCELLED;
             break;
         }
         super.deactivate();
     }

     public String toString() {
         return "Set Password";
     }
 }
