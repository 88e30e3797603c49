/* Stand-in for the app runtime's JS callback handed to module methods. */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    /** Answers JS once; the callback is released afterwards. */
    void invoke(Object data);

    /** Answers JS and keeps the callback for further answers. */
    void invokeAndKeepAlive(Object data);
}
