/*
 * A UtLogger subclass that adds nothing, passing its log type straight to the base.
 */
package gps.utlog;

public final class ExtraLogger extends UtLogger {

    public ExtraLogger(int logType, LocationManagerController locationManagerController) {
        super(logType, locationManagerController);
    }
}
