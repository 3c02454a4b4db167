/*
 * Two motion-control setting keys, one for a duration and one for enabling the feature.
 */
package com.sec.location.nsflp2.manager;

public enum MotionControlSetting {
    MOTION_CONTROL_DURATION,
    MOTION_CONTROL_FEATURE_ENABLE
}
