/*
 * Stand-in for Flutter's EventChannel: it files its stream handler with the messenger under its
 * name; the Dart side's listen hands the handler the sink that events go to.
 */
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class EventChannel {

    public interface StreamHandler {
        void onListen(@Nullable Object arguments, EventSink events);

        void onCancel(@Nullable Object arguments);
    }

    public interface EventSink {
        void success(@Nullable Object event);

        void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails);

        void endOfStream();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(@NonNull BinaryMessenger messenger, @NonNull String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(@Nullable StreamHandler handler) {
        messenger.setMessageHandler(name, handler);
    }
}
