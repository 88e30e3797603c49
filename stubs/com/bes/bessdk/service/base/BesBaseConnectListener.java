/* Stand-in for the glasses' Bluetooth SDK: write notifications of a connection. */
package com.bes.bessdk.service.base;

public interface BesBaseConnectListener {

    void notifyWrite(int connectState, int msg);
}
