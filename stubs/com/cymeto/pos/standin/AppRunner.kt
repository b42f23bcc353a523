// The start (README): runs the app under Robolectric from a JSON input, as its web layer would,
// and prints each reply and event that the bridge sends, then the bytes that each printer got.
//   mvn -q test -Dtest=AppRunner -Dapp.input=examples/all-methods.json -Dsurefire.failIfNoSpecifiedTests=false
package com.cymeto.pos.standin

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppRunner {
    @Test
    fun run() {
        val input = JSONObject(File(System.getProperty("app.input", "examples/all-methods.json")).readText())
        val printers = input.optJSONArray("printers")?.let { arr ->
            (0 until arr.length()).map { i ->
                arr.getJSONObject(i).let {
                    StandInPrinter(it.getString("name"), it.getString("address"), it.optBoolean("paired", true), it.optBoolean("refuses"))
                }
            }
        }.orEmpty()
        val host = AppHost(printers, input.optBoolean("bluetoothOn", true), input.optBoolean("permissionsGranted", true))
        var shown = 0
        fun show() = host.messages().drop(shown).forEach { println(it); shown++ }

        val calls = input.optJSONArray("calls")
        for (i in 0 until (calls?.length() ?: 0)) {
            val call = calls!!.getJSONObject(i)
            val method = call.getString("method")
            val options = call.optJSONObject("options") ?: JSONObject()
            println("> $method $options")
            // A listener is answered only by its events.
            if (method == "addListener") host.send(method, options) else host.call(method, options)
            show()
        }
        host.controller.destroy()
        show()
        for (p in printers) {
            val bytes = p.received()
            println("== ${p.name} ${p.address}: ${bytes.size} bytes")
            for (row in bytes.toList().chunked(16)) {
                val hex = row.joinToString(" ") { "%02x".format(it) }
                val text = row.joinToString("") { if (it in 32..126) it.toInt().toChar().toString() else "." }
                println(hex.padEnd(48) + "  " + text)
            }
        }
    }
}
