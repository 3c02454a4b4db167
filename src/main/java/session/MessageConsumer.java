/*
 * A Consumer whose behavior is chosen by kind; target and payload are fixed when it is built, and
 * each branch casts them to the types it needs. Kind 0 appends a state label and its formatted
 * duration to a StringBuilder. Kind 1 records a placeholder error text for a SUPL state. Kinds 2
 * to 4 wrap a location, a package name or satellite info in a message and send it to the Handler
 * given. Any other kind registers the manager's settings observer for a URI. If kind and argument
 * types disagree, accept throws ClassCastException.
 */
package session;

import app.brimevia.model.SessionEvent;
import app.brimevia.model.TimeFormat;
import app.state.SessionState;
import app.supl.QcOldSuplManager;
import app.supl.SuplState;

import android.content.ContentResolver;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.sec.location.nsflp2.manager.FusedRequestManager;
import com.sec.location.nsflp2.manager.SettingManager;

import location.flp.SettingsObserver;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import stats.SatelliteInfo;

public final class MessageConsumer
        implements Consumer {

    public final int kind;
    public final Object target;
    public final Object payload;

    public MessageConsumer(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void accept(Object item) {

        switch (this.kind) {

            case 0: {
                SessionState state = (SessionState) item;

                ((StringBuilder) this.target)
                        .append(",")
                        .append(state.label)
                        .append("=")
                        .append(
                                TimeFormat.formatDuration(
                                        ((Long)((Map) this.payload).get(state)).longValue()
                                )
                        );
                break;
            }

            case 1: {
                SuplState state = (SuplState) item;

                QcOldSuplManager manager =
                        (QcOldSuplManager) this.target;

                // getAndIncrement returns the old value of the shared counter, so successive
                // states get keys 4, 14, 24 and so on; for example, a counter at 2 gives key 24.
                int index =
                        ((AtomicInteger) this.payload)
                                .getAndIncrement();

                manager.errorMessages.put(
                        index * 10 + 4,
                        "Unknown_" + state.name()
                );
                break;
            }

            case 2: {
                Handler handler = (Handler) item;

                SessionEvent event =
                        SessionEvent.GPS_UPDATE;

                Location location =
                        (Location) this.payload;

                // Kinds 2 to 4 differ only in the event and the object placed in the message; the
                // last argument is null in each.
                Message message =
                        FusedRequestManager.createMessage(
                                event,
                                location,
                                null
                        );

                handler.sendMessage(message);
                break;
            }

            case 3: {
                Handler handler = (Handler) item;

                SessionEvent event =
                        SessionEvent.SESSION_START;

                String packageName =
                        (String) this.payload;

                Message message =
                        FusedRequestManager.createMessage(
                                event,
                                packageName,
                                null
                        );

                handler.sendMessage(message);
                break;
            }

            case 4: {
                Handler handler = (Handler) item;

                SessionEvent event =
                        SessionEvent.SATELLITE_UPDATE;

                SatelliteInfo info =
                        (SatelliteInfo) this.payload;

                Message message =
                        FusedRequestManager.createMessage(
                                event,
                                info,
                                null
                        );

                handler.sendMessage(message);
                break;
            }

            default:

                Uri uri = (Uri) item;

                SettingManager manager =
                        (SettingManager) this.target;

                SettingsObserver observer =
                        manager.settingsObserver;

                ((ContentResolver) this.payload)
                        .registerContentObserver(
                                uri,
                                true,
                                observer
                        );

                break;
        }
    }
}
