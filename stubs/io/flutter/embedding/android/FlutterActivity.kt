// Stand-in for Flutter's engine (its embedding is served by no registry here): the activity that
// hosts the engine, with only what the app's start calls.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No Flutter view is set as the content here, unlike Flutter's activity, so a test may set
        // its own.
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    /** Where the app joins its plugins to the engine. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
