/*
 * Base for GNSS stop controllers, also receiving the last-location alarm broadcast. It holds the
 * shared conditions (power, measurement mode, request interval, tracking app, screen, engine) that
 * a subclass's checkGpsStop consults, and restartGps resumes GNSS once any of them fails. A new
 * controller takes over from a previous one by copying these conditions. Engine on and off become
 * startMonitor and onMotionMonitorComplete calls with reason 5.
 */
package gnss.motion;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.media.session.FlpLog;

import app.collections.BoundedDeque;
import com.sec.location.nsflp2.manager.GnssEngineManager;

public abstract class StopController extends BroadcastReceiver {
   public boolean plugged;
   public boolean measurementMode;
   public boolean shouldTrackingApp;
   public boolean engineOn;
   public boolean screenOn;
   public boolean gpsStopped;
   public int regState;
   public long movingTime;
   public long stationaryTime;
   public final Object lock = new Object();
   /**
    * Start and stop events of monitoring, created with capacity 60.
    */
   public final BoundedDeque history = new BoundedDeque(60);
   public final ManagerInterface callback;
   /**
    * -1 means no request interval is known.
    */
   public long interval = -1L;
   public int motionInterval = -1;
   /**
    * 1 stationary, 2 not stationary, 3 unknown.
    */
   public int stationaryState = 3;
   public boolean available = true;
   public boolean monitoring;
   public boolean reportingLastLoc;
   public boolean disableController;
   public PendingIntent alarmIntent;
   public Context context;
   public AlarmManager alarmManager;
   public String tag = "GnssStopController_FLP";

   public abstract void onScreenChanged(boolean screenOn);

   public abstract void onLocation(long timestamp, Location location);

   public abstract void startMonitor(int reason, long timestamp);

   public abstract void onGpsRequest();

   public abstract boolean checkGpsStop(long timestamp);

   public abstract void onMotionMonitorComplete(int reason, long timestamp);

   public abstract void onActivityError(long timestamp, String errorCode);

   public abstract int getStopType();

   public abstract void onActivity(long timestamp, Bundle bundle);

   public StopController(Context ctx, StopController prev, ManagerInterface cb) {
      if (prev != null) {
         if (this instanceof NewStopController) {
            this.tag = "NewStopController_FLP";
         } else {
            this.tag = "OldStopController_FLP";
         }

         this.interval = prev.interval;
         this.available = prev.available;
         this.plugged = prev.plugged;
         this.measurementMode = prev.measurementMode;
         this.shouldTrackingApp = prev.shouldTrackingApp;
         this.disableController = prev.disableController;
         this.engineOn = prev.engineOn;
         this.screenOn = prev.screenOn;
         this.motionInterval = prev.motionInterval;
         // The alarm receiver is registered only on handover from a previous controller.
         ctx.registerReceiver(this, new IntentFilter("com.sec.location.nsflp2.manager.gnss.motion.AlarmLastLocation"), 2);
      }

      this.context = ctx;
      this.callback = cb;

      try {
         // The global setting overrides the copied measurementMode; a missing setting means false.
         int mode = Settings.Global.getInt(this.context.getContentResolver(), "enable_gnss_raw_meas_full_tracking");
         this.measurementMode = mode == 1;
      } catch (Settings.SettingNotFoundException e) {
         this.measurementMode = false;
      }
   }

   public void updateNoSatellite(long timestamp) {
   }

   public void onEngineStateChanged(boolean isOn, long timestamp, long interval) {
      this.engineOn = isOn;
      if (this.engineOn) {
         if (isIntervalAllowed(interval)) {
            this.startMonitor(5, timestamp);
         }
      } else if (interval == -1L || !this.gpsStopped) {
         this.onMotionMonitorComplete(5, timestamp);
      }

   }

   public void onSatelliteCount(int size, long timestamp) {
   }

   public static boolean isIntervalAllowed(long interval) {
      // Example: 1000 ms is allowed; 0, -1 and 5000 are not.
      return interval > 0L && interval <= 3000L;
   }

   public final void restartGps(boolean isAllowedInterval) {
      if (this.stationaryState != 1 || !this.available || this.plugged || this.measurementMode || !isAllowedInterval || this.shouldTrackingApp || this.disableController) {
         FlpLog.info(this.tag, "onCheckGpsStopBySensor, changed to false, so try restart gps");
         // Bits: 1 when stationary, 2 when unavailable, 4 when unplugged, 8 when measurement mode
         // is off, 16 when the interval is allowed, 32 with no tracking app. Example: moving,
         // available, unplugged, no measurement mode, interval 1000, no tracking app gives
         // 4|8|16|32 = 60.
         int reasons = (this.stationaryState == 1 ? 1 : 0) | (this.available ? 0 : 2) | (this.plugged ? 0 : 4) | (this.measurementMode ? 0 : 8) | (isAllowedInterval ? 16 : 0);
         reasons |= this.shouldTrackingApp ? 0 : 32;
         ((GnssEngineManager)this.callback).updateGpsStopBySensor(false, 3, reasons);
         this.gpsStopped = false;
      }
   }
}
