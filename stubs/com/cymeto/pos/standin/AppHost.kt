// Stand-in for the device and the web layer around the app: starts MainActivity under Robolectric,
// answers its permission prompt, sets the Bluetooth radio and the stand-in printers, and sends each
// call to the bridge's androidBridge.postMessage as Capacitor's JavaScript does, advancing the main
// looper and Robolectric's clock until the call is answered.
package com.cymeto.pos.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.os.Looper
import com.cymeto.pos.MainActivity
import com.getcapacitor.MessageHandler
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class AppHost(
    printers: List<StandInPrinter> = emptyList(),
    bluetoothOn: Boolean = true,
    permissionsGranted: Boolean = true
) {
    companion object {
        private const val REPLY_PREFIX = "window.Capacitor.fromNative("
        private const val WAIT_MS = 30_000L
    }

    val app = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    val controller: ActivityController<MainActivity>
    private var callbacks = 0

    init {
        StandInPrinters.reset()
        ShadowBridgeWebView.install()
        shadowOf(adapter).setEnabled(bluetoothOn)
        StandInPrinters.install(adapter, *printers.toTypedArray())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val prompt = shadowOf(controller.get()).lastRequestedPermission
        if (permissionsGranted && prompt != null) {
            shadowOf(app).grantPermissions(*prompt.requestedPermissions)
        }
        step()
    }

    /** Every reply and event that the bridge sent to the page, in order. */
    fun messages(): List<JSONObject> =
        synchronized(ShadowBridgeWebView.scripts) { ShadowBridgeWebView.scripts.toList() }
            .filter { it.startsWith(REPLY_PREFIX) }
            .map { JSONObject(it.removePrefix(REPLY_PREFIX).removeSuffix(")")) }

    fun messagesFor(callbackId: String) = messages().filter { it.optString("callbackId") == callbackId }

    /** Posts the call as the web layer does and returns its callback id, without waiting. */
    fun send(method: String, options: JSONObject = JSONObject()): String {
        val callbackId = "cb${++callbacks}"
        val handler = shadowOf(controller.get().bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(
            JSONObject()
                .put("type", "message")
                .put("pluginId", "BluetoothPrinter")
                .put("methodName", method)
                .put("callbackId", callbackId)
                .put("options", options)
                .toString()
        )
        return callbackId
    }

    /** Sends the call and runs the app until the bridge answers it; returns that answer. */
    fun call(method: String, options: JSONObject = JSONObject()): JSONObject = awaitReply(send(method, options))

    fun awaitReply(callbackId: String): JSONObject {
        val deadline = System.currentTimeMillis() + WAIT_MS
        while (System.currentTimeMillis() < deadline) {
            messagesFor(callbackId).firstOrNull()?.let { return it }
            step()
        }
        throw AssertionError("no reply to $callbackId within ${WAIT_MS / 1000} s")
    }

    /** Runs what is due on the main looper, then lets 100 ms pass on Robolectric's clock. */
    fun step() {
        // Robolectric's main-looper clock moves 100 ms per step while only 5 ms of real time pass.
        // Delays the app posts to the main thread therefore run about twenty times sooner than on
        // a device, while the 30 s deadline in awaitReply is real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
}
