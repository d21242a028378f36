/*
 * Stand-in for Flutter's BinaryMessenger. Nothing is encoded: the channels file their handlers
 * here by channel name, and the Dart side (the driver in stubs/test) calls them through
 * invokeMethod and listen. As in Flutter, a method handler that throws answers with an error.
 */
package io.flutter.plugin.common;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {

    private final Map<String, Object> handlers = new ConcurrentHashMap<>();

    void setMessageHandler(@NonNull String channel, @Nullable Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Hands a call to the channel's method handler; a channel with none answers not implemented.
     */
    public void invokeMethod(@NonNull String channel, @NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        final Object handler = handlers.get(channel);
        if (!(handler instanceof MethodChannel.MethodCallHandler)) {
            result.notImplemented();
            return;
        }
        try {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(call, result);
        } catch (RuntimeException e) {
            Log.e("MethodChannel#" + channel, "Failed to handle method call", e);
            result.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
    }

    /**
     * Starts listening to an event channel: its stream handler, if it has one, gets the sink.
     */
    public void listen(@NonNull String channel, @Nullable Object arguments, @NonNull EventChannel.EventSink events) {
        final Object handler = handlers.get(channel);
        if (handler instanceof EventChannel.StreamHandler) {
            ((EventChannel.StreamHandler) handler).onListen(arguments, events);
        }
    }
}
