/*
 * Wraps a success flag, a message and an optional result object in a Result and passes it to a
 * uni-app JS callback. A null channel is skipped without error. The invoke methods deliver a
 * one-time callback, and the KeepAlive methods keep the callback usable for later calls. The
 * overloads that take a backup channel use it only when the primary channel is null.
 */
package com.pelrevex.plugin.besall.utils;

import com.pelrevex.plugin.besall.model.Result;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class CallbackUtils {

    /**
     * Invokes the callback once; after that the uni-app callback is not kept for further calls.
     */
    public static void invoke2Web(UniJSCallback channel, boolean success, String message) {
        if (channel != null) {
            channel.invoke(new Result<>(success, message));
        }
    }

    public static void invoke2Web(UniJSCallback channel, boolean success, String message, Object resultObject) {
        if (channel != null) {
            channel.invoke(new Result<>(success, message, resultObject));
        }
    }

    /**
     * Used for callbacks that must fire more than once, for example repeated events on a single JS
     * callback.
     */
    public static void invoke2WebAndKeepAlive(UniJSCallback channel, boolean success, String message) {
        if (channel != null) {
            channel.invokeAndKeepAlive(new Result<>(success, message));
        }
    }

    public static void invoke2WebAndKeepAlive(UniJSCallback channel, boolean success, String message, Object resultObject) {
        if (channel != null) {
            channel.invokeAndKeepAlive(new Result<>(success, message, resultObject));
        }
    }

    /**
     * The primary channel, when present, gets a one-time invoke, but the backup channel always
     * gets invokeAndKeepAlive, even in this non-keep-alive variant.
     */
    public static void invoke2Web(UniJSCallback channel, UniJSCallback channelBackUp, boolean success, String message) {
        if (channel != null) {
            channel.invoke(new Result<>(success, message));
        } else {
            if (channelBackUp != null) {
                // If both channels are null, nothing is delivered.
                channelBackUp.invokeAndKeepAlive(new Result<>(success, message));
            }
        }
    }

    public static void invoke2Web(
            UniJSCallback channel, UniJSCallback channelBackUp, boolean success, String message, Object resultObject) {
        if (channel != null) {
            channel.invoke(new Result<>(success, message, resultObject));
        } else {
            if (channelBackUp != null) {
                channelBackUp.invokeAndKeepAlive(new Result<>(success, message, resultObject));
            }
        }
    }

    /**
     * Both the primary and the backup channel are kept alive here, so either one can be called
     * again later.
     */
    public static void invoke2WebAndKeepAlive(
            UniJSCallback channel, UniJSCallback channelBackUp, boolean success, String message) {
        if (channel != null) {
            channel.invokeAndKeepAlive(new Result<>(success, message));
        } else {
            if (channelBackUp != null) {
                channelBackUp.invokeAndKeepAlive(new Result<>(success, message));
            }
        }
    }

    public static void invoke2WebAndKeepAlive(
            UniJSCallback channel, UniJSCallback channelBackUp, boolean success, String message, Object resultObject) {
        if (channel != null) {
            channel.invokeAndKeepAlive(new Result<>(success, message, resultObject));
        } else {
            if (channelBackUp != null) {
                channelBackUp.invokeAndKeepAlive(new Result<>(success, message, resultObject));
            }
        }
    }
}
