/*
 * Pairs a feature and its data map with the wall-clock time of construction, and renders all three
 * as one comma-separated line.
 */
package app.brimevia.bigdata;

import java.sql.Date;
import java.util.Map;

import app.brimevia.model.LocationFeature;

import org.json.JSONObject;

public final class LogEntry {
    public final LocationFeature feature;
    public final Map data;
    public final Long timestamp;

    public LogEntry(LocationFeature feature, Map data) {
        this.feature = feature;
        this.data = data;
        // Epoch milliseconds from the system clock, taken once in the constructor.
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public final String toString() {
        Long time = timestamp;
        LocationFeature feature = this.feature;
        // java.sql.Date prints only the date part in yyyy-mm-dd form, so the line holds both raw
        // millis and a readable day.
        Date date = new Date(time);
        // The map is converted to JSON text when the line is built, so later changes to the map
        // show up in later lines.
        JSONObject json = new JSONObject(this.data);
        return time + "," + feature + "," + date + "," + json;
    }
}
