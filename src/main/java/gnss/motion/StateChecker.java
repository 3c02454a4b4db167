/*
 * Handler that polls the activity detector once a second while its controller is monitoring with
 * stationary detection registered (regState 1). Mode 0 treats the owner as NewStopController and
 * also feeds it a zero satellite count while the engine is on with no satellites; any other mode
 * treats it as MotionStopController. Each handled message re-posts itself after 1000 ms. When the
 * condition fails, the loop ends by removing message 1.
 */
package gnss.motion;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.media.session.FlpLog;

public final class StateChecker extends Handler {
   public final int mode;
   public final StopController owner;

   public StateChecker(StopController owner, Looper looper, int mode) {
      super(looper);
      this.mode = mode;
      this.owner = owner;
   }

   @Override
   public final void handleMessage(Message msg) {
      switch(this.mode) {
      case 0:
         if (msg.what == 1) {
            NewStopController controller = (NewStopController)this.owner;
            if (controller.monitoring && controller.regState == 1) {
               FlpLog.debug("updateDeviceActivity");
               controller.motionRequester.requestActivityDetectorUpdate();
               long now = SystemClock.elapsedRealtime();
               if (controller.engineOn && controller.noSatellite) {
                  // Clearing the strict flag first makes each poll extend the weak-satellite run
                  // by 1, not 5.
                  controller.noSatelliteStrict = false;
                  controller.onSatelliteCount(0, now);
               }

               this.sendEmptyMessageDelayed(1, 1000L);
               FlpLog.info("NewStopController_FLP", "StateChecker, check stationary message");
            } else {
               this.removeMessages(1);
               FlpLog.error("NewStopController_FLP", "StateChecker, unexpected receive message");
            }
         }
         break;
      default:
         if (msg.what == 1) {
            MotionStopController controller = (MotionStopController)this.owner;
            if (controller.monitoring && controller.regState == 1) {
               controller.mMotionMonitor.requestActivityDetectorUpdate();
               this.sendEmptyMessageDelayed(1, 1000L);
               FlpLog.info("OldStopController_FLP", "StateChecker, check stationary message");
            } else {
               this.removeMessages(1);
               FlpLog.error("OldStopController_FLP", "StateChecker, unexpected receive message");
            }
         }
      }

   }
}
