/*
 * Holds many small mapping functions behind one class, chosen by kind, for use in streams and
 * computeIfAbsent calls. Some kinds pull a key or label out of an object, some build display
 * strings from map entries, some turn collections into streams for flatMap, some decode Base64
 * text, and several ignore their argument and return a new empty container. Each kind casts its
 * argument to one type, so a mismatched object throws ClassCastException.
 */
package app.filter;

import app.control.ProviderUsageInfo;
import app.control.RequestStatus;
import app.brimevia.model.TimeFormat;
import app.state.EventType;
import app.state.SessionState;
import stats.SessionStats;

import android.provider.Settings;

import com.android.server.location.nsflp.ILocationRequestInfo;
import com.google.android.gms.location.internal.GmsLocationManagerService;

import location.request.LocationRequestProxy;

import session.GpsSession;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Base64.Decoder;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Stream;

public final class MappingFunction implements Function {
    public final int kind;

    public MappingFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0: {
                // Source type of a DistanceSample, usable as a grouping key.
                return ((DistanceSample) obj).source;
            }
            case 1: {
                // Joins a String key and value with an underscore, so gps and on give gps_on.
                Map.Entry entry = (Map.Entry) obj;
                StringBuilder sb = new StringBuilder();
                sb.append((String) entry.getKey());
                sb.append("_");
                sb.append((String) entry.getValue());
                return sb.toString();
            }
            case 2: {
                // Ignores the key and returns a new empty set, the shape computeIfAbsent needs to
                // create a value on first use. Kinds 5, 8, 9, 16 to 21 and 24 do the same with
                // other new objects.
                String key = (String) obj;
                return new HashSet();
            }
            case 3: {
                RequestStatus requestStatus = (RequestStatus) obj;
                StringBuilder sb = new StringBuilder();
                // Enum name and its ordinal formatted by TimeFormat.format(int), joined by an
                // underscore.
                sb.append(requestStatus.name());
                sb.append("_");
                sb.append(TimeFormat.format(requestStatus.ordinal()));
                String requestStatusText = sb.toString();
                return requestStatusText;
            }
            case 4: {
                // Plain cast; an event that is not a SessionState throws ClassCastException.
                SessionState sessionState = (SessionState) ((EventType) obj);
                return sessionState;
            }
            case 5: {
                Long timestamp = (Long) obj;
                return new SessionStats();
            }
            case 6: {
                return ((LocationRequestProxy) ((EventType) obj)).buildKey();
            }
            case 7: {
                return (String) obj;
            }
            case 8: {
                Long timestamp = (Long) obj;
                return new ArrayList();
            }
            case 9: {
                Long timestamp = (Long) obj;
                return new ArrayList();
            }
            case 10: {
                // Puts the formatted integer value first, then a comma and the key.
                Map.Entry appendData = (Map.Entry) obj;
                StringBuilder sb = new StringBuilder();
                sb.append(TimeFormat.format(((Integer) appendData.getValue()).intValue()));
                sb.append(",");
                sb.append((String) appendData.getKey());
                return sb.toString();
            }
            case 11: {
                // Kinds 11 and 23 turn a collection into a stream for flatMap; GmsPassiveCallback
                // uses kind 23 on lists of active requests.
                Stream stream = ((Collection) obj).stream();
                return stream;
            }
            case 12: {
                return ((GpsSession) obj).getAppLocation().getPackageName();
            }
            case 13: {
                Map.Entry entry = (Map.Entry) obj;
                return (String) entry.getKey();
            }
            case 14: {
                Integer userId = (Integer) obj;
                return GmsLocationManagerService.createListenerSet(userId);
            }
            case 15: {
                return ((Integer) obj).toString();
            }
            case 16: {
                String key = (String) obj;
                return new ConcurrentHashMap();
            }
            case 17: {
                String key = (String) obj;
                return new ProviderUsageInfo();
            }
            case 18: {
                String key = (String) obj;
                return new ConcurrentHashMap();
            }
            case 19: {
                String key = (String) obj;
                return new ProviderUsageInfo();
            }
            case 20: {
                String key = (String) obj;
                return new ConcurrentHashMap();
            }
            case 21: {
                String key = (String) obj;
                return new ProviderUsageInfo();
            }
            case 22: {
                String key = (String) obj;
                DecimalFormat decimalFormat = TimeFormat.decimalFormat;
                Decoder decoder = Base64.getDecoder();
                // Base64.Decoder.decode throws IllegalArgumentException on input that is not valid
                // Base64, and the bytes are read as UTF-8. Kind 28 does the same.
                byte[] decodedBytes = decoder.decode(key);
                Charset charset = StandardCharsets.UTF_8;
                return new String(decodedBytes, charset);
            }
            case 23: {
                List list = (List) obj;
                return list.stream();
            }
            case 24: {
                String key = (String) obj;
                return new ArrayList();
            }
            case 25: {
                Map.Entry entry = (Map.Entry) obj;
                // Returns an entry's Integer key; PackageReceiver uses it to turn matching
                // uidToPackage entries into their keys.
                return (Integer) entry.getKey();
            }
            case 26: {
                return ((ILocationRequestInfo) obj).getPackageName();
            }
            case 27: {
                String keys = (String) obj;
                // Builds the content URI that observers can watch for changes to the named global
                // setting.
                return Settings.Global.getUriFor(keys);
            }
            case 28: {
                String encodedKey = (String) obj;
                Decoder decoder = Base64.getDecoder();
                byte[] decoded = decoder.decode(encodedKey);
                Charset charset = StandardCharsets.UTF_8;
                String decodedKey = new String(decoded, charset);
                return decodedKey;
            }
            default: {
                // Renders the entry as a quoted pair, so mode and fast give "mode":"fast". Key and
                // value are inserted as they are, without braces or a trailing comma.
                Map.Entry entry = (Map.Entry) obj;
                StringBuilder sb = new StringBuilder();
                sb.append("\"");
                String key = (String) entry.getKey();
                sb.append(key);
                sb.append("\":\"");
                String value = (String) entry.getValue();
                sb.append(value);
                sb.append("\"");
                String jsonLine = sb.toString();
                return jsonLine;
            }
        }
    }
}
