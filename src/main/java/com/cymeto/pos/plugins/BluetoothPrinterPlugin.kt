/*
 * Bridges JavaScript calls from a Capacitor app to Bluetooth printers. load() builds a
 * BluetoothConnectionManager for adapter checks and discovery, a ConnectionPool keyed by printer
 * address, and a PrintQueue that sends byte jobs through that pool; because all three are
 * lateinit, load() must run before any plugin method. The print methods turn call arguments into
 * printer bytes with EscPosEngine and enqueue them with a priority. They resolve or reject the
 * call later, from the queue's completion callback, not when the method returns. Queue changes
 * reach JavaScript as queueStatus events, and handleOnDestroy cancels coroutines and drops pending
 * jobs.
 */
package com.cymeto.pos.plugins

import android.content.Intent
import android.provider.Settings
import android.util.Base64
import android.util.Log

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray

@CapacitorPlugin(name = "BluetoothPrinter")
class BluetoothPrinterPlugin : Plugin() {

    companion object {
        private const val TAG = "BtPrinterPlugin"
    }

    /**
     * Assigned only in load(); reading this or connectionPool before then throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var btManager: BluetoothConnectionManager
    internal lateinit var connectionPool: ConnectionPool
    private lateinit var printQueue: PrintQueue
    /**
     * Main-thread scope for connect, disconnect and discovery work; SupervisorJob keeps one
     * failing coroutine from cancelling the others, and handleOnDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun load() {
        btManager = BluetoothConnectionManager(context)
        connectionPool = ConnectionPool(context)
        printQueue = PrintQueue(connectionPool)

        // Forwards each queue change (outstanding job count and busy flag) as a queueStatus event;
        // exceptions are logged here so a failing event never propagates back into the queue.
        printQueue.setStatusNotifier { outstanding, busy ->
            try {
                val ev = JSObject()
                ev.put("outstanding", outstanding)
                ev.put("busy", busy)
                notifyListeners("queueStatus", ev)
            } catch (e: Exception) {
                Log.w(TAG, "queueStatus event error", e)
            }
        }

        Log.i(TAG, "BluetoothPrinterPlugin loaded (multi-printer, production)")
    }

    // ─── Discovery ────────────────────────────────────────────────────────────

    @PluginMethod
    fun getPairedDevices(call: PluginCall) {
        try {
            // Checks permission before touching paired devices, so a missing grant rejects with
            // guidance instead of failing inside the manager.
            if (!btManager.hasBluetoothConnectPermission()) {
                call.reject(
                    "Bluetooth permission denied. Allow Bluetooth / Nearby devices for CymeTo in system Settings, then try again."
                )
                return
            }
            val devices: JSONArray = btManager.getPairedDevices()
            val ret = JSObject()
            // The JSONArray is re-parsed from its JSON text to get the JSArray type that Capacitor
            // returns.
            ret.put("devices", JSArray(devices.toString()))
            call.resolve(ret)
        } catch (e: Exception) {
            call.reject("Failed to list paired devices: ${e.message}", e)
        }
    }

    @PluginMethod
    fun discoverDevices(call: PluginCall) {
        if (!btManager.isAvailable) {
            call.reject("Bluetooth adapter not available")
            return
        }

        scope.launch {
            // Closes every pooled connection and waits 400 ms before discovery starts, so after a
            // scan each printer has to be connected again through the pool.
            connectionPool.disconnectAll()
            delay(400)

            withContext(Dispatchers.Main) {
                // Exactly one of the two callbacks settles the call; a null error message is
                // replaced so the rejection always carries text.
                btManager.discoverDevices(
                    onComplete = { devices ->
                        val ret = JSObject()
                        ret.put("devices", JSArray(devices.toString()))
                        call.resolve(ret)
                    },
                    onError = { err ->
                        call.reject(err ?: "Unknown discovery error")
                    }
                )
            }
        }
    }

    @PluginMethod
    fun isBluetoothEnabled(call: PluginCall) {
        val ret = JSObject()
        ret.put("enabled", btManager.isBluetoothEnabled())
        ret.put("available", btManager.isAvailable)
        call.resolve(ret)
    }

    @PluginMethod
    fun openBluetoothSettings(call: PluginCall) {
        try {
            val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            val ret = JSObject()
            ret.put("opened", true)
            call.resolve(ret)
        } catch (e: Exception) {
            Log.e(TAG, "openBluetoothSettings failed", e)
            call.reject("Could not open Bluetooth settings: ${e.message}", e)
        }
    }

    // ─── Connection ───────────────────────────────────────────────────────────

    @PluginMethod
    fun connect(call: PluginCall) {
        val address = call.getString("address")
        if (address.isNullOrBlank()) { call.reject("address is required"); return }

        scope.launch {
            try {
                // ensureConnection reports failure through a Result rather than by throwing; the
                // catch below handles anything it does throw.
                val result = connectionPool.ensureConnection(address)
                if (result.isSuccess) {
                    val ret = JSObject()
                    ret.put("connected", true)
                    ret.put("address", address)
                    ret.put("poolSize", connectionPool.getSize())
                    call.resolve(ret)
                } else {
                    // The cast yields null when the failure is a Throwable that is not an
                    // Exception, and the message then falls back to "Unknown error".
                    val e = result.exceptionOrNull() as? Exception
                    call.reject("Connection failed: ${e?.message ?: "Unknown error"}", e)
                }
            } catch (e: Exception) {
                call.reject("Connection failed: ${e.message}", e)
            }
        }
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        val address = call.getString("address")
        scope.launch {
            // A missing or blank address disconnects every pooled printer; either way the reply is
            // connected=false.
            if (address.isNullOrBlank()) {
                connectionPool.disconnectAll()
            } else {
                connectionPool.disconnect(address)
            }
            val ret = JSObject()
            ret.put("connected", false)
            call.resolve(ret)
        }
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        val requestedAddress = call.getString("address")
        val ret = JSObject()

        // Without an address there is no single printer to check, so connected is reported false
        // with an empty deviceAddress, while the adapter, queue and pool fields are always filled.
        if (!requestedAddress.isNullOrBlank()) {
            ret.put("connected", connectionPool.isConnected(requestedAddress))
            ret.put("deviceAddress", requestedAddress)
        } else {
            ret.put("connected", false)
            ret.put("deviceAddress", "")
        }

        ret.put("adapterEnabled", btManager.isBluetoothEnabled())
        ret.put("available", btManager.isAvailable)
        ret.put("queueOutstanding", printQueue.getOutstanding())
        ret.put("queueBusy", printQueue.isBusy())
        ret.put("poolSize", connectionPool.getSize())

        call.resolve(ret)
    }

    @PluginMethod
    fun getPoolStatus(call: PluginCall) {
        val poolStatus = connectionPool.getPoolStatus()
        val arr = JSArray()
        for (status in poolStatus) {
            val entry = JSObject()
            // Each pool entry is a map read by key; absent keys put null into the reply.
            entry.put("address", status["address"])
            entry.put("connected", status["connected"])
            arr.put(entry)
        }

        val ret = JSObject()
        ret.put("connections", arr)
        ret.put("poolSize", connectionPool.getSize())
        ret.put("queueOutstanding", printQueue.getOutstanding())
        ret.put("queueBusy", printQueue.isBusy())

        call.resolve(ret)
    }

    // ─── Printing ─────────────────────────────────────────────────────────────

    @PluginMethod
    fun printBill(call: PluginCall) {
        val address = call.getString("address")
        if (address.isNullOrBlank()) { call.reject("address is required"); return }

        try {
            // The Elvis fallback covers a null from getInt, so the width is 32 whenever the
            // argument is missing.
            val paperWidth = call.getInt("paperWidth", 32) ?: 32
            // Prefers shopName, then restaurantName, then a fixed default.
            val shopName = call.getString("shopName") ?: call.getString("restaurantName") ?: "CymeTo POS"
            val itemsArr = call.getArray("items") ?: JSArray()
            val items = parseItems(itemsArr)

            // parseItems yields one item per array element, so this rejects only a missing or
            // empty items array.
            if (items.isEmpty()) {
                call.reject("items array is required and must not be empty"); return
            }

            val totalAmount = call.getDouble("totalAmount", 0.0) ?: 0.0
            val gstObj = call.getObject("gstBreakdown")
            val gstBreakdown = parseGstBreakdown(gstObj)

            val engine = EscPosEngine(paperWidth)
            // The bill's address line is read from address_line because address already holds the
            // printer's address.
            val bytes = engine.buildBill(
                restaurantName = shopName,
                items = items,
                totalAmount = totalAmount,
                orderNumber = call.getString("orderNumber"),
                dateTime = call.getString("dateTime"),
                orderType = call.getString("orderType"),
                tableName = call.getString("tableName"),
                gstNumber = call.getString("gstNumber"),
                address = call.getString("address_line"),
                phone = call.getString("phone"),
                logoUrl = call.getString("logoUrl"),
                gstBreakdown = gstBreakdown
            )

            Log.d(TAG, "printBill: ${items.size} items, total=$totalAmount, printer=$address")
            // Bills go in at priority 0; the call stays pending until the queue reports this job's
            // Result.
            printQueue.enqueue(bytes, address, priority = 0) { result ->
                if (result.isSuccess) {
                    Log.d(TAG, "printBill: SUCCESS")
                    val ret = JSObject()
                    ret.put("success", true)
                    call.resolve(ret)
                } else {
                    val err = result.exceptionOrNull()
                    Log.e(TAG, "printBill: FAILED — ${err?.message}")
                    call.reject("Print failed: ${err?.message ?: "Unknown error"}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "printBill error", e)
            call.reject("printBill error: ${e.message}", e)
        }
    }

    @PluginMethod
    fun printKOT(call: PluginCall) {
        val address = call.getString("address")
        if (address.isNullOrBlank()) { call.reject("address is required"); return }

        try {
            val paperWidth = call.getInt("paperWidth", 32) ?: 32
            val itemsArr = call.getArray("items") ?: JSArray()
            val items = parseItems(itemsArr)

            if (items.isEmpty()) {
                call.reject("items array is required and must not be empty"); return
            }

            val engine = EscPosEngine(paperWidth)
            val data = engine.buildKOT(
                items = items,
                orderNumber = call.getString("orderNumber"),
                tableName = call.getString("tableName"),
                tokenNumber = call.getString("tokenNumber")
            )

            Log.d(TAG, "printKOT: ${items.size} items, printer=$address")
            // KOT jobs use priority 1, the same value that printMultiKOT passes.
            printQueue.enqueue(data, address, priority = 1) { result ->
                if (result.isSuccess) {
                    Log.d(TAG, "printKOT: SUCCESS on $address")
                    val ret = JSObject()
                    ret.put("success", true)
                    call.resolve(ret)
                } else {
                    val err = result.exceptionOrNull()
                    Log.e(TAG, "printKOT: FAILED on $address — ${err?.message}")
                    call.reject("KOT print failed: ${err?.message ?: "Unknown error"}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "printKOT error", e)
            call.reject("printKOT error: ${e.message}", e)
        }
    }

    /**
     * Multi-printer KOT: enqueues a list of KOT jobs, each for its own printer,
     * and resolves once every job has reported back.
     * Jobs array: [{ address, paperWidth, items, orderNumber, tableName, tokenNumber }, ...]
     */
    @PluginMethod
    fun printMultiKOT(call: PluginCall) {
        val jobsArr = call.getArray("jobs")
        if (jobsArr == null || jobsArr.length() == 0) {
            call.reject("jobs array is required and must not be empty")
            return
        }

        try {
            // Counts the jobs actually handed to the queue, so the method can reject when there
            // are none.
            var enqueued = 0
            // Counts the jobs that the loop below enqueues, so the reply comes once each of them
            // has reported back.
            val totalJobs = (0 until jobsArr.length()).count { i ->
                val job = jobsArr.getJSONObject(i)
                // This must match the skips in the loop below. Example: three jobs where one has a
                // blank address give totalJobs = 2, and the reply waits for two callbacks.
                job.optString("address", "").isNotBlank() && (job.optJSONArray("items")?.length() ?: 0) > 0
            }
            // Shared by the callbacks of all jobs in this call, so every access is synchronized on
            // the list itself.
            val results = mutableListOf<Pair<String, Boolean>>()

            for (i in 0 until jobsArr.length()) {
                val jobObj = jobsArr.getJSONObject(i)
                val address = jobObj.optString("address", "")
                if (address.isBlank()) continue

                val paperWidth = jobObj.optInt("paperWidth", 32)
                // Re-wraps the job's items as a JSArray through JSON text for parseItems; a
                // missing items key becomes an empty array, and the job is then skipped.
                val itemsArr = JSArray(jobObj.optJSONArray("items")?.toString() ?: "[]")
                val items = parseItems(itemsArr)
                if (items.isEmpty()) continue

                val engine = EscPosEngine(paperWidth)
                // A key missing from the job object yields null here rather than an empty string.
                val data = engine.buildKOT(
                    items = items,
                    orderNumber = jobObj.optString("orderNumber", null),
                    tableName = jobObj.optString("tableName", null),
                    tokenNumber = jobObj.optString("tokenNumber", null)
                )

                Log.d(TAG, "printMultiKOT: job $i → $address (${items.size} items)")
                printQueue.enqueue(data, address, priority = 1) { result ->
                    synchronized(results) {
                        results.add(Pair(address, result.isSuccess))
                        // The reply is sent only when the last expected result arrives. Example:
                        // with totalJobs = 2 and one failure, success is false, succeeded is 1 and
                        // failed is 1.
                        if (results.size == totalJobs) {
                            val succeeded = results.all { it.second }
                            val ret = JSObject()
                            ret.put("success", succeeded)
                            ret.put("total", totalJobs)
                            ret.put("succeeded", results.count { it.second })
                            ret.put("failed", results.count { !it.second })
                            call.resolve(ret)
                        }
                    }
                }
                enqueued++
            }

            // With nothing enqueued, totalJobs is also 0 and no callback would ever settle the
            // call, so it is rejected here.
            if (enqueued == 0) {
                call.reject("No valid KOT jobs found")
            }
        } catch (e: Exception) {
            Log.e(TAG, "printMultiKOT error", e)
            call.reject("printMultiKOT error: ${e.message}", e)
        }
    }

    @PluginMethod
    fun printSimpleTest(call: PluginCall) {
        val address = call.getString("address")
        if (address.isNullOrBlank()) { call.reject("address is required"); return }

        try {
            val paperWidth = call.getInt("paperWidth", 32) ?: 32
            val engine = EscPosEngine(paperWidth)
            val data = engine.buildSimpleTest()

            // Test prints are queued at priority 2, the same as raw prints.
            printQueue.enqueue(data, address, priority = 2) { result ->
                if (result.isSuccess) {
                    val ret = JSObject()
                    ret.put("success", true)
                    call.resolve(ret)
                } else {
                    val err = result.exceptionOrNull()
                    call.reject("Test print failed: ${err?.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "printSimpleTest error", e)
            call.reject("printSimpleTest error: ${e.message}", e)
        }
    }

    @PluginMethod
    fun printRaw(call: PluginCall) {
        val address = call.getString("address")
        if (address.isNullOrBlank()) { call.reject("address is required"); return }

        val dataB64 = call.getString("data")
        if (dataB64.isNullOrBlank()) { call.reject("data (base64) is required"); return }

        try {
            // Malformed base64 throws IllegalArgumentException, which the catch turns into a
            // rejection.
            val bytes = Base64.decode(dataB64, Base64.DEFAULT)
            printQueue.enqueue(bytes, address, priority = 2) { result ->
                if (result.isSuccess) {
                    val ret = JSObject()
                    ret.put("success", true)
                    call.resolve(ret)
                } else {
                    val err = result.exceptionOrNull()
                    call.reject("Raw print failed: ${err?.message}")
                }
            }
        } catch (e: Exception) {
            call.reject("printRaw error: ${e.message}", e)
        }
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private fun parseGstBreakdown(obj: JSObject?): GstBreakdown? {
        if (obj == null) return null
        return try {
            // Missing amounts default to 0.0 and the percentage to 5.0; any exception from
            // construction makes the whole breakdown null.
            GstBreakdown(
                taxable = obj.optDouble("taxable", 0.0),
                cgst = obj.optDouble("cgst", 0.0),
                sgst = obj.optDouble("sgst", 0.0),
                igst = obj.optDouble("igst", 0.0),
                totalGst = obj.optDouble("totalGst", 0.0),
                gstPercent = obj.optDouble("gstPercent", 5.0)
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Builds one BillItem per array element. The quantity comes from "quantity", then "qty", then
     * 1; for example, {"qty":3} gives 3, and a missing name becomes "Item".
     */
    private fun parseItems(arr: JSArray): List<EscPosEngine.BillItem> {
        val items = mutableListOf<EscPosEngine.BillItem>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            items.add(
                EscPosEngine.BillItem(
                    name = obj.optString("name", "Item"),
                    qty = obj.optInt("quantity", obj.optInt("qty", 1)),
                    price = obj.optDouble("price", 0.0),
                    notes = obj.optString("notes", "")
                )
            )
        }
        return items
    }

    /**
     * Cancels the scope and clears pending jobs before the base class teardown, so no new work
     * starts once the plugin is gone.
     */
    override fun handleOnDestroy() {
        scope.cancel()
        printQueue.clearPending()
        Log.i(TAG, "BluetoothPrinterPlugin destroyed")
        super.handleOnDestroy()
    }
}
