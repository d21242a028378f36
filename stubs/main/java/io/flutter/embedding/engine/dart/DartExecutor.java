/*
 * Stand-in for Flutter's DartExecutor: it only gives the binary messenger of the Dart side.
 */
package io.flutter.embedding.engine.dart;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {

    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    @NonNull
    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
