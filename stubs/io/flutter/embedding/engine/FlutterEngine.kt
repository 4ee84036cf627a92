// Stand-in for Flutter's engine (its embedding is served by no registry here): no Dart runs; the
// messenger is where the Dart side's calls come in.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Built without a Context, unlike Flutter's engine, which requires one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
