// Stand-in for the vendor location framework's side of the binder: it replays a text file of
// framework events into the monitor service's INSLocationManager, as the framework would report
// them, and sends the system broadcasts the service listens to. One line, one event:
//
//   # comment                          blank lines and text after '#' are skipped
//   advance 90s                        moves the clock (ms, s, m, h, d) and runs what falls due
//   state TYPE key=value ...           onStateUpdated(STATE_TYPE.TYPE, bundle)
//   request key=value ...              onStateUpdated(LOCATION_REQUEST) with "requestInfo": a
//                                      LocationRequestInfo whose Builder setters take the keys
//                                      (requestTime defaults to now; with foreground=false,
//                                      the default, it is also the background enter time)
//   active key=value ...               a request the framework holds (for ACTIVE_REQUEST_SYNC)
//   uidstate UID key=value ...         the framework's answer to getUidState(UID, pid)
//   message WHAT key=value ...         onMessageUpdated(Message WHAT, the bundle as obj and data)
//   engine on|off                      onGnssEngineStatusUpdated
//   satellites SVID:CN0:USED[:CONSTELLATION[:CARRIER_HZ]] ...
//                                      onSatelliteStatusUpdated (USED 1 or 0; CONSTELLATION a
//                                      GnssStatus name such as GPS, GLONASS, BEIDOU, GALILEO,
//                                      GPS when left out; CARRIER_HZ e.g. 1176450000 for L5)
//   location PROVIDER LAT LON ACCURACY key=value ...
//                                      onPassiveLocationReported (speed=M/S sets the speed,
//                                      the other key=value go to the extras)
//   sentence TEXT                      onGnssEventUpdated(TEXT), the rest of the line as is
//   broadcast ACTION key=value ...     a broadcast to the app with the extras
//   package added|removed NAME UID     ACTION_PACKAGE_ADDED / REMOVED for package NAME
//   nmea SENTENCE                      an NMEA sentence from the GNSS engine to NMEA listeners
//   gms LISTENER key=value ...         message 200: a Play services location call from the
//                                      listener named LISTENER; priority, interval (ms) and
//                                      remove=true go into its request, the rest to the bundle
//   policy FILE                        the policy provider serves FILE from now on
//   repeat N LINE                      runs LINE N times; {i} in it becomes 1, 2, ... N
//
// Values: true/false are booleans, whole numbers ints (a trailing L makes a long), numbers with a
// point doubles (a trailing f makes a float), anything else a string; "s:" in front keeps a
// string as it is; "throwable:TEXT" puts a Throwable with that message (the caller's stack);
// "@PAUSED_BY.APP_OPS" or "@LISTENER_TYPE.MEASUREMENTS" puts that LocationConstants value.
// "{now:PATTERN}" anywhere in a line becomes the current wall-clock time in that date pattern.
package com.android.server.location.nsflp;

import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.INSLocationManager;
import android.location.Location;
import android.location.LocationConstants;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelableParcel;
import android.os.RemoteException;

import com.google.android.gms.internal.zzchl;
import com.google.android.gms.internal.zzchn;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.zzx;
import com.samsung.android.scpm.ScpmPolicyProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EventScript {
    private static final Pattern NOW = Pattern.compile("\\{now:([^}]*)\\}");
    private final INSLocationManager binder;
    private final Context context;
    private final RecordingLocationCallback callback;
    private final LongConsumer clock;
    private final Map<String, IBinder> listeners = new HashMap<>();
    /** Hands an NMEA sentence to the host's location manager, which passes it to NMEA listeners. */
    public java.util.function.Consumer<String> nmeaSender = sentence -> { };
    /** Installs a package (name, uid) in the host's package manager before "package added". */
    public java.util.function.BiConsumer<String, Integer> packageInstaller = (name, uid) -> { };

    /** clock.accept(ms) moves the clock by ms and runs what falls due; 0 only runs what is due. */
    public EventScript(INSLocationManager binder, Context context, RecordingLocationCallback callback, LongConsumer clock) {
        this.binder = binder;
        this.context = context;
        this.callback = callback;
        this.clock = clock;
    }

    public void replay(Reader source) throws IOException, RemoteException {
        BufferedReader reader = new BufferedReader(source);
        String line;
        int number = 0;
        while ((line = reader.readLine()) != null) {
            number++;
            String text = line.contains("#") && !line.trim().startsWith("sentence") ? line.substring(0, line.indexOf('#')) : line;
            text = text.trim();
            if (text.isEmpty()) {
                continue;
            }
            Matcher now = NOW.matcher(text);
            StringBuffer expanded = new StringBuffer();
            while (now.find()) {
                now.appendReplacement(expanded, new SimpleDateFormat(now.group(1), Locale.US)
                        .format(new Date(System.currentTimeMillis())));
            }
            text = now.appendTail(expanded).toString();
            try {
                run(text);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("line " + number + ": " + line, e);
            }
            clock.accept(0);
        }
    }

    public void run(String line) throws RemoteException {
        String[] words = line.split("\\s+");
        String verb = words[0];
        switch (verb) {
            case "advance":
                clock.accept(toMillis(words[1]));
                break;
            case "state":
                binder.onStateUpdated(LocationConstants.STATE_TYPE.valueOf(words[1]), bundle(words, 2));
                break;
            case "request": {
                Bundle bundle = new Bundle();
                bundle.putParcelable("requestInfo", requestInfo(words, 1));
                binder.onStateUpdated(LocationConstants.STATE_TYPE.LOCATION_REQUEST, bundle);
                break;
            }
            case "active": {
                LocationRequestInfo info = requestInfo(words, 1);
                callback.activeRequests.computeIfAbsent(info.getProvider(), p -> new ArrayList<>()).add(info);
                break;
            }
            case "uidstate":
                callback.uidStates.put(Integer.parseInt(words[1]), bundle(words, 2));
                break;
            case "message": {
                Message message = Message.obtain();
                message.what = Integer.parseInt(words[1]);
                message.obj = bundle(words, 2);
                message.setData((Bundle) message.obj);
                binder.onMessageUpdated(message);
                break;
            }
            case "engine":
                binder.onGnssEngineStatusUpdated("on".equals(words[1]));
                break;
            case "satellites": {
                GnssStatus.Builder status = new GnssStatus.Builder();
                for (String satellite : Arrays.copyOfRange(words, 1, words.length)) {
                    String[] parts = satellite.split(":");
                    status.addSatellite(constellation(parts.length > 3 ? parts[3] : "GPS"), Integer.parseInt(parts[0]),
                            Float.parseFloat(parts[1]), 45f, 90f, true, true, "1".equals(parts[2]),
                            parts.length > 4, parts.length > 4 ? Float.parseFloat(parts[4]) : 0f, false, 0f);
                }
                binder.onSatelliteStatusUpdated(status.build());
                break;
            }
            case "location": {
                Location location = new Location(words[1]);
                location.setLatitude(Double.parseDouble(words[2]));
                location.setLongitude(Double.parseDouble(words[3]));
                location.setAccuracy(Float.parseFloat(words[4]));
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
                Bundle extras = bundle(words, 5);
                if (extras.containsKey("speed")) {
                    location.setSpeed(Float.parseFloat(String.valueOf(extras.get("speed"))));
                    extras.remove("speed");
                }
                location.setExtras(extras);
                binder.onPassiveLocationReported(location);
                break;
            }
            case "sentence":
                binder.onGnssEventUpdated(line.substring(line.indexOf(verb) + verb.length()).trim());
                break;
            case "broadcast": {
                Intent intent = new Intent(words[1]);
                intent.putExtras(bundle(words, 2));
                context.sendBroadcast(intent);
                break;
            }
            case "package": {
                String action = "added".equals(words[1]) ? Intent.ACTION_PACKAGE_ADDED : Intent.ACTION_PACKAGE_REMOVED;
                if ("added".equals(words[1])) {
                    packageInstaller.accept(words[2], Integer.parseInt(words[3]));
                }
                Intent intent = new Intent(action, Uri.parse("package:" + words[2]));
                intent.putExtra(Intent.EXTRA_UID, Integer.parseInt(words[3]));
                context.sendBroadcast(intent);
                break;
            }
            case "nmea":
                nmeaSender.accept(words[1]);
                break;
            case "gms":
                binder.onMessageUpdated(gmsMessage(words));
                break;
            case "policy":
                ScpmPolicyProvider.setPolicyFile(new java.io.File(words[1]));
                break;
            case "repeat": {
                String repeated = line.substring(line.indexOf(words[1]) + words[1].length()).trim();
                for (int i = 1; i <= Integer.parseInt(words[1]); i++) {
                    run(repeated.replace("{i}", String.valueOf(i)));
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown event: " + verb);
        }
    }

    /** Message 200 as the framework passes on a Play services location call: a parcel in "pp". */
    private Message gmsMessage(String[] words) {
        IBinder listener = listeners.computeIfAbsent(words[1], name -> new Binder());
        Bundle bundle = bundle(words, 2);
        LocationRequest request = LocationRequest.create()
                .setPriority(bundle.getInt("priority", 100)).setInterval(bundle.getInt("interval", 1000));
        boolean remove = bundle.getBoolean("remove");
        for (String key : new String[] {"priority", "interval", "remove"}) {
            bundle.remove(key);
        }
        ParcelableParcel payload = new ParcelableParcel(getClass().getClassLoader());
        Parcel parcel = payload.getParcel();
        parcel.writeInterfaceToken("com.google.android.gms.location.internal.IGoogleLocationManagerService");
        parcel.writeInt(1);
        new zzchn(remove ? null : new zzchl(request), null, zzx.asInterface(listener), null).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        bundle.putParcelable("pp", payload);
        Message message = Message.obtain();
        message.what = 200;
        message.setData(bundle);
        return message;
    }

    static long toMillis(String duration) {
        String unit = duration.replaceAll("[0-9.]", "");
        double amount = Double.parseDouble(duration.substring(0, duration.length() - unit.length()));
        switch (unit) {
            case "ms":
                return (long) amount;
            case "s":
                return (long) (amount * 1000);
            case "m":
                return (long) (amount * 60_000);
            case "h":
                return (long) (amount * 3_600_000);
            case "d":
                return (long) (amount * 86_400_000);
            default:
                throw new IllegalArgumentException("unknown unit: " + duration);
        }
    }

    static Bundle bundle(String[] words, int from) {
        Bundle bundle = new Bundle();
        for (int i = from; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            String key = words[i].substring(0, eq);
            String value = words[i].substring(eq + 1);
            if (value.startsWith("throwable:")) {
                bundle.putSerializable(key, new Throwable(value.substring(10)));
            } else if (value.startsWith("@")) {
                bundle.putParcelable(key, constant(value.substring(1)));
            } else if (value.startsWith("s:")) {
                bundle.putString(key, value.substring(2));
            } else if (value.equals("true") || value.equals("false")) {
                bundle.putBoolean(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                bundle.putInt(key, Integer.parseInt(value));
            } else if (value.matches("-?\\d+L")) {
                bundle.putLong(key, Long.parseLong(value.substring(0, value.length() - 1)));
            } else if (value.matches("-?\\d*\\.\\d+f")) {
                bundle.putFloat(key, Float.parseFloat(value.substring(0, value.length() - 1)));
            } else if (value.matches("-?\\d*\\.\\d+")) {
                bundle.putDouble(key, Double.parseDouble(value));
            } else {
                bundle.putString(key, value);
            }
        }
        return bundle;
    }

    /** A GnssStatus constellation type, given by the name after "CONSTELLATION_". */
    static int constellation(String name) {
        try {
            return GnssStatus.class.getField("CONSTELLATION_" + name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no GnssStatus.CONSTELLATION_" + name, e);
        }
    }

    /** A LocationConstants enum value, given as "ENUM.CONSTANT". */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static android.os.Parcelable constant(String name) {
        String[] parts = name.split("\\.");
        try {
            Class type = Class.forName(LocationConstants.class.getName() + "$" + parts[0]);
            return (android.os.Parcelable) Enum.valueOf(type, parts[1]);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no LocationConstants." + parts[0], e);
        }
    }

    /** A request built through LocationRequestInfo.Builder: key k calls setK with the value. */
    static LocationRequestInfo requestInfo(String[] words, int from) {
        LocationRequestInfo.Builder builder = new LocationRequestInfo.Builder();
        builder.setRequestTime(android.os.SystemClock.elapsedRealtime());
        for (int i = from; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            String setter = "set" + Character.toUpperCase(words[i].charAt(0)) + words[i].substring(1, eq);
            String value = words[i].substring(eq + 1);
            Method method = Arrays.stream(LocationRequestInfo.Builder.class.getMethods())
                    .filter(m -> m.getName().equals(setter) && m.getParameterCount() == 1)
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("no request field " + setter));
            Class<?> type = method.getParameterTypes()[0];
            Object argument = type == long.class ? Long.parseLong(value) : type == int.class ? Integer.parseInt(value)
                    : type == boolean.class ? Boolean.parseBoolean(value) : type == float.class ? Float.parseFloat(value)
                    : type == String[].class ? value.split(",") : value;
            try {
                method.invoke(builder, argument);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(setter, e);
            }
        }
        LocationRequestInfo info = builder.build();
        if (!info.isForeground()) {
            info.setBGTime(info.getRequestTime());
        }
        return info;
    }
}
