/*
 * Robolectric tests that launch MainActivity from the manifest's launcher intent and drive its
 * channels as Dart would, through the messenger, recording each reply as an Answer. call sends one
 * method call, lets the main looper run so that posted replies arrive, and requires exactly one
 * answer. The cases cover remote detection by UI mode and touchscreen, debug key injection, a
 * passkey create/get round trip through the stub provider, requests the gateway rejects, and the
 * path below Android 14.
 */
package org.seldetec.theoden8.webspace

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** What Dart gets back: success(value), error(code, message) or notImplemented. */
    private data class Answer(val kind: String, val value: Any? = null, val message: String? = null)

    /** Starts the app as Android does, from the manifest's launcher intent. */
    private fun start(): MainActivity {
        val context = RuntimeEnvironment.getApplication()
        /**
         * Resolving the launch intent checks that the manifest's launcher points at MainActivity;
         * the !! fails the test if no launcher activity is declared.
         */
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        /**
         * setup() runs create, start and resume, so onCreate has built the engine and
         * configureFlutterEngine has registered the plugins before any call is sent.
         */
        return Robolectric.buildActivity(MainActivity::class.java, Intent(launch)).setup().get()
    }

    /** Sends a method call as Dart does, lets the main looper run, and returns the one answer. */
    private fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): Answer {
        val answers = mutableListOf<Answer>()
        flutterEngine.dartExecutor.binaryMessenger.send(
            "org.seldetec.theoden8.webspace/$channel",
            MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { answers += Answer("success", result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    answers += Answer("error", errorCode, errorMessage)
                }
                override fun notImplemented() { answers += Answer("notImplemented") }
            },
        )
        // Idling runs every task posted to the main looper, so replies delivered asynchronously
        // are recorded before the answers are read.
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails on zero or several answers, which proves that each call replies exactly
        // once.
        return answers.single()
    }

    private fun MainActivity.remote(method: String, arguments: Map<String, Any?> = emptyMap()) =
        call("remote_input", method, arguments)

    /** Key events that reach the activity's focused view, as "action:keyCode:source". */
    private fun MainActivity.keysSeen(): List<String> {
        val seen = mutableListOf<String>()
        // In touch mode a view takes focus only if it is focusable in touch mode, so requestFocus
        // succeeds either way.
        val view = View(this).apply { isFocusableInTouchMode = true }
        // Returning true consumes the event. Recording action, key code and source lets the test
        // check both the down/up pair and the D-pad source.
        view.setOnKeyListener { _, _, event -> seen += "${event.action}:${event.keyCode}:${event.source}"; true }
        setContentView(view)
        assertTrue(view.requestFocus())
        return seen
    }

    @Test
    fun drivenByRemoteFollowsUiModeAndTouchscreen() {
        val activity = start()
        // The default device, in normal UI mode with a touchscreen, answers false. Either a
        // television UI mode or a missing touchscreen alone turns the answer true.
        assertEquals(Answer("success", false), activity.remote("drivenByRemote"))
        val uiMode = activity.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals(Answer("success", true), activity.remote("drivenByRemote"))
        // Switching back to normal mode isolates the second condition, so the true below comes
        // from the missing touchscreen alone.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL)
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
        assertEquals(Answer("success", true), activity.remote("drivenByRemote"))
    }

    @Test
    fun debugPressKeyDeliversADpadPairOnlyInADebuggableApp() {
        val activity = start()
        val seen = activity.keysSeen()
        val refused = Answer("error", "UNAVAILABLE", "debuggable builds only, with a keyCode")
        // Without FLAG_DEBUGGABLE the key is refused even when a keyCode is given.
        assertEquals(refused, activity.remote("debugPressKey", mapOf("keyCode" to KeyEvent.KEYCODE_DPAD_UP)))
        activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // A debuggable app with no keyCode gets the same refusal, so both conditions must hold.
        assertEquals(refused, activity.remote("debugPressKey"))
        // Neither refused call may leak a key event to the focused view.
        assertEquals(emptyList<String>(), seen)
        assertEquals(Answer("success"), activity.remote("debugPressKey", mapOf("keyCode" to KeyEvent.KEYCODE_DPAD_UP)))
        val dpad = InputDevice.SOURCE_DPAD
        // KEYCODE_DPAD_UP is 19. One press gives ACTION_DOWN followed by ACTION_UP, both with
        // source SOURCE_DPAD.
        assertEquals(listOf("${KeyEvent.ACTION_DOWN}:19:$dpad", "${KeyEvent.ACTION_UP}:19:$dpad"), seen)
        assertEquals(Answer("notImplemented"), activity.remote("pressAnyKey"))
    }

    private fun MainActivity.passkey(method: String, requestJson: String) = call(
        "passkey", method,
        mapOf("requestJson" to requestJson, "origin" to "https://example.org", "clientDataHash" to ByteArray(32)),
    )

    private val createJson = """{"rp":{"id":"example.org"},"user":{"name":"ann","displayName":"Ann"},"challenge":"c1"}"""

    @Test
    fun passkeyCreatedThenAsserted() {
        val activity = start()
        // The stub provider derives the id from rp.id and user.name, and the registration must
        // repeat that id as rawId.
        val created = activity.passkey("create", createJson)
        assertEquals("success", created.kind)
        val registration = JSONObject(created.value as String)
        val id = registration.getString("id")
        assertEquals("public-key", registration.getString("type"))
        assertEquals(id, registration.getString("rawId"))

        // The get lists the new id as its only allowed credential. The stub asserts the first
        // allowed id and echoes the new challenge, so a matching id and c2 show that the request
        // reached the provider intact.
        val asserted = activity.passkey("get", """{"challenge":"c2","allowCredentials":[{"type":"public-key","id":"$id"}]}""")
        val authentication = JSONObject(asserted.value as String)
        assertEquals(id, authentication.getString("id"))
        assertEquals("c2", authentication.getJSONObject("response").getString("challenge"))
        // An empty allowCredentials list makes the stub provider fail with a plain
        // GetCredentialException, which becomes FAILED with no message.
        assertEquals(Answer("error", "FAILED"), activity.passkey("get", """{"challenge":"c3","allowCredentials":[]}"""))
    }

    @Test
    fun passkeyRequestsTheGatewayRejects() {
        val activity = start()
        // The plugin passes the exception's own message through, so the exact text is part of what
        // is checked.
        val noUser = Answer("error", "INVALID_REQUEST", "user.name must be defined in requestJson")
        val badJson = Answer("error", "INVALID_REQUEST", "requestJson must not be empty, and must be a valid JSON")
        // An empty create request and one whose user has no name both give the missing-user error.
        assertEquals(noUser, activity.passkey("create", ""))
        assertEquals(noUser, activity.passkey("create", """{"rp":{"id":"example.org"},"user":{"displayName":"Ann"}}"""))
        // For get, both empty and unparsable JSON give the invalid-JSON error.
        assertEquals(badJson, activity.passkey("get", ""))
        assertEquals(badJson, activity.passkey("get", "{"))
        // delete is not a passkey method, so it gets notImplemented even with valid arguments.
        assertEquals(Answer("notImplemented"), activity.passkey("delete", createJson))
    }

    @Test
    fun passkeyUnavailableBelowAndroid14() {
        val activity = start()
        val sdk = Build.VERSION.SDK_INT
        // With SDK_INT forced to Android 13, the stub provider factory returns null, which
        // surfaces as UNAVAILABLE for both create and get.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.TIRAMISU)
        try {
            assertEquals(Answer("error", "UNAVAILABLE"), activity.passkey("create", createJson))
            assertEquals(Answer("error", "UNAVAILABLE"), activity.passkey("get", """{"challenge":"c"}"""))
        } finally {
            // SDK_INT is a static field shared by all tests in the JVM, so it is restored in
            // finally even when an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
