/*
 * Removes the stored password when the handwritten entry matches it. activate starts recognition
 * in the get-password stage. deactivate maps the result status and the space-free result to a
 * status and a feedback key. It returns early without deactivating when fewer than four characters
 * were read, so writing can go on.
 */
package app.ralvorio;

import com.belravan.i18n.ResourceBundle;
import com.belravan.paperreplay.PaperReplay;

/**
 * Plugin that allows the user to remove the password by entering it.
 * If the input is correct, the password is removed; otherwise an error
 * cue is played and the password remains.
 */
 public class RemovePasswordPlugin extends PasswordPlugin {
     
     public RemovePasswordPlugin(final PaperReplay replay, final ResourceBundle resources) {
         super(replay, resources);
     }

     public void activate() {
         if(super.active) {
             return;
         }
         stage = STAGE_GET_PASSWORD;
         super.replay.feedback.handleKey(17);
         super.activate();
     }

     public void deactivate() {
         if(!super.active) {
             return;
         }

         switch(stage) {
         case STAGE_GET_PASSWORD: {
                 final int error = getResultStatus();
                 switch(error) {
                     // Unlike EnterPasswordPlugin, a missing result plays key 15 here whatever the
                     // reason.
                     case 0:  // no result
                         replay.feedback.handleKey(15);
                         status = STATUS_CANCELLED;
                         break;

	                 case 1: {  // result recognized
                         final String result = getResultText();
                         final int n = result.length();
	                     // Exactly four characters are required: fewer keep the plugin active with
	                     // its strokes, while more, such as 12345, give STATUS_EXTENDED_PASSWORD
	                     // without any comparison.
	                     if(n < 4) {
                             setIdle(false);
	                         return;
                         }
	                     if(n > 4) {
                             replay.feedback.handleKey(18);
                             status = STATUS_EXTENDED_PASSWORD;
                             break;
                         }
                         if(result.equals(super.replay.getPassword())) {
                             // Clearing is done by setting the password to null.
                             super.replay.setPassword(null);
                             replay.feedback.handleKey(16);
	                         status = STATUS_OK;
                             break;
                         }
                         replay.feedback.handleKey(19);
                         status = STATUS_ERROR_IN_PASSWORD;
                         break;
                     }
                     
                 // Any other status counts as a recognition failure.
                 default:
                     Log.error("RemovePasswordPlugin", "deactivate", "HWR error: "+getResultStatus());
                     replay.feedback.handleKey(13);
                     status = STATUS_FAILED;
                 }
                 break;
             }

         case STAGE_CANCELLED:
             status = STATUS_CANCELLED;
             break;
         }

         super.deactivate();
     }

     public String toString() {
         return "Remove Password";
     }
 }
