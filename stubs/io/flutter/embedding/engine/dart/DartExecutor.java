/*
 * Stand-in for Flutter's DartExecutor: it holds the engine's BinaryMessenger.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public DartExecutor() {
    }

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
