/*
 * Stop controller that never stops GNSS: its event handlers do nothing and checkGpsStop reports
 * false. Base-class engine changes therefore call only empty startMonitor and
 * onMotionMonitorComplete.
 */
package gnss.motion;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;


public final class NoopStopController extends StopController {
   public NoopStopController(Context ctx, StopController prev, ManagerInterface cb) {
      // The base constructor copies the previous controller's conditions and, when one is given,
      // registers this as the alarm receiver.
      super(ctx, prev, cb);
   }

   @Override
   public final void onActivityError(long elapsedTree, String errCode) {
   }

   @Override
   public final void onActivity(long timestamp, Bundle bundle) {
   }

   @Override
   public final void onLocation(long timestamp, Location loc) {
   }

   @Override
   public final int getStopType() {
      return 1;
   }

   @Override
   public final void startMonitor(int action, long timestamp) {
   }

   @Override
   public final void onMotionMonitorComplete(int action, long elapsedTree) {
   }

   @Override
   public final boolean checkGpsStop(long timestamp) {
      return false;
   }

   @Override
   public final void onGpsRequest() {
   }

   @Override
   public final void onScreenChanged(boolean screenOn) {
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
   }
}
