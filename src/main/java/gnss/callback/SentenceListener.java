package gnss.callback;

/**
 * Receiver of the vendor engine sentences (GnssEngineManager), which the sentence parsers cast back.
 */
public interface SentenceListener {
}
