/*
 * Asks for the stored password by handwriting and records whether it matched. activate saves the
 * display and starts recognition. deactivate reads the recognized, space-free result and sets
 * status and passwordVerified, or returns early to keep writing when fewer than four characters
 * were read. When reason is nonzero, deactivate also pauses before restoring the saved display.
 */
package app.ralvorio;

import com.belravan.i18n.ResourceBundle;
import com.belravan.paperreplay.PaperReplay;

/**
 * Plugin that allows the user to enter the password and checks it against
 * the stored one.
 * @see SetPasswordPlugin
 * @see RemovePasswordPlugin
 */
 public class EnterPasswordPlugin extends PasswordPlugin {
     private boolean passwordVerified;
     private int reason;

     public EnterPasswordPlugin(final PaperReplay replay, final ResourceBundle resources) {
         super(replay, resources);
     }
     
     /**
      * An interrupt just ends the wait early.
      */
     private static void sleepQuietly(long delayMs) {
         try {
             Thread.sleep(delayMs);
         }
         catch(InterruptedException e) {
         }
     }
     
     public boolean isPasswordVerified() {
         return passwordVerified;
     }

     public void activate() {
         if(active) {
             return;
         }
         saveDisplay();
         stage = STAGE_GET_PASSWORD;
         passwordVerified = false;
         replay.feedback.handleKey(20);
         super.activate();
     }
     
     public void setReason(int reason) {
         this.reason = reason;
     }

     public void deactivate() {
         // The reason is logged before the active check, so it is logged even when the plugin is
         // already inactive.
         Log.debug("EnterPasswordPlugin", "deactivate", "reason="+reason);
         if(!active) {
             return;
         }
         boolean restoreAccumulation = true;
         long authDelayMs = 2000L;
         switch(stage) {
         case STAGE_GET_PASSWORD: {
                 final int error = getResultStatus();
                 switch(error) {
                 // With reason 0 a missing result cancels without a cue; otherwise feedback key 15
                 // is played.
                 case 0:  // no result
                     if(0 != reason) {
                         replay.feedback.handleKey(15);
                     }
                     status = STATUS_CANCELLED;
                     break;

                 case 1: {  // result recognized
                         final String result = getResultText();
                         // Three or fewer characters keep the plugin active with its strokes so
                         // writing can continue; for example, 1 2 3 becomes 123 after space
                         // removal and waits for more.
                         if(result.length() < 4) {
                             setIdle(false);
                             return;
                         }
                         // On a match, the wait before restoring drops from 2000 to 1000 ms.
                         if(result.equals(replay.getPassword())) {
                             passwordVerified = true;
                             replay.feedback.handleKey(21);
                             authDelayMs = 1000L;
                             status = STATUS_OK;
                             break;
                         }
                         replay.feedback.handleKey(19);
                         // A wrong password leaves the display as it is after the pause.
                         restoreAccumulation = false;
                         status = STATUS_ERROR_IN_PASSWORD;
                         break;
                     }

                 // Any other status, such as a value set by the recognition listener, counts as a
                 // failure.
                 default:
                         Log.error("EnterPasswordPlugin", "deactivate", "HWR error: "+getResultStatus());
                         replay.feedback.handleKey(13);
                         status = STATUS_FAILED;
                 }
                 break;
             }

         case STAGE_CANCELLED:
             status = STATUS_CANCELLED;
             break;
         }

         // Only a nonzero reason causes the pause and the restore.
         if(0 != reason) {
             sleepQuietly(authDelayMs);
             if(restoreAccumulation) {
                 restoreDisplay();
             }
         }
         
         super.deactivate();
     }

     public String toString() {
         return "Enter Password";
     }
 }
