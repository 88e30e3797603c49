/* Stand-in for the glasses' Bluetooth SDK: a transfer request; the breakpoint is the image offset to resume from. */
package com.bes.sdk.ota;

public class OTADfuInfo {

    private final int breakpoint;

    /**
     * The id names the image version; the plain transfer has no use for it.
     */
    public OTADfuInfo(String id, int breakpoint) {
        this.breakpoint = breakpoint;
    }

    public int getBreakpoint() {
        return breakpoint;
    }
}
