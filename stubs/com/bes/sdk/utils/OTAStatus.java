/* Stand-in for the glasses' Bluetooth SDK: firmware update status reported to OTATask.StatusListener. */
package com.bes.sdk.utils;

public enum OTAStatus {
    STATUS_SUCCEED
}
