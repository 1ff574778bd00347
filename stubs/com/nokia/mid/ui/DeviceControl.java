/*
 * Stand-in for Nokia UI's DeviceControl, which no registry serves. A PC has no phone backlight,
 * so setLights does nothing; MediaFeedback.lightsMode tells which mode was asked for.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
