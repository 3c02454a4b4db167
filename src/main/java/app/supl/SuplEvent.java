/*
 * Names the five SUPL messages that LsiSuplManager tracks, each with the event name used as its
 * lookup key; declaration order is the order a session must follow.
 */
package app.supl;

// SUPL message events, looked up by their event name
public enum SuplEvent implements SuplEventKind {
    START("suplStartSentEvent"),
    RESPONSE("suplRespReceivedEvent"),
    POSINIT("suplPosinitSentEvent"),
    POS("suplPosReceivedEvent"),
    END("suplEndReceivedEvent");

    public final String eventName;

    SuplEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public final String describe() {
        return "SUPL." + this.toString();
    }

    @Override
    public final int getCode() {
        // The ordinal doubles as the code, so LsiSuplManager's switch and its Undefined(...)
        // reasons depend on this order.
        return this.ordinal();
    }

    @Override
    public final boolean isOngoing() {
        return true;
    }
}
