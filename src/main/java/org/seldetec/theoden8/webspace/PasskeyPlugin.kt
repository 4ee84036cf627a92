/*
 * Registers a single handler on the passkey channel that sends create and get calls to the
 * gateway, with missing arguments filled in by empty values and a fresh CancellationSignal per
 * call. The gateway's one outcome becomes either a Dart success carrying the response JSON or an
 * error carrying the outcome's code. A synchronous IllegalArgumentException becomes
 * INVALID_REQUEST, and any other method name gets notImplemented.
 */
package org.seldetec.theoden8.webspace

import android.os.CancellationSignal
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Passkey create and get for Dart, each with `requestJson`, `origin` and `clientDataHash`.
 */
class PasskeyPlugin(private val gateway: PasskeyGateway, flutterEngine: FlutterEngine) {

    init {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                val operation = when (call.method) {
                    "create" -> gateway::create
                    "get" -> gateway::get
                    else -> return@setMethodCallHandler result.notImplemented()
                }
                try {
                    // A missing requestJson arrives as an empty string, which the tests show the
                    // gateway rejects as INVALID_REQUEST, so the plugin itself never fails on
                    // absent arguments.
                    operation(
                        call.argument<String>("requestJson") ?: "",
                        call.argument<String>("origin") ?: "",
                        call.argument<ByteArray>("clientDataHash") ?: ByteArray(0),
                        CancellationSignal(),
                    ) { outcome ->
                        when (outcome) {
                            is PasskeyOutcome.Success -> result.success(outcome.json)
                            is PasskeyOutcome.Failure -> result.error(outcome.code, null, null)
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    // The gateway rejected the request before asking a provider.
                    result.error("INVALID_REQUEST", e.message, null)
                }
            }
    }

    companion object {
        private const val CHANNEL = "org.seldetec.theoden8.webspace/passkey"
    }
}
