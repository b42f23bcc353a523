/*
 * Calls the plugin's methods by name through an AppHost holding four printers: two paired, one
 * unpaired that only discovery finds, and one paired printer that refuses connections. call
 * returns the reply directly. send starts a call whose result is read later with awaitReply or
 * messagesFor, while step advances the host. Replies carry success plus either data or
 * error.message, which ok and error unpack. Setting a CountDownLatch as a printer's gate keeps a
 * print in flight until the latch is counted down, so the queue can be seen busy.
 */
package com.cymeto.pos.plugins

import android.provider.Settings
import android.util.Base64
import com.cymeto.pos.standin.AppHost
import com.cymeto.pos.standin.StandInPrinter
import com.cymeto.pos.standin.StandInPrinters
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Every job of the plugin, called as the web layer calls it through the bridge. */
@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterJobsTest {

    private val counter = StandInPrinter("Counter", "00:11:22:33:44:55", paired = true)
    private val kitchen = StandInPrinter("Kitchen", "00:11:22:33:44:66", paired = true)
    private val bar = StandInPrinter("Bar", "00:11:22:33:44:77", paired = false)
    private val refusing = StandInPrinter("Broken", "00:11:22:33:44:99", paired = true, refuses = true)
    /**
     * The refusing printer's failure message. The connect and print errors embed it after their
     * own prefix.
     */
    private val refusal = "read failed, socket might closed or timeout"

    private fun host(bluetoothOn: Boolean = true, granted: Boolean = true) =
        AppHost(listOf(counter, kitchen, bar, refusing), bluetoothOn, granted)

    private fun opts(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

    /**
     * Each item has quantity 2 and price 12.5, so a bill shows 12.50. The KOT test relies on that
     * string being absent.
     */
    private fun items(vararg names: String) =
        JSONArray().apply { names.forEach { put(JSONObject().put("name", it).put("quantity", 2).put("price", 12.5)) } }

    private fun ok(reply: JSONObject): JSONObject {
        // On failure, the assertion message shows the whole reply.
        assertTrue(reply.toString(), reply.getBoolean("success"))
        return reply.getJSONObject("data")
    }

    private fun error(reply: JSONObject): String {
        assertFalse(reply.toString(), reply.getBoolean("success"))
        return reply.getJSONObject("error").getString("message")
    }

    /**
     * ISO_8859_1 maps each byte to one character, so control bytes survive and string indexes
     * match byte offsets.
     */
    private fun text(printer: StandInPrinter) = String(printer.received(), Charsets.ISO_8859_1)

    private fun AppHost.stepUntil(done: () -> Boolean) {
        // Steps at most 400 times, stopping once done, then asserts done, so a hang fails the test
        // instead of looping forever.
        repeat(400) { if (!done()) step() }
        assertTrue(done())
    }

    @Test
    fun isBluetoothEnabledReportsTheAdapter() {
        // The replies are compared as exact JSON strings, so key order is checked too.
        assertEquals("{\"enabled\":true,\"available\":true}", ok(host().call("isBluetoothEnabled")).toString())
        assertEquals("{\"enabled\":false,\"available\":true}", ok(host(bluetoothOn = false).call("isBluetoothEnabled")).toString())
    }

    @Test
    fun getPairedDevicesListsPairedPrintersAndNeedsConnectPermission() {
        assertEquals(
            "Bluetooth permission denied. Allow Bluetooth / Nearby devices for CymeTo in system Settings, then try again.",
            error(host(granted = false).call("getPairedDevices"))
        )
        val devices = ok(host().call("getPairedDevices")).getJSONArray("devices")
        val listed = (0 until devices.length()).map { devices.getJSONObject(it) }
        // The unpaired Bar is not listed, while the refusing printer is listed because it is
        // paired. Each entry's id equals its address.
        assertEquals(setOf("Counter", "Kitchen", "Broken"), listed.map { it.getString("name") }.toSet())
        val first = listed.first { it.getString("name") == "Counter" }
        assertEquals(counter.address, first.getString("address"))
        assertEquals(counter.address, first.getString("id"))
    }

    @Test
    fun discoverDevicesDropsPooledLinksAndReportsTheNearbyPrinters() {
        val host = host()
        // The pool holds one link before discovery and none after it, and discovery returns only
        // the unpaired printer.
        assertEquals(1, ok(host.call("connect", opts("address" to counter.address))).getInt("poolSize"))
        val devices = ok(host.call("discoverDevices")).getJSONArray("devices")
        assertEquals(1, devices.length())
        assertEquals("Bar", devices.getJSONObject(0).getString("name"))
        assertEquals(0, ok(host.call("getPoolStatus")).getInt("poolSize"))
    }

    @Test
    fun discoverDevicesRejectsWithBluetoothOffAndEndsAtTheTimeout() {
        // With Bluetooth off, discovery is rejected before any scan.
        assertEquals("Bluetooth is disabled. Turn it on in Settings.", error(host(bluetoothOn = false).call("discoverDevices")))

        val host = host()
        // With scanFinishes false the scan never reports an end, so the call has to end on its own
        // timeout. It still returns what was found, and the adapter has stopped discovering
        // afterwards.
        StandInPrinters.scanFinishes = false
        val devices = ok(host.call("discoverDevices")).getJSONArray("devices")
        assertEquals(bar.address, devices.getJSONObject(0).getString("address"))
        assertFalse(host.adapter.isDiscovering)
    }

    @Test
    fun openBluetoothSettingsStartsTheBluetoothScreen() {
        val host = host()
        assertTrue(ok(host.call("openBluetoothSettings")).getBoolean("opened"))
        // The activity started is the system Bluetooth settings screen.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(host.app).nextStartedActivity.action)
    }

    @Test
    fun connectPoolsTheLinkOrRejects() {
        val host = host()
        val reply = ok(host.call("connect", opts("address" to counter.address)))
        assertEquals("{\"connected\":true,\"address\":\"${counter.address}\",\"poolSize\":1}", reply.toString())
        // A blank address counts as missing.
        assertEquals("address is required", error(host.call("connect", opts("address" to " "))))
        assertEquals("Connection failed: $refusal", error(host.call("connect", opts("address" to refusing.address))))
    }

    @Test
    fun aFifthPrinterEvictsTheOldestFromThePoolOfFour() {
        // Three more paired printers make five in total. After all five connect, four remain, and
        // the expected set shows that the first one connected was evicted.
        val extra = (1..3).map { StandInPrinter("P$it", "00:11:22:33:55:0$it", paired = true) }
        val host = AppHost(listOf(counter, kitchen) + extra)
        for (p in listOf(counter, kitchen) + extra) {
            assertTrue(ok(host.call("connect", opts("address" to p.address))).getBoolean("connected"))
        }
        val pool = ok(host.call("getPoolStatus"))
        assertEquals(4, pool.getInt("poolSize"))
        val addresses = pool.getJSONArray("connections").let { arr -> (0 until arr.length()).map { arr.getJSONObject(it).getString("address") } }
        assertEquals((listOf(kitchen) + extra).map { it.address }.toSet(), addresses.toSet())
    }

    @Test
    fun disconnectDropsThatPrinterOrAll() {
        val host = host()
        host.call("connect", opts("address" to counter.address))
        host.call("connect", opts("address" to kitchen.address))
        // Disconnecting by address drops only that link. Calling it with no address drops them
        // all.
        assertFalse(ok(host.call("disconnect", opts("address" to counter.address))).getBoolean("connected"))
        assertFalse(ok(host.call("getStatus", opts("address" to counter.address))).getBoolean("connected"))
        assertTrue(ok(host.call("getStatus", opts("address" to kitchen.address))).getBoolean("connected"))
        ok(host.call("disconnect"))
        assertEquals(0, ok(host.call("getPoolStatus")).getInt("poolSize"))
    }

    @Test
    fun statusAndPoolStatusShowTheLinksAndTheQueue() {
        val host = host()
        // The gate keeps this print in flight while status is read. Outstanding 1 together with
        // busy true shows that the job being sent is counted.
        val gate = CountDownLatch(1).also { counter.gate = it }
        val print = host.send("printRaw", opts("address" to counter.address, "data" to "SGk="))
        val status = opts("address" to counter.address)
        // send returns before the queue has connected, so the test steps until the link shows
        // connected.
        host.stepUntil { ok(host.call("getStatus", status)).getBoolean("connected") }
        assertEquals(
            "{\"connected\":true,\"deviceAddress\":\"${counter.address}\",\"adapterEnabled\":true,\"available\":true," +
                "\"queueOutstanding\":1,\"queueBusy\":true,\"poolSize\":1}",
            ok(host.call("getStatus", status)).toString()
        )
        assertEquals(
            "{\"connections\":[{\"address\":\"${counter.address}\",\"connected\":true}],\"poolSize\":1," +
                "\"queueOutstanding\":1,\"queueBusy\":true}",
            ok(host.call("getPoolStatus")).toString()
        )
        gate.countDown()
        ok(host.awaitReply(print))
        // Once the print has replied, getStatus without an address reports an empty deviceAddress,
        // not connected, and an idle queue.
        val idle = ok(host.call("getStatus"))
        assertEquals("", idle.getString("deviceAddress"))
        assertFalse(idle.getBoolean("connected"))
        assertFalse(idle.getBoolean("queueBusy"))
    }

    @Test
    fun printBillSendsTheBillOnceThePrinterHasIt() {
        val host = host()
        val bill = opts("address" to counter.address, "shopName" to "CymeTo Cafe", "items" to items("Masala Tea"), "totalAmount" to 25)
        // The reply data carries its own success flag.
        assertTrue(ok(host.call("printBill", bill)).getBoolean("success"))
        assertTrue(text(counter).contains("CymeTo Cafe"))
        assertTrue(text(counter).contains("Masala Tea"))

        // An empty items array and a missing address are each rejected. The refusing printer's
        // failure comes back prefixed with "Print failed: ".
        assertEquals("items array is required and must not be empty",
            error(host.call("printBill", opts("address" to counter.address, "items" to JSONArray()))))
        assertEquals("address is required", error(host.call("printBill", opts("items" to items("Tea")))))
        assertEquals("Print failed: $refusal",
            error(host.call("printBill", opts("address" to refusing.address, "items" to items("Tea")))))
    }

    @Test
    fun printKotSendsTheTicketWithoutPrices() {
        val host = host()
        val kot = opts("address" to kitchen.address, "tableName" to "T4", "items" to items("Dal Makhani"))
        assertTrue(ok(host.call("printKOT", kot)).getBoolean("success"))
        assertTrue(text(kitchen).contains("KITCHEN ORDER"))
        assertTrue(text(kitchen).contains("2 x Dal Makhani"))
        // The price 12.5 would print as "12.50", so its absence shows the ticket carries no
        // prices.
        assertFalse(text(kitchen).contains("12.50"))
    }

    @Test
    fun printMultiKotSendsEachTicketToItsPrinterAndSkipsInvalidJobs() {
        val host = host()
        // The job with no address is skipped and left out of total, which is 2. Each ticket
        // reaches only its own printer.
        val jobs = JSONArray()
            .put(opts("address" to counter.address, "items" to items("Masala Tea")))
            .put(opts("items" to items("Lost")))
            .put(opts("address" to kitchen.address, "items" to items("Veg Biryani")))
        assertEquals(
            "{\"success\":true,\"total\":2,\"succeeded\":2,\"failed\":0}",
            ok(host.call("printMultiKOT", opts("jobs" to jobs))).toString()
        )
        assertTrue(text(counter).contains("Masala Tea") && !text(counter).contains("Veg Biryani"))
        assertTrue(text(kitchen).contains("Veg Biryani") && !text(kitchen).contains("Masala Tea"))
        assertFalse(text(counter).contains("Lost") || text(kitchen).contains("Lost"))

        // When every job is invalid, as with empty items here, the call is rejected as a whole.
        val invalid = JSONArray().put(opts("address" to counter.address, "items" to JSONArray()))
        assertEquals("No valid KOT jobs found", error(host.call("printMultiKOT", opts("jobs" to invalid))))
    }

    @Test
    fun printSimpleTestSendsTheTestPage() {
        val host = host()
        // paperWidth travels with the job and shows up on the test page.
        assertTrue(ok(host.call("printSimpleTest", opts("address" to kitchen.address, "paperWidth" to 48))).getBoolean("success"))
        assertTrue(text(kitchen).contains("TEST PRINT"))
        assertTrue(text(kitchen).contains("Paper width: 48"))
    }

    @Test
    fun printRawSendsTheDecodedBytesAsTheyAre() {
        val host = host()
        val bytes = byteArrayOf(0x1B, 0x40, 'H'.code.toByte(), 'i'.code.toByte(), 0x0A, 0x1D, 0x56, 0x01)
        val raw = opts("address" to counter.address, "data" to Base64.encodeToString(bytes, Base64.NO_WRAP))
        assertTrue(ok(host.call("printRaw", raw)).getBoolean("success"))
        // The received bytes must equal the decoded array exactly, with no reset or cut added.
        assertArrayEquals(bytes, counter.received())
        // A one-character payload fails to decode, and the error message starts with "printRaw
        // error:".
        assertTrue(error(host.call("printRaw", opts("address" to counter.address, "data" to "A"))).startsWith("printRaw error:"))
    }

    @Test
    fun printsGoOutBillsFirstThenKotsThenTestAndRaw() {
        val host = host()
        // The gate holds the test page in flight while the other three jobs queue behind it.
        val gate = CountDownLatch(1).also { counter.gate = it }
        val calls = listOf(
            host.send("printSimpleTest", opts("address" to counter.address)),
            host.send("printRaw", opts("address" to counter.address, "data" to Base64.encodeToString("RAW".toByteArray(), Base64.NO_WRAP))),
            host.send("printKOT", opts("address" to counter.address, "items" to items("Dal"))),
            host.send("printBill", opts("address" to counter.address, "shopName" to "CymeTo Cafe", "items" to items("Tea")))
        )
        // Four outstanding includes the job being sent.
        assertEquals(4, ok(host.call("getStatus")).getInt("queueOutstanding"))
        gate.countDown()
        calls.forEach { ok(host.awaitReply(it)) }
        val printed = text(counter)
        // The test page goes first because it was already sending. The rest follow by priority:
        // bill 0, KOT 1, raw 2, not in the order they were sent.
        val order = listOf("TEST PRINT", "CymeTo Cafe", "KITCHEN ORDER", "RAW").map { printed.indexOf(it) }
        assertEquals(order.sorted(), order)
        // Since order equals its sorted copy, its first element is the smallest. A value of at
        // least 0 therefore proves every text was found.
        assertTrue(order.first() >= 0)
    }

    @Test
    fun queueStatusEventsFollowTheQueue() {
        val host = host()
        // The listener call stays open through send, and each event arrives as one of its
        // messages.
        val listener = host.send("addListener", opts("eventName" to "queueStatus"))
        ok(host.call("printRaw", opts("address" to counter.address, "data" to "SGk=")))
        host.step()
        val events = host.messagesFor(listener).map { ok(it).toString() }
        // One job gives exactly two events. Enqueue moves it to current, giving 0 + 1 = 1
        // outstanding and busy. Finishing polls null, giving 0 and idle.
        assertEquals(listOf("{\"outstanding\":1,\"busy\":true}", "{\"outstanding\":0,\"busy\":false}"), events)
    }

    @Test
    fun destroyDropsTheWaitingJobs() {
        val host = host()
        val gate = CountDownLatch(1).also { counter.gate = it }
        // This first job is held by the gate, and the next two wait behind it.
        host.send("printRaw", opts("address" to counter.address, "data" to "QQ=="))
        val waiting = listOf("Qg==", "Qw==").map { host.send("printRaw", opts("address" to counter.address, "data" to it)) }
        assertEquals(3, ok(host.call("getStatus")).getInt("queueOutstanding"))
        // The activity is destroyed while the first job is still in flight, before the gate opens.
        host.controller.destroy()
        gate.countDown()
        host.stepUntil { counter.received().isNotEmpty() }
        // Extra steps give any later job a chance to arrive before the assertions.
        repeat(20) { host.step() }
        // Only the first job's payload reaches the printer, and the two waiting calls never get a
        // reply.
        assertEquals("A", text(counter))
        assertTrue(waiting.all { host.messagesFor(it).isEmpty() })
    }
}
