/*
 * Pauses GNSS while the device is judged stationary and resumes it when motion is reported,
 * handing cached positions to the engine meanwhile. Activity results arrive through onActivity,
 * which stores the new state and calls checkGpsStop. Once GNSS is stopped, the detector is
 * switched to moving mode, and a motion end or detector error reaches onMotionMonitorComplete,
 * which un-stops GNSS and tears monitoring down. While stopped, a recent fix can be handed over
 * directly or through an exact alarm whose broadcast lands in onReceive and re-arms itself every
 * interval. checkGpsStop, startMonitor and onMotionMonitorComplete work under the inherited lock,
 * while the location, screen and alarm callbacks do not.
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
import app.brimevia.model.TimeFormat;

import com.sec.location.nsflp2.manager.GnssEngineManager;

import gps.utlog.LocationManagerController;

public final class MotionStopController extends StopController {
    public Location mLastLocation;
    /**
     * Handler created lazily on its own thread by registerStationary; message 1 is the pending
     * state check, scheduled one second out while monitoring and removed when moving detection
     * starts or monitoring ends.
     */
    public StateChecker mChecker;
    public final LocationManagerController mMotionMonitor;

    /**
     * True when the cached fix may stand in for GNSS while stopped; cleared when motion is
     * reported or monitoring completes, and required by onGpsRequest and the screen-on alarm
     * restart.
     */
    public boolean mKeepStationary;

    /**
     * Builds the one PendingIntent used both to schedule and to cancel the last-location alarm, so
     * registerAlarm and removeLastLocationUpdate act on the same alarm; regState starts at -1,
     * meaning no detector registration.
     */
    public MotionStopController(Context context, StopController controller, LocationManagerController monitor, ManagerInterface manager) {
        super(context, controller, manager);

        FlpLog.info("Constructor");
        // A motionInterval of -1 means unset; 3 then becomes the period passed to the stationary
        // detector registration.
        if(motionInterval == -1) motionInterval = 3;

        this.context = context;
        this.regState = -1;
        Intent i = new Intent("com.sec.location.nsflp2.manager.gnss.motion.AlarmLastLocation");
        this.alarmManager =
                (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.alarmIntent  =
                PendingIntent.getBroadcast(this.context, 0, i, PendingIntent.FLAG_IMMUTABLE);

        mMotionMonitor = monitor;
    }


    /**
     * Returns true on every path; when GNSS is already stopped it only delegates to restartGps
     * with the interval check, otherwise it may stop GNSS.
     */
    @Override
    public final boolean checkGpsStop(long now) {
        final boolean isAllowedInterval = isIntervalAllowed(interval);

        FlpLog.debug("OldStopController_FLP", "onCheckGpsStopBySensor, isGpsStopped= " + this.gpsStopped
                + " , isStationary =  " + CodeNames.tristateNameOrNull(stationaryState)
                + " , available = " + available
                + " ,isPlugged = " + plugged
                + " , isMeasurementsMode = " + measurementMode
                + ", isAllowedInterval = " + isAllowedInterval
                + " , ShouldTrackingApp = " + shouldTrackingApp + " , mDisableController = " + disableController);

        if(gpsStopped)
        {
            restartGps(isAllowedInterval);

        } else {
            synchronized (lock) {
                // Stopping needs all seven conditions together: stationary reported, available,
                // not plugged in, not in measurement mode, an allowed interval, no tracking app
                // and the controller not disabled.
                if (stationaryState == 1
                        && available
                        && !plugged
                        && !measurementMode
                        && isAllowedInterval
                        && !shouldTrackingApp
                        && !disableController) {
                    // When monitoring is off the stop is refused and logged, yet the method still
                    // returns true.
                    if(!monitoring){
                        FlpLog.error("OldStopController_FLP", "Failed to disable GNSS by motion due to not monitoring status");
                        return true;
                    }
                    gpsStopped = true;
                    ((GnssEngineManager) callback).updateGpsStopBySensor(true, new Integer[0]);

                    FlpLog.debug("OldStopController_FLP", "onCheckGpsStopBySensor, changed to true, so stop gps");

                    // the last location is only reused when it is at most five seconds old
                    boolean isAvailableLastLoc = mLastLocation != null && (SystemClock.elapsedRealtimeNanos() - mLastLocation.getElapsedRealtimeNanos()) / 1000000L <= 5000L;
                    // Example of the age test: a fix 4.2 s old gives 4,200,000,000 ns / 1,000,000
                    // = 4200 ms and is reused; one 6 s old gives 6000 ms and is not.
                    FlpLog.debug("OldStopController_FLP","isAvailableLastLoc : " + isAvailableLastLoc + ", screen : " + screenOn);

                    if(isAvailableLastLoc) {
                        mKeepStationary = true;
                        // With the screen on, the fix is handed over by an immediate alarm that
                        // then repeats every interval; with it off, it is handed over once, unless
                        // an alarm chain is already reporting.
                        if(screenOn) {
                            FlpLog.debug("OldStopController_FLP", "onCheckGpsStopBySensor, request last loc update");
                            registerAlarm(1);

                        }
                        else {
                            if(!reportingLastLoc) ((GnssEngineManager) callback).updateLastLocation(mLastLocation);
                        }
                    }
                    // Reached whether or not a recent fix was found, switching the detector
                    // registration to mode 2 and dropping the pending state check.
                    registerMoving();
                }

            }
        }
        return true;
    }

    @Override
    public final int getStopType(){
        return 2;
    }

    /**
     * Ends a stationary episode: un-stops GNSS with the mapped detection code if stopped, then,
     * only while monitoring, records the end event and resets the monitoring state; a second call
     * just logs.
     */
    @Override
    public final void onMotionMonitorComplete(int detCode, long time) {
        synchronized (lock) {
            FlpLog.debug("OldStopController_FLP", "motionMonitorComplete");
            if(gpsStopped){
                // 모션 종료 상태면 멈춤상태 해제처리
                ((GnssEngineManager) callback).updateGpsStopBySensor(
                        false, new Integer[]{StateMapper.indexOf(detCode)});
                gpsStopped = false;
            }

            if (monitoring) {
                monitoring = false;
                history.add(new MotionEvent(time, detCode, false));
                removeLastLocationUpdate();
                mMotionMonitor.unregisterActivityDetector();
                regState = -1;
                // State 3 is neither stationary (1) nor moving (2), so checkGpsStop cannot stop
                // GNSS again until onActivity stores a new result.
                stationaryState = 3;
                mKeepStationary = false;
                if(mChecker != null){
                    mChecker.removeMessages(1);
                    FlpLog.debug("OldStopController_FLP", "motionMonitorComplete, remove message");
                }
            } else {
                FlpLog.info("Already finished to monitor");
            }
        }
    }

    /**
     * Starts monitoring once; repeated calls only log. Message 1 is also sent here because
     * registerStationary returns before scheduling when regState is already 1.
     */
    @Override
    public final void startMonitor(int type, long time) {
        synchronized (lock) {
            if (!monitoring) {
                FlpLog.debug("OldStopController_FLP", "motionMonitorStart");
                monitoring = true;
                history.add(new MotionEvent(time, type, true));
                registerStationary();
                if(mChecker != null && !mChecker.hasMessages(1)) {
                    mChecker.sendEmptyMessageDelayed(1, 1 * 1000L);
                    FlpLog.info("motionMonitorStart, send checking message");
                }
            } else {
                FlpLog.info("Already  monitoring");
            }
        }
    }

    /**
     * A location with null extras is ignored entirely, so it never becomes the cached fix.
     */
    @Override
    public final void onLocation(long time, Location location) {
        Bundle bundle = location.getExtras();
        if(bundle != null && !bundle.getBoolean("isFromNsflp", false)) {  // ignore other legacy provider with isFromNsflp
            FlpLog.debug("OldStopController_FLP", "onChangedGlpLocation, isGpsStopped= " + gpsStopped + ", isReportingLL= " + reportingLastLoc);
            mLastLocation = location; // last Location update
            // A new fix while stopped and not yet reporting marks the cache usable; with the
            // screen on it also starts an immediate alarm and re-registers moving detection.
            if (gpsStopped) {
                if (!reportingLastLoc) {
                    mKeepStationary = true;
                    if (screenOn) {
                        registerAlarm(1);
                        registerMoving();
                    }
                }
            } else {
                // Once GNSS is running again, a leftover alarm chain is cancelled here.
                if (reportingLastLoc) {
                    removeLastLocationUpdate();
                }
            }
        }
    }

    /**
     * Treats a detector error as monitoring complete with code 6, so GNSS is un-stopped before the
     * error goes to the engine's exception catcher.
     */
    @Override
    public final void onActivityError(long time, String exType) {
        onMotionMonitorComplete(6, time);
        ((GnssEngineManager) callback).onUpdateExceptionCatcher(time, "OldStopController", "ERROR_CODE", exType, false);
    }

    /**
     * Hands over the cached fix on demand only while stopped, not already on the alarm chain, and
     * still marked usable.
     */
    @Override
    public final void onGpsRequest() {
        FlpLog.debug("OldStopController_FLP", "onReceiveGpsRequest, stop : " + gpsStopped
                + ", reporting last loc : " + reportingLastLoc + ", last loc : " + (mLastLocation != null)
                + ", keep stationary : " + mKeepStationary);
        if (gpsStopped && !reportingLastLoc && mLastLocation != null && mKeepStationary) {
            ((GnssEngineManager) callback).updateLastLocation(mLastLocation);
        }
    }

    /**
     * Screen on resumes the alarm chain at once if the stop is still in force; screen off cancels
     * the chain, leaving the fix to be handed over on request.
     */
    @Override
    public final void onScreenChanged(boolean screenOn) {
        this.screenOn = screenOn;
        if(screenOn){
            if(gpsStopped && !reportingLastLoc && mKeepStationary){
                registerAlarm(1);
            }
        }
        else{
            if(reportingLastLoc){
                removeLastLocationUpdate();
            }
        }
    }

    /**
     * A missing stationary key reads as moving. The new state is stored before checkGpsStop so the
     * stop decision uses this result.
     */
    @Override
    public final void onActivity(long time, Bundle extras) {
        boolean moving, stationary;
        stationary = extras.getBoolean("stationary", false);
        moving = !stationary;
        FlpLog.debug("OldStopController_FLP", "onChangedStationary, flag : " + stationary);
        stationaryState = stationary ? 1 : 2;
        checkGpsStop(time);

        // On motion, movingTime is recorded only if moving detection was the active registration,
        // then the detector returns to stationary mode; registerStationary proceeds because
        // regState is then not 1.
        if (moving) {
            // regState 2: currently registered for moving detection
            if(regState == 2){
                movingTime = time;
            }
            registerStationary();
            mKeepStationary = false;
        } else {
            stationaryTime = time;
        }
    }

    /**
     * Skipped when regState is already 2, so repeated calls from checkGpsStop and onLocation
     * register only once.
     */
    public final void registerMoving() {
        if(regState == 2) return;
        if(mChecker == null){
            FlpLog.warn("OldStopController_FLP", "registerMoving, stateChecker is null");
        } else {
            mChecker.removeMessages(1);
            FlpLog.info("registerMoving, remove checking message");
        }
        mMotionMonitor.registerActivityDetector(2, 0, false);
        regState = 2;
    }

    /**
     * Alarm broadcast handler: while the chain is active and a fix is cached, the fix goes to the
     * engine and the next alarm is set one interval out, so the chain repeats until
     * removeLastLocationUpdate clears reportingLastLoc. With no cached fix nothing is re-armed,
     * though reportingLastLoc stays true.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {

        if (!reportingLastLoc) {
            return;
        }
        if(mLastLocation != null) {
            ((GnssEngineManager) callback).updateLastLocation(mLastLocation);
            registerAlarm(2);
        }
    }

    public final void registerStationary() {
        // The checker thread and handler are created on first use and reused afterwards.
        if(mChecker == null){
            HandlerThread handlerThread = new HandlerThread("StateCheckerThread_FLP");
            handlerThread.start();
            mChecker = new StateChecker(this, handlerThread.getLooper(), 1);
        }
        // regState 1: already registered for stationary detection
        if(regState == 1){
            FlpLog.warn("OldStopController_FLP", "already registered stationary, return");
            return;
        }

        FlpLog.info("registerStationary");
        int actMode = 3073;
        mMotionMonitor.registerActivityDetector(actMode, motionInterval, true);
        regState = 1;
        // The state check is scheduled only during monitoring, and hasMessages keeps a second copy
        // from being queued.
        if(!monitoring) return;
        if(mChecker != null && !mChecker.hasMessages(1)){
            mChecker.sendEmptyMessageDelayed(1, 1 * 1000L);
            FlpLog.error("OldStopController_FLP", "registerStationary, send delayed checking message");
        }
    }

    public final void removeLastLocationUpdate(){
        // Cancels through the same PendingIntent built in the constructor, then clears
        // reportingLastLoc so onReceive stops re-arming.
        FlpLog.debug("OldStopController_FLP", "removeLastLocationUpdate");
        this.alarmManager.cancel(this.alarmIntent);
        reportingLastLoc = false;
    }

    public final void registerAlarm(int type) {
        long backgroundIntervalMs = interval;
        // Intervals of -1 and 2147483647 are rejected before reportingLastLoc is set, so no chain
        // starts.
        if(backgroundIntervalMs == -1L || backgroundIntervalMs == 2147483647L){
            FlpLog.warn("OldStopController_FLP", "wrong min interval, so return");
            return;
        }
        // Example: an interval of 200 ms becomes 1000 ms, so a type 2 alarm fires one second
        // later; 5000 ms stays 5000.
        if(backgroundIntervalMs < 1000L) backgroundIntervalMs = 1000L;
        FlpLog.debug("OldStopController_FLP", "register alarm, interval = " + backgroundIntervalMs + " / curTime = " + TimeFormat.formatTime(System.currentTimeMillis()));
        // type 1 fires right away, any other type after one interval
        long triggerAtTime = (type == 1) ? System.currentTimeMillis() : (System.currentTimeMillis() + backgroundIntervalMs);
        reportingLastLoc = true;
        // Alarm type 0 is RTC_WAKEUP, matching the wall-clock trigger from
        // System.currentTimeMillis; the exact, allow-while-idle form can fire even in low-power
        // idle.
        this.alarmManager.setExactAndAllowWhileIdle(0,
                triggerAtTime,
                this.alarmIntent);

        FlpLog.info("startLLUpdate, nextTime = " + TimeFormat.formatTime(triggerAtTime) + " / interval = " + backgroundIntervalMs);
    }
}
