/*
 * Watches satellite signal updates, location fixes and session state for two conditions, and posts
 * a SessionRecoveryTask with a stats map and text report to the FusedRequestManager behind
 * serviceHandle when either one occurs. For signal degradation, satellite updates at least 900ms
 * apart are stored in satSamples and fed to a three-step check (collect ten stable samples,
 * monitor them, count degraded updates) that reports on the tenth degraded count, at most once an
 * hour. For position loss, message 99 carries a start time and counts the closely spaced samples
 * since then; historyStart, set and cleared by session state updates, gates this check.
 */
package app.log;

import app.collections.BoundedLinkedList;
import app.control.LsiMessageHandler;
import app.filter.LongExtractor;
import app.filter.RangeFilter;
import app.brimevia.model.LocationFeature;
import app.brimevia.model.LocationPolicy;
import app.brimevia.model.SessionEvent;
import app.brimevia.model.StateMapper;
import app.brimevia.model.StatusSingleton;
import app.brimevia.model.TimeFormat;
import app.state.EventCategory;
import app.state.SessionState;

import android.location.Location;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.media.session.FlpLog;

import com.sec.location.nsflp2.manager.FusedRequestManager;
import com.sec.location.nsflp2.manager.SessionRecoveryTask;

import flp.state.ServiceState;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import stats.SatelliteInfo;

public final class NoiseDetector extends FilteredHandler {
	
	
	/**
	 * Stability window for the degradation check; cn0Sum follows the sum of its values, and
	 * resetState empties it.
	 */
	public final BoundedLinkedList recentSamples = new BoundedLinkedList(10);
	public final LsiMessageHandler serviceHandle;
	/**
	 * Each kept satellite update as time, top6Avg and usedSv; read by message 99, buildReport and
	 * mode 2 stats, and cleared after every message 99 and whenever a pending check is cancelled.
	 */
	public final BoundedLinkedList satSamples = new BoundedLinkedList(65);
	public SatelliteInfo lastSatInfo;
	public Location lastLocation = null;
	public float lastSpeed;
	public ServiceState netState;
	/**
	 * Time of the last reported degradation; 0 means none yet and lifts the one-hour limit.
	 */
	public long lastDetectTime = 0L;
	public long lastCheckTime = 0L;
	public long lastFixTime = 0L;
	public int lastAvg = 0;
	public int degradedCount = 0;
	public int cn0Sum = 0;
	// Detection phase code, mapped to a step index by StateMapper.indexOf
	public int phase = 3;
	public boolean hasPendingCheck = false;
	/**
	 * -1 means unset and disables the message 99 check.
	 */
	public long historyStart = -1L;
	
	@Override
	public final List requiredTypes() {
        return Arrays.asList(SessionEvent.SATELLITE_UPDATE, SessionEvent.GPS_UPDATE,
				SessionEvent.SESSION_STATE_UPDATE, SessionEvent.SESSION_FINISH);
    }
	
	
	public NoiseDetector(ServiceState netState, Looper looper, LsiMessageHandler serviceHandle) {
		super(looper);
		this.netState = netState;
		this.serviceHandle = serviceHandle;
	}
	
	/**
	 * lastCheckTime, lastDetectTime and satSamples are kept, so the hourly limit and the
	 * position-loss history survive a reset.
	 */
	public final void resetState() {
		phase = 3;
		recentSamples.clear();
		lastAvg = 0;
		degradedCount = 0;
		cn0Sum = 0;
		lastSpeed = 0.0F;
	}

	/**
	 * Builds a header from the stats map, then a history of the satSamples that RangeFilter
	 * selects between from and to, ordered by LongExtractor. Each entry gives the gap to the
	 * previous sample, its value and usedSv, and the first gap is 0ms. If no sample is selected,
	 * the whole result, header included, is empty.
	 */
	public final String buildReport(long from, long to, HashMap m, int mode) {
		StringBuilder sb = new StringBuilder("time=");
		sb.append(m.get("DTTM"));
		sb.append(",type=");
		sb.append(CodeNames.alertName(mode));
		sb.append(",prev_avg_top6=");
		// Appends the PAT6 value and the new-label text, then the returned NAT6 value.
		sb.append((String) CodeNames.appendAndGet(sb, (String) m.get("PAT6"), ",new_avg_top6=", m, "NAT6"));
		if (mode == 1) {
			sb.append(",speed=");
			sb.append((String) m.get("NWDP"));
			sb.append("km/h");
		}
		sb.append("\n");
		// A negative start, as saTimes - 60000 can be shortly after boot, is clamped to 0.
		from = Math.max(0L, from);
		List filtered = (List) satSamples.stream().filter(new RangeFilter(from, to, 2))
				.sorted(Comparator.comparingLong(new LongExtractor(4))).collect(Collectors.toList());
		if (filtered.size() > 0) {
			sb.append("Satellite History-");
			sb.append(TimeFormat.toSeconds(to - from));
			sb.append("s(timeDiff,top6,usedSV)\n[");
			long prevTime = ((SatSample) filtered.get(0)).timestamp;
			sb.append(TimeFormat.format(prevTime, "MM-dd.HH:mm:ss.SSS"));
			for (Iterator iterator = filtered.iterator(); iterator.hasNext();) {
				SatSample s = (SatSample) iterator.next();
				long delta = s.timestamp - prevTime;
				sb.append(",(+");
				sb.append(delta);
				sb.append("ms,");
				sb.append(s.value);
				sb.append(",");
				sb.append(s.usedSv);
				sb.append(")");
				prevTime = s.timestamp;
			}
			sb.append("]\n");
			return sb.toString();
		}
		return "";
	}

	public final HashMap collectStats(int mode) {
		HashMap stats = new HashMap<>();
		// Network keys are written only when netState is non-null; a mode other than 1 or 2 adds
		// only the revision and alert name.
		if (netState != null) {
			stats.put("NTYP", netState.network.name());
			stats.put("NBAN", String.valueOf(netState.band));
			stats.put("NCHN", String.valueOf(netState.channel));
			stats.put("NSST", String.valueOf(netState.service));
			stats.put("MDCN", netState.mobileData ? "1" : "0");
			stats.put("WFEN", netState.wifi ? "1" : "0");
			stats.put("WFCN", netState.wifiConnected ? "1" : "0");
			stats.put("BTEN", netState.bluetooth ? "1" : "0");
			stats.put("BTCN", netState.bluetoothConnected ? "1" : "0");
		}
		stats.put("HREV", StatusSingleton.INSTANCE.getRevision());
		if (mode == 1) {
			stats.put("NAT6", String.valueOf(lastAvg));
			stats.put("PAT6",
					recentSamples.isEmpty() ? "UNKNOWN" : String.valueOf(((SatSample) recentSamples.getLast()).value));
			stats.put("DTTM", TimeFormat.format(lastDetectTime, "MM-dd.HH:mm:ss.SSS"));
			// lastSpeed comes from Location.getSpeed in m/s, so times 3.6 gives km/h, e.g. 0.5
			// becomes 1.8.
			stats.put("NWDP", String.valueOf(lastSpeed * 3.6F));
		} else if (mode == 2) {
			// In mode 2 NAT6 holds the highest sample value and PAT6 the lowest; with satSamples
			// empty they stay at Integer.MAX_VALUE's opposite bounds, MIN_VALUE and MAX_VALUE.
			int maxCn0 = Integer.MIN_VALUE;
			int minCn0 = Integer.MAX_VALUE;
			for (Iterator iterator = satSamples.iterator(); iterator.hasNext();) {
				int value = ((SatSample) iterator.next()).value;
				if (value > maxCn0) {
					maxCn0 = value;
				}
				if (value < minCn0) {
					minCn0 = value;
				}
			}
			stats.put("NAT6", String.valueOf(maxCn0));
			stats.put("PAT6", String.valueOf(minCn0));
			stats.put("DTTM", TimeFormat.format(lastFixTime, "MM-dd.HH:mm:ss.SSS"));
		}
		stats.put("HSDS", CodeNames.alertName(mode));
		return stats;
	}
	/**
	 * Codes below the SessionEvent table length are mapped to events and dispatched by ordinal;
	 * code 99 runs the position-loss check, and any other larger code is only logged. saTimes is
	 * read once and used as the time of every sample and report in this call.
	 */
	@Override
	public final void handleMessage(Message msg) {
		long saTimes = SystemClock.elapsedRealtime();
		int id = msg.what;
		SessionEvent[] events = LocationPolicy.SESSION_EVENTS;
		LsiMessageHandler lsiMessageHandler = serviceHandle;
		HashMap stats;
		String report;
		if (id >= events.length) {
			if (id == 99) {
				long satTime = (Long) msg.obj;
				if (historyStart != -1L && historyStart < satTime && !satSamples.isEmpty()) {
					// Count the samples received since satTime, newest first, as long as no gap exceeds 3s
					Iterator sampleIt = satSamples.descendingIterator();
					// Example: 31 samples about 1s apart, all at or after satTime and the newest
					// within 3s of now, count 31 and post a report.
					long prevTime = saTimes;
					int missSatCount = 0;
					boolean continuous = true;
					while (sampleIt.hasNext()) {
						long sampleTime = ((SatSample) sampleIt.next()).timestamp;
						if (prevTime - sampleTime > 3000L) {
							continuous = false;
							break;
						}
						if (sampleTime < satTime) {
							break;
						}
						missSatCount++;
						prevTime = sampleTime;
					}
					if (continuous && missSatCount > 30) {
						FlpLog.info("RfNoiseDetector_FLP", "Position lost in always opensky status");
						stats = collectStats(2);
						report = buildReport(satTime, saTimes, stats, 2);
						SessionRecoveryTask task = new SessionRecoveryTask(lsiMessageHandler, saTimes,
								LocationFeature.GRND, stats, report);
						((FusedRequestManager) lsiMessageHandler.target).post(task);
					}
				}
				// Cleared whether or not a report was posted, so every check starts a fresh
				// history.
				satSamples.clear();
			} else
				FlpLog.warn("RfNoiseDetector_FLP", "Invalid message code");
		} else
			switch (events[id].ordinal()) {
			// A pending message 99 check is cancelled and its history dropped.
			case 1:
				if (hasPendingCheck) {
					removeMessages(99);
					hasPendingCheck = false;
					satSamples.clear();
				}
				break;
			case 2:
				SatelliteInfo info = (SatelliteInfo) msg.obj;
				// With the last kept sample at 10000ms, one at 10800 is dropped and one at 10950
				// is kept.
				if (!satSamples.isEmpty() && saTimes - ((SatSample) satSamples.getLast()).timestamp < 900L)
					FlpLog.debug("Ignore the satellite info delivered within 900ms");
				else {
					satSamples.add(new SatSample(saTimes, info.top6Avg, info.usedSv));
					SatelliteInfo satInfo = lastSatInfo;
					lastSatInfo = info;
					// value is true only for a fix under 3000ms old; speed is -1 without a fix, so
					// only a fix at 1 m/s or more resets below.
					boolean value = lastLocation != null && saTimes - lastFixTime < 3000L;
					float speed = lastLocation == null ? -1.0F : lastLocation.getSpeed();
					boolean detected = false;
					if (speed >= 1.0F) {
						resetState();
					} else if (saTimes - lastCheckTime < 3000L) {
						int sigCn0 = info.top6Avg;
						switch (StateMapper.indexOf(phase)) {
						case 0:
							// Monitoring a stable window of samples
							int diff = satInfo.top6Avg;
							// Compares the window sum with ten times the new value, allowing 1.5
							// per sample; ten samples of 30 sum to 300, so 31 differs by 10 and is
							// stable, while 32 differs by 20 and is not.
							if (Math.abs(cn0Sum - sigCn0 * 10) <= 10 * 1.5F && value) {
								int evicted = ((SatSample) recentSamples.getFirst()).value;
								recentSamples.add(new SatSample(sigCn0, saTimes));
								// Drops the first window value from cn0Sum and adds the new one,
								// e.g. 300 with first value 30 and new value 31 becomes 301.
								cn0Sum -= evicted - sigCn0;
							} else if (diff - sigCn0 > 5) {
								phase = 2;
								lastAvg = sigCn0;
								lastSpeed = speed;
								degradedCount++;
							} else {
								resetState();
							}
							break;
						case 1:
							// Counting consecutive degraded samples
							if (!recentSamples.isEmpty() && ((SatSample) recentSamples.getLast()).value - sigCn0 > 5)
							{
								degradedCount++;
								FlpLog.debug("checkAndUpdateDegradation, all condition satisfied for "
										+ degradedCount + "seconds, wait for 10");
								if (degradedCount == 10) {
									FlpLog.warn("RfNoiseDetector_FLP",
                                            "checkGnssDegradation, detected !!!!");
									// One report per hour (3600000ms) at most; a repeat within the
									// hour resets instead.
									if (saTimes - lastDetectTime >= 3600000L || lastDetectTime == 0L) {
										lastDetectTime = saTimes;
										detected = true;
									} else {
										resetState();
										FlpLog.debug("Detected the CN0 degradation, but not return false due to limitation");
									}
								}
							} else {
								FlpLog.debug("checkAndUpdateDegradation, not all condition satisfied so reset");
								resetState();
							}
							break;
						case 2:
							// Collecting a stable window of 10 samples
							int periodSize = recentSamples.size();
                            // An empty window accepts any value; otherwise the sum must lie within
                            // 1.5 per sample of size times the new value, e.g. 3 samples summing
                            // to 90 accept 29 to 31.
                            boolean b = periodSize == 0 || Math.abs(cn0Sum - sigCn0 * periodSize) <=
									periodSize * 1.5f;
                            if (b && value) {
								recentSamples.add(new SatSample(sigCn0, saTimes));
								cn0Sum += sigCn0;
								if (recentSamples.size() == 10)
									phase = 1;
							} else
								resetState();
							break;
						}
						lastCheckTime = saTimes;
					} else {
						resetState();
						lastCheckTime = saTimes;
					}
					if (detected) {
						stats = collectStats(1);
						// The degradation report covers the last 60 seconds of samples.
						report = buildReport(saTimes - 60000L, saTimes, stats, 1);
						SessionRecoveryTask task =  new SessionRecoveryTask(lsiMessageHandler, saTimes,
								LocationFeature.GRND, stats, report);
						((FusedRequestManager) lsiMessageHandler.target).post(task);
					}
				}
				break;
			case 3:
				Location loc = (Location) msg.obj;
				lastFixTime = saTimes;
				lastLocation = loc;
				if (hasPendingCheck) {
					removeMessages(99);
					hasPendingCheck = false;
					satSamples.clear();
				}
				break;
			case 4:
				// arg1 holds an EventCategory ordinal and obj the new state.
				EventCategory category = EventCategory.values()[msg.arg1];
				// For the satellite category only, a state ordinal below 4 clears historyStart,
				// and 4 or more sets it only if unset, keeping the earliest time.
				if (category == EventCategory.SATELLITE)
					if (((SessionState) msg.obj).ordinal() < 4)
						historyStart = -1L;
					else if (historyStart == -1L)
						historyStart = saTimes;
				break;
			}
	}
}
