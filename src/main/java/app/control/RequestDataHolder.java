/*
 * Holds one shared LocationRequestData, created when this class is initialized.
 */
package app.control;

public abstract class RequestDataHolder {

    public static final LocationRequestData instance = new LocationRequestData();
}
