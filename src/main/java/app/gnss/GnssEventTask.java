/*
 * Runs one GNSS callback on its owner's handler thread, choosing the work by kind. Kind 0 turns a
 * GnssStatus into per-fix satellite counts and C/N0 averages, kind 1 forwards a passive Location,
 * and any other kind parses a text event. Each branch stamps the work with
 * SystemClock.elapsedRealtime() when the task runs, and finds its target manager through
 * ManagerRegistry.provider using the context of the owner's dumpBuilder. The payload must match
 * the kind, because each branch casts it without a type check. Kind 0 writes shared state in the
 * SessionHolder and the engine's RecentWindow before it notifies the current engine and then the
 * manager.
 */
package app.gnss;

import app.control.LsiMessageHandler;
import app.location.GnssDumpBuilder;
import app.brimevia.model.LogCategory;
import locationhelper.LocationHelper;
import gnss.motion.StopController;
import gnss.motion.history.MotionRecord;
import gnss.motion.history.RecentWindow;
import gnss.motion.history.SessionHolder;
import stats.SatelliteInfo;

import android.location.GnssStatus;
import android.location.Location;
import android.os.SystemClock;
import android.support.v4.media.session.FlpLog;

import com.sec.location.nsflp2.manager.FrameworkManager;
import com.sec.location.nsflp2.manager.GnssEngineManager;
import com.sec.location.nsflp2.manager.ManagerRegistry;

import java.util.PriorityQueue;

public final class GnssEventTask implements Runnable {
    public final GnssLocationManager owner;
    public final Object payload;
    /**
     * Selects the branch in run(); GnssLocationManager posts 0, 1 and 2, and the default branch
     * takes every value other than 0 and 1.
     */
    public final int kind;

    public GnssEventTask(GnssLocationManager _owner, Object arg, int _kind) {
        this.kind = _kind;
        this.owner = _owner;
        this.payload = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                GnssLocationManager _this = this.owner;
                GnssStatus gnssStatus = (GnssStatus) this.payload;
                LocationHelper.checkNonNullParameter(_this, "this$0");
                long currentMs = SystemClock.elapsedRealtime();
                GnssDumpBuilder dumpBuilder = _this.dumpBuilder;
                // getClass() only forces a NullPointerException early if dumpBuilder is null; the
                // same idiom is used on satelliteTracker, berMonitor and satelliteLog.
                dumpBuilder.getClass();
                LocationHelper.checkNonNullParameter(gnssStatus, "gnssStatus");

                GnssEngineManager gnssEngineManager = (GnssEngineManager) ManagerRegistry.provider.getManager(dumpBuilder.context).getManager(LogCategory.GNSS_ENGINE);

                // Removing and then re-sending message 2 pushes it back 5000 ms on every status,
                // so it is delivered only after 5 s with no status while engineEnabled is true;
                // when the engine is disabled the message is just cancelled.
                gnssEngineManager.removeMessages(2);
                if (gnssEngineManager.engineEnabled) {
                    gnssEngineManager.sendEmptyMessageDelayed(2, 5000L);
                }
                LsiMessageHandler satelliteTracker = gnssEngineManager.satelliteTracker;

                satelliteTracker.getClass();

                SessionHolder berMonitor = (SessionHolder) satelliteTracker.target;
                berMonitor.getClass();
                // visibleCount is really the loop index over all reported satellites; the visible
                // total stored later comes from the queue size instead.
                int visibleCount = 0;
                int usedCount = 0;
                int usedL5Count = 0;
                int usedGpsCount = 0;
                int usedGloCount = 0;
                int usedBdsCount = 0;
                int usedGalCount = 0;
                int cnt25 = 0;
                int cnt30 = 0;
                int cnt35 = 0;

                // The queue is shared state on berMonitor and collects the C/N0 of every accepted
                // satellite, whether used in the fix or not; this branch empties it at the end.
                PriorityQueue Cn0List = berMonitor.cn0Queue;

                while (visibleCount < gnssStatus.getSatelliteCount()) {
                    int constellationType = gnssStatus.getConstellationType(visibleCount);

                    int constellationType2 = constellationType;
                    int svCount = visibleCount;


                    // Satellites whose constellation is not in SessionHolder.constellations are
                    // skipped entirely and count toward nothing.
                    if (SessionHolder.constellations.contains(constellationType2)) {
                        int svId = gnssStatus.getSvid(svCount);
                        // The cast truncates toward zero, so 38.9 dB-Hz becomes 38, and anything
                        // below 1.0 becomes 0 and is dropped by the next check.
                        int cn0DbHz = (int)gnssStatus.getCn0DbHz(svCount);

                        if (cn0DbHz > 0) {
                            float carrierFrequencyHz = gnssStatus.getCarrierFrequencyHz(svCount);

                            float frequencyHz = carrierFrequencyHz;

                            // Only satellites used in the fix feed the used counters; a
                            // constellation other than the four checked below still adds to
                            // usedCount but to no per-system counter.
                            if (gnssStatus.usedInFix(svCount)) {
                                usedCount++;
                                // Carrier around 1176.45 MHz (L5 / E5a band)
                                boolean isL5 = carrierFrequencyHz > 1.17644E9f && carrierFrequencyHz < 1.17646E9f;
                                usedL5Count += isL5 ? 1 : 0;

                                if (constellationType2 != GnssStatus.CONSTELLATION_GPS) {
                                    if (constellationType2 != GnssStatus.CONSTELLATION_GLONASS) {
                                        if (constellationType2 != GnssStatus.CONSTELLATION_BEIDOU) {
                                            if (constellationType2 == GnssStatus.CONSTELLATION_GALILEO) {
                                                usedGalCount++;
                                            }
                                        } else {
                                            usedBdsCount++;
                                        }
                                    } else {
                                        usedGloCount++;
                                    }
                                } else {
                                    usedGpsCount++;
                                }
                            }


                            Cn0List.add(cn0DbHz);
                            int cn0Value = cn0DbHz;

                            // The thresholds are cumulative: a value of 36 adds one to cnt35,
                            // cnt30 and cnt25, while 27 adds only to cnt25.
                            cnt35 += cn0Value >= 35 ? 1 : 0;
                            cnt30 += cn0Value >= 30 ? 1 : 0;
                            cnt25 += cn0Value >= 25 ? 1 : 0;
                            FlpLog.debug("svNum=" + svId + " / cn0=" + cn0Value + " / frequency=" + frequencyHz);
                        }
                    }
                    visibleCount = svCount + 1;
                }
                SatelliteInfo satellite = berMonitor.satelliteInfo;

                satellite.timestamp = currentMs;
                satellite.usedSv = usedCount;
                satellite.usedL5Sv = usedL5Count;
                satellite.usedGps = usedGpsCount;
                satellite.usedGlo = usedGloCount;
                satellite.usedBds = usedBdsCount;
                satellite.usedGal = usedGalCount;
                satellite.count25 = cnt25;
                satellite.count30 = cnt30;
                satellite.count35 = cnt35;
                // This equals the number of satellites that passed both filters, provided the
                // queue is empty when this branch starts, which is the state the clear at the end
                // leaves it in.
                satellite.visibleSv = Cn0List.size();
                int top6Count = 0;
                int top6Sum = 0;
                int top4Sum = 0;

                // Drains at most six values in the queue's own priority order, and the first four
                // also go into top4Sum; with polled values 45, 44, 42, 40, 35, 30, top4Sum is 171
                // and top6Sum is 236.
                while (true) {
                    if (Cn0List.isEmpty()) break;
                    if (top6Count >= 6) break;
                    Integer cn0 = (Integer) Cn0List.poll();
                    if (cn0 == null) continue;

                    top4Sum += top6Count < 4 ? cn0.intValue() : 0;
                    top6Sum += cn0.intValue();
                    top6Count++;

                }

                // Integer division truncates, and top6Count never exceeds 6, so the min only caps
                // it. The example gives top6Avg 236/6 = 39 and top4Avg 171/4 = 42. Three values
                // 40, 38, 30 give 108/3 = 36 for both, and no values give 0.
                satellite.top6Avg = top6Count == 0 ? 0 : top6Sum / Math.min(top6Count, 6);
                satellite.top4Avg = top6Count == 0 ? 0 : top4Sum / Math.min(top6Count, 4);
                // Published on berMonitor for other readers; the clear that follows only empties
                // the queue and leaves the fields of satellite as just set.
                berMonitor.lastSnapshot = satellite.snapshot();
                Cn0List.clear();
                FlpLog.info("GnssEngineManager_FLP", "updateSatelliteStatus, top4=" + satellite.top4Avg + ", top6=" + satellite.top6Avg + ", visibleSv=" + satellite.visibleSv + ", usedSv=" + satellite.usedSv + ", usedL5Sv=" + satellite.usedL5Sv + " (usedGps=" + satellite.usedGps + ", usedGlo=" + satellite.usedGlo + ", usedBds=" + satellite.usedBds + ", usedGal=" + satellite.usedGal + ")");
                // Packs top-6 average, visible count, count at >= 30 dB-Hz and used count into one int
                int encodedInfo = ((satellite.top6Avg << 0x15) + (satellite.visibleSv << 0xe)) + (satellite.count30 << 7) + satellite.usedSv;

                // The packed value puts usedSv in bits 0 to 6, count30 in bits 7 to 13, visibleSv
                // in bits 14 to 20 and top6Avg from bit 21 up, so each lower field fits 0 to 127
                // without reaching the next one. For example, top6Avg 40, visibleSv 12, count30 8
                // and usedSv 9 give 83886080 + 196608 + 1024 + 9 = 84083721.
                RecentWindow satelliteLog = gnssEngineManager.satelliteLog;

                satelliteLog.getClass();
                // Each status appends one record to the window, stamped with currentMs and
                // carrying the packed value in reason.
                MotionRecord snapshot = new MotionRecord();
                snapshot.timestamp = currentMs;
                snapshot.reason = encodedInfo;
                satelliteLog.window.addLast(snapshot);
                // The current engine receives the visible count before the manager receives the
                // full SatelliteInfo.
                StopController iNormalGnssEngine = gnssEngineManager.currentEngine;
                iNormalGnssEngine.onSatelliteCount(satellite.visibleSv, currentMs);
                gnssEngineManager.onSatelliteStatusChanged(currentMs, satellite);
                return;
            }
            // Forwards the passive location unchanged, stamped with the time this task ran, which
            // can be later than the callback by however long the task waited in the handler queue.
            case 1: {
                GnssLocationManager _this = this.owner;
                Location loc = (Location) this.payload;
                LocationHelper.checkNonNullParameter(_this, "this$0");


                long currentMs = SystemClock.elapsedRealtime();

                GnssDumpBuilder dumpBuilder = _this.dumpBuilder;

                dumpBuilder.getClass();
                LocationHelper.checkNonNullParameter(loc, "location");
                FrameworkManager next = (FrameworkManager) ManagerRegistry.provider.getManager(dumpBuilder.context).getManager(LogCategory.LOC_FRAMEWORK);
                next.onLocationReceived(currentMs, loc);
                return;
            }
            default: {
                GnssLocationManager _this = this.owner;
                String nmea = (String) this.payload;
                LocationHelper.checkNonNullParameter(_this, "this$0");
                long currentMs = SystemClock.elapsedRealtime();
                GnssDumpBuilder dumpBuilder = _this.dumpBuilder;
                dumpBuilder.getClass();
                LocationHelper.checkNonNullParameter(nmea, "message");

                GnssEngineManager gnssEngineManager = (GnssEngineManager) ManagerRegistry.provider.getManager(dumpBuilder.context).getManager(LogCategory.GNSS_ENGINE);
                // An empty string is ignored; otherwise the text before the first comma decides
                // how the event is handled.
                if (!nmea.isEmpty()) {

                    try {
                        // With no comma, indexOf returns -1 and substring throws
                        // StringIndexOutOfBoundsException; charAt(0) throws the same when the
                        // string starts with a comma. Both cases land in the catch below, and the
                        // event is only logged.
                        String substring = nmea.substring(0, nmea.indexOf(","));
                        // A first field of exactly "G" is handled as an assert report; the
                        // manager's boolean result only selects which log line is written.
                        if ("G".equals(substring)) {
                            FlpLog.warn("GnssEngineManager_FLP", "GNSS Assert message from GnssLocationProvider");
                            if (gnssEngineManager.onDetectGnssAssert(currentMs, nmea)) {
                                FlpLog.debug("Success to detect the GNSS Assert, " + nmea);
                            } else {
                                FlpLog.error("GnssEngineManager_FLP", "Failed to detect GNSS assert by invalid message, " + nmea);
                            }
                        } else if (substring.charAt(0) == '$') {
                            String nmeaType = substring;
                            gnssEngineManager.onReceivedSentence(currentMs, nmeaType, nmea);
                        }
                    } catch (StringIndexOutOfBoundsException e) {

                        FlpLog.error("GnssEngineManager_FLP", "Unexpected GNSS Assert message, " + e);
                    }

                }
                return;
            }
        }
    }
}
