/* Stand-in for the glasses' Bluetooth SDK: where the firmware image lies. */
package com.bes.sdk.ota;

public class RemoteOTAConfig {

    private String localPath;

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
