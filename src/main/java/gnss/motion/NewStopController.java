/*
 * Stops the GNSS engine while the device stays still and lets it restart when conditions change,
 * driven by activity-detector results, visible satellite counts and location fixes. onActivity,
 * onSatelliteCount and onLocation update the stationary and moved tri-states (1 yes, 2 no, 3
 * unknown) and the evidence counters, then call checkGpsStop. That method stops GNSS once the
 * stationary evidence or the engine runtime is enough, and switches the detector to motion
 * sensing. While GNSS is stopped, the stored fix is replayed through an exact alarm whose
 * broadcast reaches onReceive, which re-arms it. StateChecker polls the detector each second while
 * monitoring, and lock guards the stop and monitor transitions.
 */
package gnss.motion;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v4.media.session.FlpLog;

import app.log.CodeNames;
import app.brimevia.model.StateMapper;
import app.brimevia.model.StatusSingleton;
import app.brimevia.model.TimeFormat;
import com.sec.location.nsflp2.manager.GnssEngineManager;
import gps.utlog.LocationManagerController;

public final class NewStopController extends StopController {
   /**
    * Set once this controller has stopped GNSS and cleared only by resetValue; while it is true,
    * checkGpsStop skips the evidence thresholds.
    */
   public boolean keepStationaryAfterStopped;
   /**
    * When true, isLastLocAvailable accepts the stored fix whatever its age.
    */
   public boolean keepStationary;
   /**
    * Run of consecutive fixes, each less than 5 s after the previous one, while stationary; capped
    * at 60.
    */
   public int straightFixCount;
   public long shadowCount;
   public long lastLocTime;
   /**
    * Current run of weak-satellite reports; it is folded into shadowCount each time it reaches 10.
    */
   public long straightCount;
   public long lastSatTime;
   /**
    * Time the engine last turned on, or 0 while it is off; checkGpsStop uses it for the
    * engine-duration rule.
    */
   public long engineOnTime;
   public boolean noSatellite;
   /**
    * noSatellite stays set until a positive count or engine off, but StateChecker clears the
    * strict flag, so only the first zero report is weighted 5.
    */
   public boolean noSatelliteStrict;
   public Location lastLocation;
   /**
    * Saved tri-states start at 3 (unknown) and are replayed when a note 1, result 2, movement 2
    * report arrives.
    */
   public int savedStationary = 3;
   public int movedState = 3;
   public int savedMoved = 3;
   /**
    * Created lazily by registerStationary on its own handler thread.
    */
   public StateChecker stateChecker;
   public final LocationManagerController motionRequester;

   public NewStopController(Context context, StopController prev, LocationManagerController motionRequester, ManagerInterface cb) {
      super(context, prev, cb);
      FlpLog.debug("Constructor");
      // -1 means no value was inherited from a previous controller, so the default of 180 s is
      // used.
      if (this.motionInterval == -1) {
         this.motionInterval = 180;
      }

      this.context = context;
      this.regState = -1;
      // The alarm broadcasts this action; the base constructor registers this receiver for it only
      // when a previous controller is handed over.
      Intent intent = new Intent("com.sec.location.nsflp2.manager.gnss.motion.AlarmLastLocation");
      this.alarmManager = (AlarmManager)this.context.getSystemService("alarm");
      intent.setFlags(268435456);
      this.alarmIntent = PendingIntent.getBroadcast(this.context, 0, intent, 67108864);
      this.motionRequester = motionRequester;
      // Starts out in stationary detection, which also creates stateChecker.
      this.registerStationary(false);
   }

   @Override
   public final int getStopType() {
      return 3;
   }

   @Override
   public final void onActivityError(long timestamp, String errorCode) {
      FlpLog.error("NewStopController_FLP", "onDeviceActivityError, code : " + errorCode);
      // Ends monitoring with reason 6, which also restores GNSS if it was stopped, before the
      // detector is dropped.
      this.onMotionMonitorComplete(6, timestamp);
      // onMotionMonitorComplete may just have re-registered the stationary detector; unregistering
      // after it leaves the detector off with regState -1.
      this.motionRequester.unregisterActivityDetector();
      this.regState = -1;
      this.resetValue();
      this.savedStationary = this.savedMoved = this.stationaryState = this.movedState = 3;
      ((GnssEngineManager)this.callback).onUpdateExceptionCatcher(timestamp, "NewStopController", "ERROR_CODE", errorCode, false);
   }

   @Override
   public final void onEngineStateChanged(boolean isOn, long timestamp, long interval) {
      super.onEngineStateChanged(isOn, timestamp, interval);
      // Records the start of this engine session for the engine-duration stop rule.
      this.engineOnTime = this.engineOn ? timestamp : 0L;
      if (!this.engineOn) {
         // Clearing the flags on engine off keeps a new session from inheriting the no-satellite
         // state.
         this.noSatellite = false;
         this.noSatelliteStrict = false;
      }

   }

   @Override
   public final void onGpsRequest() {
      FlpLog.info("NewStopController_FLP", "onReceiveGpsRequest, stop : " + this.gpsStopped + ", reporting last loc : " + this.reportingLastLoc);
      // While GNSS is stopped and no alarm replay is running, a GPS request is answered directly
      // with the stored fix.
      if (this.gpsStopped && !this.reportingLastLoc && this.isLastLocAvailable()) {
         ((GnssEngineManager)this.callback).updateLastLocation(this.lastLocation);
      }

   }

   @Override
   public final void onScreenChanged(boolean screenOn) {
      this.screenOn = screenOn;
      if (this.screenOn) {
         if (this.gpsStopped && !this.reportingLastLoc && this.isLastLocAvailable()) {
            // Type 1 fires the replay alarm immediately; turning the screen off cancels the
            // replay.
            this.startLastLocUpdate(1);
         }
      } else if (this.reportingLastLoc) {
         this.removeLastLocationUpdate();
      }

   }

   @Override
   public final void onActivity(long elapsedTree, Bundle bundle) {
      int note = bundle.getInt("activity");
      int downStream = bundle.getInt("result");
      int step = bundle.getInt("movement");
      FlpLog.debug("activity : " + note + " , result : " + downStream + " , move : " + step);
      int newStationary;
      int newMoved;
      // A note 1 report with result 2 and movement 2 restores the states saved before startMonitor
      // reset them to unknown.
      if (note == 1 && downStream == 2 && step == 2) {
         newStationary = savedStationary;
         newMoved = savedMoved;
      } else if (note == 1) {
         // A stationary result within motionInterval seconds of boot completing is not trusted:
         // the detector is restarted and the report dropped. Example: with 180, reports before
         // 180000 ms after boot are skipped.
         if (downStream == 1 && elapsedTree - StatusSingleton.INSTANCE.bootCompleteTime < this.motionInterval * 1000L) {
            this.registerStationary(true);
            return;
         }

         newStationary = downStream == 1 ? 1 : 2;
         newMoved = step == 1 ? 1 : 2;
         // Evidence is cleared when the device turns non-stationary (from stationary or unknown)
         // or newly reports movement.
         if (newStationary == 2 && this.stationaryState != 2 || newMoved == 1 && this.movedState != 1) {
            this.resetValue();
         }

         // Stationary and moved together count as stationary and not moved; the reset above has
         // already run if movement was new.
         if (downStream == 1 && step == 1) {
            newMoved = 2;
         }
      } else if (note == 3 && downStream == 1) {
         this.resetValue();
         this.removeLastLocationUpdate();
         this.registerStationary(false);
         this.movingTime = elapsedTree;
         newStationary = 2;
         newMoved = 2;
      } else {
         FlpLog.error("NewStopController_FLP", "unexpected activity : " + note + " , result : " + downStream + " , move : " + step);
         return;
      }

      FlpLog.debug("curStationary  : " + CodeNames.tristateNameOrNull(this.stationaryState) + " , newStationary : " + CodeNames.tristateNameOrNull(newStationary) + ", curMoved : " + CodeNames.tristateNameOrNull(this.movedState) + " , newMoved : " + CodeNames.tristateNameOrNull(newMoved));
      // Current and saved states are kept equal here, so only startMonitor makes them differ.
      this.savedStationary = this.stationaryState = newStationary;
      this.savedMoved = this.movedState = newMoved;
      if (newStationary == 1) {
         this.stationaryTime = elapsedTree;
      }

      boolean stopped = this.checkGpsStop(elapsedTree);
      // A stationary-with-movement report that did not lead to a stop restarts the stationary
      // detector.
      if (note == 1 && downStream == 1 && step == 1 && !stopped) {
         this.registerStationary(true);
      }

   }

   @Override
   public final void updateNoSatellite(long timestamp) {
      FlpLog.info("NewStopController_FLP", "updateNoSatellite");
      // Both flags are set, so this zero count is weighted 5 in onSatelliteCount.
      this.noSatellite = true;
      this.noSatelliteStrict = true;
      this.onSatelliteCount(0, timestamp);
   }

   @Override
   public final void onSatelliteCount(int sv, long timestamp) {
      FlpLog.debug("updateVisiableSvCount : " + sv);
      if (sv > 0) {
         this.noSatellite = false;
         this.noSatelliteStrict = false;
      }

      // Counts accumulate only while stationary; four or more satellites clear both counters.
      if (this.stationaryState == 1) {
         long writeDelay;
         if (sv >= 4) {
            writeDelay = this.straightCount = 0L;
            this.shadowCount = 0L;
         } else {
            long addend;
            // Strict reports within 7 s extend the run by 5, others within 3 s by 1; a longer gap
            // restarts it. Example: non-strict reports 1 s apart reach 10 after ten reports, add
            // 10 to shadowCount, so 60 reports give a shadowCount of 60 and checkGpsStop may stop
            // GNSS.
            if (this.noSatelliteStrict) {
               writeDelay = timestamp - this.lastSatTime;
               addend = writeDelay < 7000L ? this.straightCount + 5L : 5L;
            } else {
               writeDelay = timestamp - this.lastSatTime;
               addend = writeDelay < 3000L ? this.straightCount + 1L : 1L;
            }

            this.lastSatTime = timestamp;
            this.straightCount = addend;
            if (this.straightCount >= 10L) {
               this.shadowCount += this.straightCount;
               this.straightCount = 0L;
            }
         }

         this.checkGpsStop(timestamp);
         FlpLog.debug("updateSatelliteState, straight : " + this.straightCount + " ,shadow : " + this.shadowCount);
      }

   }

   public final boolean isLastLocAvailable() {
      if (this.lastLocation == null) {
         return false;
      } else {
         // Age of the stored fix in ms, from elapsed-realtime nanoseconds.
         long timeGap = (SystemClock.elapsedRealtimeNanos() - this.lastLocation.getElapsedRealtimeNanos()) / 1000000L;
         FlpLog.info("NewStopController_FLP", "isAvailableLastLoc, KeepStationary : " + this.keepStationary + " , timeGap : " + timeGap + " , mStraightFixCount : " + this.straightFixCount);
         if (this.keepStationary) {
            return true;
         } else {
            // Without keepStationary, a fix qualifies if the fix run has reached its cap of 60 or
            // the fix is at most 5000 ms old.
            return this.straightFixCount >= 60 || timeGap <= 5000L;
         }
      }
   }

   @Override
   public final boolean checkGpsStop(long elapsedTree) {
      boolean isAllowedInterval = StopController.isIntervalAllowed(this.interval);
      String text = "onCheckGpsStopBySensor, isGpsStopped= " + this.gpsStopped + " ,isStationary=  " + CodeNames.tristateNameOrNull(this.stationaryState) + " ,available= " + this.available + " ,isPlugged = " + this.plugged + " ,isMeasurementsMode = " + this.measurementMode + ",isAllowedInterval = " + isAllowedInterval + " ,shouldTrackingApp = " + this.shouldTrackingApp + " ,mDisableController = " + this.disableController;
      if (this.stationaryState == 1) {
         FlpLog.info("NewStopController_FLP", text);
      } else {
         FlpLog.debug(text);
      }

      // Once stopped, this only checks whether GNSS should restart, and it reports false.
      if (this.gpsStopped) {
         this.restartGps(isAllowedInterval);
         return false;
      } else if (this.stationaryState == 1 && this.available && !this.plugged && !this.measurementMode && isAllowedInterval && !this.shouldTrackingApp && !this.disableController && this.monitoring) {
         int secondsSince = TimeFormat.toSeconds(elapsedTree - this.engineOnTime);
         FlpLog.debug("isGnssStopCondition, mKeepStationaryAfterStopped : " + this.keepStationaryAfterStopped + " , mAccumulatedShadowCount : " + this.shadowCount + " , mStraightFixCountInStationary : " + this.straightFixCount + ", mEngineOnTime : " + this.engineOnTime + " , engine duration : " + secondsSince);
         // Stops only with enough evidence: an earlier stop, shadowCount of 60 or more, 60
         // straight fixes, or the engine on for at least motionInterval.
         if (!this.keepStationaryAfterStopped && this.shadowCount < 60L && this.straightFixCount < 60 && (this.engineOnTime == 0L || secondsSince < this.motionInterval)) {
            return false;
         } else {
            synchronized(this.lock) {
               // Monitoring is checked again under lock because onMotionMonitorComplete clears it
               // under the same lock.
               if (!this.monitoring) {
                  FlpLog.warn("NewStopController_FLP", "Failed to disable GNSS by motion due to not monitoring status");
                  return true;
               } else {
                  // The detector switches to motion sensing so the note 3 report can end the stop.
                  this.registerMoving();
                  this.gpsStopped = true;
                  ((GnssEngineManager)this.callback).updateGpsStopBySensor(true, new Integer[0]);
                  // Later checks skip the evidence thresholds until resetValue clears this.
                  this.keepStationaryAfterStopped = true;
                  boolean isAvailableLastLoc = this.isLastLocAvailable();
                  FlpLog.info("NewStopController_FLP", "isAvailableLastLoc : " + isAvailableLastLoc + ", screen : " + this.screenOn);
                  if (isAvailableLastLoc) {
                     this.keepStationary = true;
                     // With the screen on, the replay alarm starts now; with it off the fix is
                     // delivered once, unless a replay is already running.
                     if (this.screenOn) {
                        this.startLastLocUpdate(1);
                     } else if (!this.reportingLastLoc) {
                        Location location = this.lastLocation;
                        ((GnssEngineManager)this.callback).updateLastLocation(location);
                     }
                  }

                  return true;
               }
            }
         }
      } else {
         return false;
      }
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      // A late alarm after removeLastLocationUpdate is ignored because the flag is already false.
      if (this.reportingLastLoc) {
         Location lastLoc = this.lastLocation;
         if (lastLoc != null) {
            ((GnssEngineManager)this.callback).updateLastLocation(lastLoc);
            // Type 2 re-arms one interval later, so the replay repeats until it is cancelled.
            this.startLastLocUpdate(2);
         }
      }

   }

   @Override
   public final void onLocation(long timestamp, Location location) {
      Bundle bundle = location.getExtras();
      // Fixes without extras, or tagged isFromNsflp, are ignored entirely.
      if (bundle != null && !bundle.getBoolean("isFromNsflp", false)) {
         if (this.stationaryState == 1) {
            // Example: fixes 1 s apart while stationary count 1, 2, … up to 60; a gap of 5 s or
            // more restarts at 1.
            if (timestamp - this.lastLocTime < 5000L) {
               this.straightFixCount = Math.min(60, this.straightFixCount + 1);
            } else {
               this.straightFixCount = 1;
            }
         } else if (this.stationaryState == 2) {
            this.straightFixCount = 0;
         } else if (this.monitoring) {
            FlpLog.debug("device stationary state is unknown");
            return;
         }

         this.lastLocation = location;
         this.lastLocTime = timestamp;
         FlpLog.info("NewStopController_FLP", "onChangedGlpLocation, isGpsStopped= " + this.gpsStopped + ", isReportingLL= " + this.reportingLastLoc + ", isAvailableLastLoc : " + this.isLastLocAvailable());
         if (this.gpsStopped) {
            // With GNSS stopped and the screen on, a new fix starts the replay; registerMoving
            // does nothing if motion sensing is already registered.
            if (!this.reportingLastLoc && this.screenOn) {
               this.keepStationary = true;
               this.startLastLocUpdate(1);
               this.registerMoving();
            }
         } else if (this.reportingLastLoc) {
            // GNSS is running, so real fixes replace the replay.
            this.removeLastLocationUpdate();
         }

         this.checkGpsStop(timestamp);
      }

   }

   @Override
   public final void onMotionMonitorComplete(int reason, long elapsedTree) {
      synchronized(this.lock) {
         FlpLog.info("NewStopController_FLP", "motionMonitorComplete");
         if (this.gpsStopped) {
            ((GnssEngineManager)this.callback).updateGpsStopBySensor(false, StateMapper.indexOf(reason));
            this.gpsStopped = false;
         }

         if (this.stateChecker != null) {
            this.stateChecker.removeMessages(1);
            FlpLog.info("NewStopController_FLP", "motionMonitorComplete, remove checking message");
         }

         if (this.monitoring) {
            this.monitoring = false;
            MotionEvent event = new MotionEvent(elapsedTree, reason, false);
            this.history.add(event);
            this.removeLastLocationUpdate();
            // Returns to stationary detection; with monitoring now false no poll is scheduled, and
            // nothing happens if it is already registered.
            this.registerStationary(false);
         } else {
            FlpLog.info("NewStopController_FLP", "Already finished to monitor");
         }

      }
   }

   @Override
   public final void startMonitor(int reason, long elapsedTree) {
      synchronized(this.lock) {
         if (!this.monitoring) {
            FlpLog.info("NewStopController_FLP", "motionMonitorStart");
            this.monitoring = true;
            MotionEvent event = new MotionEvent(elapsedTree, reason, true);
            this.history.add(event);
            // Only the current tri-states reset; the saved ones are kept for a later note 1,
            // result 2, movement 2 report.
            this.stationaryState = 3;
            this.movedState = 3;
            if (this.stateChecker != null) {
               // The first poll runs at once, and StateChecker re-posts it every second.
               this.stateChecker.sendEmptyMessage(1);
               FlpLog.info("NewStopController_FLP", "motionMonitorStart, send checking message");
            }
         } else {
            FlpLog.info("NewStopController_FLP", "Already monitoring");
         }

      }
   }

   public final void registerMoving() {
      // Does nothing if motion sensing is already registered (regState 2).
      if (this.regState != 2) {
         if (this.stateChecker != null) {
            // StateChecker polls only at regState 1, so the pending poll is dropped.
            this.stateChecker.removeMessages(1);
            FlpLog.info("NewStopController_FLP", "registerMoving, remove checking message");
         } else {
            FlpLog.error("NewStopController_FLP", "registerMoving, stateChecker is null");
         }

         this.motionRequester.registerActivityDetector(2, 0, false);
         this.regState = 2;
      }

   }

   public final void registerStationary(boolean isReMonitoring) {
      if (this.stateChecker == null) {
         HandlerThread thread = new HandlerThread("StateCheckerThread_FLP");
         thread.start();
         this.stateChecker = new StateChecker(this, thread.getLooper(), 0);
      }

      // Re-monitoring forces an unregister and a fresh registration even when already registered;
      // otherwise an existing stationary registration is kept.
      if (isReMonitoring) {
         FlpLog.debug("unregister stationary");
         this.motionRequester.unregisterActivityDetector();
         this.regState = -1;
      } else if (this.regState == 1) {
         FlpLog.error("NewStopController_FLP", "already registered stationary, return");
         return;
      }

      FlpLog.debug("registerStationary");
      this.motionRequester.registerActivityDetector(3073, this.motionInterval, true);
      this.regState = 1;
      this.movedState = 2;
      // The hasMessages check keeps at most one poll pending.
      if (this.monitoring && !this.stateChecker.hasMessages(1)) {
         this.stateChecker.sendEmptyMessageDelayed(1, 1000L);
         FlpLog.warn("NewStopController_FLP", "registerStationary, send delayed checking message");
      }

   }

   public final void removeLastLocationUpdate() {
      FlpLog.info("NewStopController_FLP", "removeLastLocationUpdate");
      this.alarmManager.cancel(this.alarmIntent);
      this.reportingLastLoc = false;
   }

   public final void startLastLocUpdate(int type) {
      // -1 (unset) and Integer.MAX_VALUE are rejected as intervals.
      if (this.interval != -1L && this.interval != 2147483647L) {
         // Period is at least 1000 ms: an interval of 500 gives 1000.
         long time = this.interval >= 1000L ? this.interval : 1000L;
         FlpLog.info("NewStopController_FLP", "register alarm, interval = " + time + " / curTime = " + TimeFormat.formatTime(System.currentTimeMillis()));
         long nextTime;
         if (type == 1) {
            nextTime = System.currentTimeMillis();
         } else {
            nextTime = System.currentTimeMillis() + time;
         }

         this.reportingLastLoc = true;
         this.alarmManager.setExactAndAllowWhileIdle(0, nextTime, this.alarmIntent);
         FlpLog.debug("startLLUpdate, nextTime = " + TimeFormat.formatTime(nextTime) + " / interval = " + time);
      } else {
         FlpLog.error("NewStopController_FLP", "wrong min interval, so return");
      }
   }

   /**
    * Clears the stored fix and all evidence; gpsStopped, the tri-states and the alarm are left
    * unchanged.
    */
   public final void resetValue() {
      FlpLog.debug("resetValue");
      this.lastLocation = null;
      this.lastLocTime = 0L;
      this.straightFixCount = 0;
      this.lastSatTime = 0L;
      this.straightCount = 0L;
      this.shadowCount = 0L;
      this.keepStationaryAfterStopped = false;
      this.keepStationary = false;
   }
}
