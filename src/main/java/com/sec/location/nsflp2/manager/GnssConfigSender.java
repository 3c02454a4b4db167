/*
 * Sends one GNSS configuration key/value pair as an extra command to the gps location provider;
 * DataManager uses it as the per-entry action when forwarding CONFIG updates.
 */
package com.sec.location.nsflp2.manager;

import android.support.v4.media.session.FlpLog;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.function.BiConsumer;

import gps.utlog.LocationManagerController;
import locationhelper.LocationHelper;

public final class GnssConfigSender implements BiConsumer {

    public final LocationManagerController controller;

    public GnssConfigSender(LocationManagerController controller) {
        this.controller = controller;
    }

    @Override
    public final void accept(Object key, Object value) {
        String configKey = (String) key;
        String configValue = (String) value;
        LocationManagerController controller = this.controller;
        FlpLog.debug("LocationManagerController_FLP",
                "try to send extra command, key=" + configKey + " / value=" + configValue);
        Bundle bundle = new Bundle();
        // The pair travels as a single "key=value" string under config_string.
        bundle.putString("config_string", configKey + "=" + configValue);
        ((LocationManager) ((Context) controller.context).getSystemService("location"))
                .sendExtraCommand("gps", "gnss_configuration_from_nsflp", bundle);
        // For UPDATE_QCOM_NV_ITEM, only the exact value DISABLE clears gpsEnabled; any other value
        // sets it.
        if ("UPDATE_QCOM_NV_ITEM".equals(configKey)) {
            LocationHelper.gpsEnabled = !"DISABLE".equals(configValue);
        }
    }
}
