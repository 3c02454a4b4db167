/*
 * Lists the SUPL states the Qc managers track. The ordinal is both the code and the ordering key:
 * it drives forward-only checks, the START_TX (6) and END_TX (12) thresholds and failure codes, so
 * reordering changes behavior.
 */
package app.supl;

// SUPL session states, in the order they are expected to arrive
public enum SuplState implements SuplEventKind {
    INITIAL,
    TRIGGER,
    ATL_OPEN,
    DNS_Query,
    SOCKET_OPEN,
    SSL_Authentication,
    START_TX,
    RESPONS_RX,
    POSINIT_TX,
    POS_TX,
    POS,
    POS_FAIL,
    END_TX,
    END_RX,
    ATL_CLOSE;

    @Override
    public final String describe() {
        return "SUPL." + this.toString();
    }

    @Override
    public final int getCode() {
        return this.ordinal();
    }

    @Override
    public final boolean isOngoing() {
        return true;
    }
}
