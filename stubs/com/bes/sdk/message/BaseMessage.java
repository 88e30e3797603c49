/* Stand-in for the glasses' Bluetooth SDK: bytes received from the device. */
package com.bes.sdk.message;

public class BaseMessage {

    private final Object msgContent;

    public BaseMessage(byte[] msgContent) {
        this.msgContent = msgContent;
    }

    public Object getMsgContent() {
        return msgContent;
    }
}
