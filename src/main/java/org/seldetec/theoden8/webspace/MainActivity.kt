/*
 * When Flutter configures the engine, builds the remote-input plugin and a passkey plugin on it,
 * the latter backed by an androidx gateway over this activity.
 */
package org.seldetec.theoden8.webspace

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/** The app's start: joins the plugins to the engine's messenger. */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        RemoteInputPlugin(this, flutterEngine)
        PasskeyPlugin(AndroidxPasskeyGateway(this), flutterEngine)
    }
}
