/*
 * Gathers location framework state for diagnostics: it takes incoming fixes and navigation and
 * engine events, updates the navState config, passes interval and mode changes on to the base
 * class, and keeps histories that are turned into text reports. Every fix goes through
 * onLocationReceived. Network fixes also reach the base handler and the NlpMonitor, gps fixes set
 * the fixed flag, and then all fixes are fed to the LocationEvaluator held by rawHistory.
 * initBootComplete registers gmsCallback and terminate removes it. onLoggingFinished clears
 * monitor counts and trims the evaluator history to the last 24 hours.
 */
package com.sec.location.nsflp2.manager

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.support.v4.media.session.FlpLog
import app.location.collect.ReportAppender
import app.collections.BoundedDeque
import app.collections.BoundedLinkedList
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import common.Lazy
import app.control.RequestDataHolder
import app.filter.ActionConsumer
import app.filter.Config
import app.filter.DefaultConfig
import app.filter.DistanceSample
import filter.EngineListener
import app.filter.GmsPassiveCallback
import app.filter.LocationEvaluator
import app.filter.LongExtractor
import app.filter.MappingFunction
import filter.NavigationListener
import app.filter.NlpMonitor
import app.filter.RangeFilter
import app.filter.RequestFilter
import app.location.ServiceLocator
import locationhelper.LocationHelper
import app.brimevia.model.StatusSingleton
import app.brimevia.model.TimeFormat
import app.log.CodeNames
import java.util.Comparator
import java.util.concurrent.atomic.AtomicInteger
import java.util.stream.Collectors
import kotlin.math.max

class FrameworkManager(context: Context, looper: Looper) : ManagerBase(context, looper), NavigationListener, EngineListener {
    @JvmField
    val providerProxies: HashMap<String, Any> = HashMap<String, Any>()
    /**
     * Stays null until the first onMockProviderChanged call, which creates a deque holding 100
     * entries.
     */
    var mockProviderHistory: BoundedDeque<String>? = null
    /**
     * The same instance is passed to requestLocationUpdates and to removeLocationUpdates, so the
     * removal can match the earlier registration.
     */
    val gmsCallback: GmsPassiveCallback = GmsPassiveCallback(this)
    @JvmField
    val navState: Config = DefaultConfig.DEFAULT_CONFIG
    /**
     * Built on first use; getNlpMonitor casts the result to NlpMonitor.
     */
    val nlpMonitorHolder: Lazy<*> = LocationHelper.createLazy(NlpMonitorFactory.INSTANCE)
    /**
     * Built on first use and cast to LocationEvaluator wherever it is read; its history list holds
     * the DistanceSample entries used by the raw data report and by the trim in onLoggingFinished.
     */
    val rawHistory: Lazy<*> = LocationHelper.createLazy(
        ServiceLocator(
            this, 5
        )
    )

    fun dumpStatus(): StringBuilder {
        val sb = StringBuilder()
        val manager = mAppContext.getSystemService("location") as LocationManager
        sb.append("[GPS STATUS] Enabled=")
        sb.append(manager.isProviderEnabled("gps"))
        sb.append(" / Running=")
        // The running state is always reported as false; only Fixed comes from navState.
        sb.append(false)
        sb.append(" / Fixed=")
        sb.append(navState.fixed)
        sb.append("\n[NLP STATUS] Enabled=")
        sb.append(manager.isProviderEnabled("network"))
        sb.append("\n[PROXY]\n")
        // The return sits inside the lock, so the proxy values cannot change while they are
        // appended.
        synchronized(providerProxies) {
            if (providerProxies.isEmpty()) {
                sb.append(" - No location provider proxy info\n")
            } else {
                providerProxies.values.forEach(ReportAppender(sb, 1))
            }
            return sb
        }
    }

    fun getNlpMonitor(): NlpMonitor {
        return nlpMonitorHolder.get() as NlpMonitor
    }

    /**
     * Puts two entries on each line, split by four spaces. With entries a, b, c the result is "a
     * b\nc    \n"; the check after the loop ends an odd count with a newline. A null history gives
     * an empty string.
     */
    fun formatMockProviderHistory(): String {
        val sb = StringBuilder()
        val counter = AtomicInteger()
        val lines = mockProviderHistory
        lines?.forEach { line: String ->
            sb.append(line)
            sb.append(if (counter.incrementAndGet() % 2 == 0) "\n" else "    ")
        }
        if (counter.get() % 2 != 0) {
            sb.append("\n")
        }
        return sb.toString()
    }


    fun getNlpErrorHistoryRawData(start: Long, end: Long): String {
        val evaluator = rawHistory.get() as LocationEvaluator
        // The lower bound is the span end - start, clamped at zero, and not start itself. lastTime
        // starts at this value, so the first entry's time is relative to it.
        val cutoff = max(end - start, 0L)
        var lastTime = cutoff
        val filtered = evaluator.history.stream()
            .filter(RangeFilter(cutoff, end, 0))
            .sorted(Comparator.comparingLong<Any?>(LongExtractor(0)))
            .collect(Collectors.toList<Any?>()) as List<DistanceSample>
        // Returns with no header line when no sample passes the range filter.
        if (filtered.isEmpty()) return ""

        val sb = StringBuilder()
        val counter = AtomicInteger()

        // Each distinct source gets a sequential code (0, 1, 2, ... through TimeFormat.format).
        // The set's iteration order decides which source gets which code, so codes can differ
        // between calls.
        val codeMap = HashMap<String, String>()
        (filtered.stream().map(MappingFunction(0)).collect(Collectors.toSet()) as Set<String>)
            .forEach { providerCode: String ->
                codeMap.put(
                    providerCode,
                    TimeFormat.format(counter.getAndIncrement().toLong())
                )
            }
        // The header line lists the code map entries, each rendered by MappingFunction(1) and
        // joined with commas.
        sb.append(
            (codeMap.entries.stream()
                .map(MappingFunction(1)) as java.util.stream.Stream<CharSequence>)
                .collect(Collectors.joining(","))
        )
        sb.append("\n")

        // Each entry stores its time relative to the previous one; a line break
        // is inserted after roughly every 2048 characters of entries.
        var part = 1
        // Counts only the characters of each value, leaving out the "#" separators.
        var bytes = 0
        for (sample in filtered) {
            val code = codeMap[sample.source]
            val time = TimeFormat.format(sample.time - lastTime)
            val value = time + "," + code + "," + TimeFormat.format(sample.distanceRounded)
            // The check runs before appending, so a line can run past the threshold. Once bytes
            // passes 2048, the next entry starts on a new line and the limit moves up to 4096.
            if (bytes > 2048 * part) {
                sb.append("\n")
                part++
            }
            sb.append("#").append(value)
            bytes += value.length
            lastTime = sample.time
        }
        return sb.toString()
    }

    fun onMockProviderChanged(time: Long, provider: String?, packageName: String?, enabled: Boolean) {
        // The history is created with the first report, so hasMockProviderHistory stays false until then.
        val lines = mockProviderHistory ?: BoundedDeque<String>(100).also { mockProviderHistory = it }
        val sb = StringBuilder("[")
        CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", time, sb, "] ")
        sb.append(provider).append(",").append(enabled).append(",").append(packageName)
        lines.add(sb.toString())
    }

    fun hasMockProviderHistory(): Boolean {
        // A null deque counts as having no history.
        return if (mockProviderHistory != null) !mockProviderHistory!!.isEmpty() else false
    }

    fun onLocationReceived(time: Long, location: Location) {
        val provider = location.provider
        // A fix with a null provider skips both branches but is still passed to the evaluator
        // below.
        if (provider != null) {
            when (provider) {
                "network" -> {
                    onNlpLocationChanged(time, location)
                    val monitor = getNlpMonitor();
                    val extras = location.extras;
                    // The monitor is only called when the fix carries extras; the
                    // networkLocationType value itself may still be null.
                    if (extras != null) {
                        val extra = extras.getString("networkLocationType");
                        // The second argument is built from every active request, expanded by
                        // MappingFunction(23) and then narrowed by two RequestFilter steps.
                        monitor.monitor(
                            extra,
                            RequestDataHolder
                                .instance
                                .activeRequests
                                .values
                                .stream()
                                .flatMap(MappingFunction(23))
                                .filter(RequestFilter(0))
                                .filter(
                                    RequestFilter(
                                        1
                                    )
                                )
                                .collect(java.util.stream.Collectors.toList<Any?>()) as List<*>
                        )
                    }
                }

                "gps" -> {
                    // Sets fixed on a gps fix whenever it is false; onEngineStatusChanged(true) is
                    // what clears it again.
                    val oldEnabled = navState.fixed
                    if (!oldEnabled && !oldEnabled) navState.fixed = true
                    super.onGpsLocationChanged(time, location)
                }
            }
        }


        // Runs for every fix whatever its provider, after any provider-specific handling.
        val evaluator = rawHistory.get() as LocationEvaluator
        evaluator.evaluate(time, location)
    }

    /**
     * Records the start time and mode, then notifies the base class of the interval (not a stop)
     * and then of the position mode.
     */
    fun startNavigating(time: Long, operationMode: Int, interval: Int) {
        navState.startTime = time
        navState.operationMode = operationMode
        FlpLog.info(
            "LocFrameworkMonitor_FLP",
            "setNavigatingFromGlp, startNavigating with interval $interval, operationMode=$operationMode"
        )
        if (navState.interval != interval) {
            navState.interval = interval
        }
        super.onGlpIntervalChanged(time, interval, false)
        super.onGlpPositionModeChanged(time, operationMode)
    }

    /**
     * Stopping is stored as mode 3 with interval Int.MAX_VALUE, and the base class is told the
     * interval change is a stop.
     */
    fun stopNavigating(time: Long) {

        FlpLog.info("LocFrameworkMonitor_FLP", "setNavigatingFromGlp, stopNavigating")
        navState.stopTime = time
        navState.operationMode = 3
        if (navState.interval != Int.MAX_VALUE) {
            navState.interval = Int.MAX_VALUE
        }
        super.onGlpIntervalChanged(time, navState.interval, true)
        super.onGlpPositionModeChanged(time, navState.operationMode)
    }

    override fun initBootComplete(time: Long) {
        // Devices whose country ISO is CN return before any request, so networkState is not
        // updated for them.
        if ("CN".equals(StatusSingleton.INSTANCE.countryIso, ignoreCase = true)) {
            FlpLog.debug("requestGmsPassiveCallback, don't request GMS passive in china models, return")
            return
        }
        // A result of 0 is PackageManager.PERMISSION_GRANTED; anything else returns early.
        if (mAppContext.checkPermission(
                "android.permission.ACCESS_FINE_LOCATION",
                Process.myPid(),
                Process.myUid()
            ) != 0
        ) {
            FlpLog.warn(
                "LocFrameworkMonitor_FLP",
                "requestGmsPassiveCallback, Location permission is not allowed so return"
            )
            return
        }
        // Interval 0 with priority 105, the GMS no-power priority, means the callback only gets
        // fixes produced for other requests.
        val request = LocationRequest.create().setInterval(0).setPriority(105)
        val av = GoogleApiAvailability.getInstance()
        // A result of 0 is ConnectionResult.SUCCESS.
        val available = (av.isGooglePlayServicesAvailable(mAppContext) == 0)
        if (available) {
            LocationServices.getFusedLocationProviderClient(mAppContext)
                .requestLocationUpdates(request, gmsCallback, looper)
            FlpLog.info("LocFrameworkMonitor_FLP", "requestGmsPassiveCallback, requested GMS passive callback")
        } else {
            FlpLog.warn(
                "LocFrameworkMonitor_FLP",
                "Google Play Service not available. Failed to requested GMS passive callback"
            )
        }
        // Only reached after the country and permission checks pass; it records whether Play
        // Services was available.
        LocationHelper.networkState = if (available) "Available" else "Not Available"
    }

    /**
     * Unlike startNavigating, this changes only the interval, and always reports it to the base
     * class as not a stop.
     */
    fun updateEngineInterval(intervalMillis: Int, time: Long) {
        FlpLog.info(
            "LocFrameworkMonitor_FLP",
            "updateRequirementsFromGlp, Engine interval is changed to $intervalMillis"
        )
        if (navState.interval != intervalMillis) {
            navState.interval = intervalMillis
        }
        super.onGlpIntervalChanged(time, intervalMillis, false)
    }



    override fun onEngineStatusChanged(time: Long, key: Boolean) {
        // Only a true status clears fixed; false leaves it as it is.
        if (key) {
            if (navState.fixed) {
                navState.fixed = false
            }
        }
    }

    /**
     * Nothing is cleared when logging did not succeed.
     */
    override fun onLoggingFinished(time: Long, success: Boolean) {
        if (success) {
            val monitor = getNlpMonitor()
            FlpLog.info("NlpMonitor_FLP", "clearNlpMonitoringData")
            monitor.sourceCounts.clear()
            monitor.packageCounts.clear()
            val evaluator = rawHistory.get() as LocationEvaluator
            // ActionConsumer(0) is applied to each per-provider evaluator before the history is
            // rebuilt.
            evaluator.evaluatorsByProvider.values.forEach(ActionConsumer(0))
            // Keep only the samples from the last 24 hours.
            val history = BoundedLinkedList<DistanceSample>(86400)
            val iterator = evaluator.history.iterator()
            var sample: DistanceSample
            while (iterator.hasNext()) {
                sample = iterator.next() as DistanceSample
                if (sample.time < time - 86400000L) continue
                history.add(sample)
            }
            // The old list is replaced by the new one, not filtered in place.
            evaluator.history = history
        }
    }

    override fun terminate(time: Long) {
        // Runs even if initBootComplete returned before registering the callback.
        LocationServices.getFusedLocationProviderClient(mAppContext)
            .removeLocationUpdates(gmsCallback)
        FlpLog.info("LocFrameworkMonitor_FLP", "removeGmsPassiveCallback, removed GMS passive callback")
    }
}
