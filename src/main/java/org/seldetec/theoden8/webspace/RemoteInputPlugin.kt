package org.seldetec.theoden8.webspace

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Leanback / D-pad detection for non-touch TVs.
 *
 * Exposes two calls to Dart:
 *  - `drivenByRemote`: reports whether the device currently looks like
 *    a leanback / non-touchscreen surface.
 *  - `debugPressKey` (debuggable builds only): injects a synthetic D-pad
 *    keyDown + keyUp into this activity.
 *
 * Detection uses the live UI mode type with a touchscreen feature-flag
 * fallback.
 */
class RemoteInputPlugin(private val activity: Activity, flutterEngine: FlutterEngine) {

    init {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "drivenByRemote" -> result.success(drivenByRemote())
                    "debugPressKey" -> {
                        // Checked on every call, so a release build rejects injection even when a
                        // keyCode is given.
                        val debuggable =
                            (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                        val keyCode = call.argument<Int>("keyCode")
                        // A missing keyCode gets the same error as a non-debuggable build, and
                        // nothing is dispatched.
                        if (debuggable && keyCode != null) {
                            pressKey(keyCode)
                            result.success(null)
                        } else {
                            result.error(
                                "UNAVAILABLE",
                                "debuggable builds only, with a keyCode",
                                null,
                            )
                        }
                    }
                    else -> result.notImplemented()
                }
            }
    }

    private fun drivenByRemote(): Boolean {
        // A null service leaves isTelevision false, and the touchscreen flag alone decides.
        val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val isTelevision =
            uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        val noTouchscreen =
            !activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        // Either signal alone is enough, so a non-TV device without the touchscreen feature also
        // reports true.
        return isTelevision || noTouchscreen
    }

    // Sends a down/up pair from the virtual keyboard device with a D-pad source.
    private fun pressKey(keyCode: Int) {
        // Both events share this downTime so the up pairs with the down. Each eventTime is read
        // fresh, so the up never precedes the down.
        val now = SystemClock.uptimeMillis()
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { action ->
            activity.dispatchKeyEvent(KeyEvent(now, SystemClock.uptimeMillis(), action, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_DPAD))
        }
    }

    companion object {
        private const val CHANNEL = "org.seldetec.theoden8.webspace/remote_input"
    }
}
