package nmea;

/**
 * Receiver of NMEA sentences (GnssEngineManager), which NmeaListener casts back.
 */
public interface NmeaEventListener {
}
