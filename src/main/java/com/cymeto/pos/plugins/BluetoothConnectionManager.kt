/*
 * Wraps one Android Bluetooth adapter to list paired devices, scan for nearby ones, and hold a
 * single RFCOMM socket that raw bytes are written to. Scanning is callback based: after
 * synchronous checks, all work runs on the main looper through a broadcast receiver and delayed
 * posts, and one atomic flag lets only one result callback through. Connection state lives in
 * volatile fields that connect() and disconnect() change under connectionMutex on an IO thread.
 * write() and writeChunked() only read the stream under their own mutex, and on an I/O error they
 * clear isConnected, so the next ensureConnection() or connect() rebuilds the socket.
 */
package com.cymeto.pos.plugins

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages Bluetooth Classic (SPP) connections.
 */
class BluetoothConnectionManager(private val context: Context) {

    /**
     * CONNECT_TIMEOUT_MS bounds the blocking socket connect in connect(); the two write constants
     * drive writeChunked() only.
     */
    companion object {
        private const val TAG = "BtManager"
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val CONNECT_TIMEOUT_MS = 8_000L
        /**
         * With 512-byte chunks and a 20 ms pause, a 1300-byte buffer goes out as 512, 512 and 276
         * bytes with two pauses, about 40 ms of added delay.
         */
        private const val WRITE_CHUNK_SIZE   = 512
        private const val WRITE_CHUNK_DELAY_MS = 20L
    }

    /**
     * The safe cast leaves this null when the service is missing or of another type, and then
     * adapter is null too, which every public method checks first.
     */
    private val btManager: BluetoothManager? =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    private val adapter: BluetoothAdapter? = btManager?.adapter

    @Volatile private var socket: BluetoothSocket?      = null
    @Volatile private var outputStream: OutputStream?   = null
    @Volatile var connectedDeviceAddress: String?       = null
        private set
    /**
     * Besides connect and cleanup, write failures also set this false without connectionMutex,
     * leaving socket non-null until the next connect() closes it.
     */
    @Volatile var isConnected: Boolean = false
        private set

    // Serialise connect/disconnect to prevent overlapping socket operations.
    private val connectionMutex = Mutex()
    // Separate lock for write() so printing never blocks on connect/disconnect.
    private val writeMutex      = Mutex()

    // ── Capability checks ────────────────────────────────────────────────────

    val isAvailable: Boolean get() = adapter != null

    fun isBluetoothEnabled(): Boolean = adapter?.isEnabled == true

    /**
     * Below API 31 there is no runtime connect permission to ask for, so this is true there.
     */
    fun hasBluetoothConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * From API 31 the scan permission decides; below that, either coarse or fine location is
     * enough.
     */
    fun hasBluetoothScanPermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
        else
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

    // ── Discover: paired ─────────────────────────────────────────────────────

    fun getPairedDevices(): JSONArray {
        val arr = JSONArray()
        // Without an adapter or the connect permission, an empty array is returned instead of an
        // error; a null bonded set also gives an empty array.
        if (adapter == null || !hasBluetoothConnectPermission()) return arr
        adapter.bondedDevices?.forEach { arr.put(deviceToJSON(it)) }
        return arr
    }

    // ── Discover: scan ───────────────────────────────────────────────────────

    fun discoverDevices(
        onComplete: (JSONArray) -> Unit,
        onError:    (String)    -> Unit,
        timeoutMs:  Long        = 15_000L
    ) {
        // These precondition failures call onError at once on the caller's thread and return.
        // Every later outcome is reported on the main thread.
        if (adapter == null) {
            onError("Bluetooth adapter not available")
            return
        }
        if (!isBluetoothEnabled()) {
            onError("Bluetooth is disabled. Turn it on in Settings.")
            return
        }
        if (!hasBluetoothScanPermission()) {
            onError("Bluetooth scan permission not granted.")
            return
        }

        // Only the receiver appends to this array, on the main thread, and the same instance is
        // passed to onComplete.
        val discovered = JSONArray()
        val mainHandler = Handler(Looper.getMainLooper())
        // Set by whichever of finish, timeout or failure comes first; each later path sees
        // compareAndSet fail and stays silent, so each call reports at most once.
        val completionSignal = AtomicBoolean(false)
        // A captured local written only from main-thread code, so the timeout knows whether it
        // still has to unregister the receiver.
        var receiverRegistered = false

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent == null) return
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        // API 33 added the typed extra getter; older releases use the untyped,
                        // deprecated form.
                        val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                        else
                            @Suppress("DEPRECATION") intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        device?.let {
                            // A failure to build one device's JSON is logged and skipped, so it
                            // does not abort the scan.
                            try { discovered.put(deviceToJSON(it)) }
                            catch (e: Exception) { Log.w(TAG, "Device JSON error", e) }
                        }
                    }
                    // The end of the scan unregisters the receiver before reporting, and completes
                    // with whatever was collected, even an empty list.
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        safeUnregister(ctx, this)
                        receiverRegistered = false
                        if (completionSignal.compareAndSet(false, true)) {
                            onComplete(discovered)
                        }
                    }
                }
            }
        }

        // Any scan already running is cancelled first; the receiver is registered and a new scan
        // started only 800 ms later.
        mainHandler.post {
            if (adapter.isDiscovering) {
                try {
                    adapter.cancelDiscovery()
                } catch (_: Exception) {
                }
            }

            mainHandler.postDelayed({
                try {
                    val filter = IntentFilter().apply {
                        addAction(BluetoothDevice.ACTION_FOUND)
                        addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                    }
                    // On API 33 and above the receiver is registered through ContextCompat with an
                    // explicit exported flag; older releases use the plain call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ContextCompat.registerReceiver(
                            context,
                            receiver,
                            filter,
                            ContextCompat.RECEIVER_EXPORTED
                        )
                    } else {
                        context.registerReceiver(receiver, filter)
                    }
                    receiverRegistered = true

                    // If startDiscovery() refuses, the receiver is dropped, and after 500 ms any
                    // running scan is cancelled; after another 800 ms the receiver is registered
                    // again and one more start is tried. A second refusal or an exception ends the
                    // call with onError.
                    fun startDiscoveryWithRetry() {
                        val started = adapter.startDiscovery()
                        if (!started) {
                            safeUnregister(context, receiver)
                            receiverRegistered = false
                            mainHandler.postDelayed({
                                try {
                                    if (adapter.isDiscovering) adapter.cancelDiscovery()
                                } catch (_: Exception) {
                                }
                                mainHandler.postDelayed({
                                    try {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                            ContextCompat.registerReceiver(
                                                context,
                                                receiver,
                                                filter,
                                                ContextCompat.RECEIVER_EXPORTED
                                            )
                                        } else {
                                            context.registerReceiver(receiver, filter)
                                        }
                                        receiverRegistered = true
                                        if (!adapter.startDiscovery()) {
                                            safeUnregister(context, receiver)
                                            receiverRegistered = false
                                            if (completionSignal.compareAndSet(false, true)) {
                                                onError("Bluetooth discovery could not start. Turn Bluetooth off and on, wait a moment, then try again.")
                                            }
                                        }
                                    } catch (e: Exception) {
                                        Log.e(TAG, "Discovery retry failed", e)
                                        if (completionSignal.compareAndSet(false, true)) {
                                            onError(e.message ?: "Bluetooth discovery failed.")
                                        }
                                    }
                                }, 800L)
                            }, 500L)
                        }
                    }

                    startDiscoveryWithRetry()

                    // The timeout is posted right after the first start attempt, so with the
                    // default 15_000 ms the latest report comes about 15.8 s after the outer post
                    // runs, retry or not.
                    mainHandler.postDelayed({
                        if (completionSignal.compareAndSet(false, true)) {
                            Log.w(TAG, "Discovery timed out after ${timeoutMs}ms")
                            try {
                                adapter.cancelDiscovery()
                            } catch (_: Exception) {
                            }
                            // The timeout path cancels the scan and unregisters only if the
                            // receiver is still registered, then reports the devices found so far
                            // as success.
                            if (receiverRegistered) {
                                safeUnregister(context, receiver)
                                receiverRegistered = false
                            }
                            onComplete(discovered)
                        }
                    }, timeoutMs)
                } catch (e: Exception) {
                    Log.e(TAG, "Discovery start failed", e)
                    if (completionSignal.compareAndSet(false, true)) {
                        onError(e.message ?: "Bluetooth discovery failed.")
                    }
                }
            }, 800L)
        }
    }

    // ── Connect ───────────────────────────────────────────────────────────────

    /**
     * Connect to [address]. Safe to call when already connected to the same device
     * (returns success immediately). Disconnects first if switching printer.
     */
    suspend fun connect(address: String): Result<Unit> = connectionMutex.withLock {
        // Holding connectionMutex across the whole body keeps one connect or disconnect at a time;
        // the blocking work is moved to the IO dispatcher.
        withContext(Dispatchers.IO) {
            try {
                // Switching printers, or a link that a failed write marked down — disconnect
                // existing socket first.
                if (socket != null && (!isConnected || connectedDeviceAddress != address)) {
                    // Switching addresses or reopening a dead link closes the current socket
                    // first, so at most one socket is held.
                    disconnectInternal()
                }
                // Already good — return immediately, no toggle.
                if (isConnected && connectedDeviceAddress == address) {
                    // A live link to the same address returns without reconnecting; only a failed
                    // probe falls through to a fresh connect.
                    if (probeSocketAlive()) return@withContext Result.success(Unit)
                    // Socket exists but is stale — drop it and reconnect.
                    Log.w(TAG, "Socket stale for $address — reconnecting")
                    disconnectInternal()
                }

                // A failure here, or a missing adapter, returns a failure without touching state,
                // since the old socket was already closed above.
                val device = adapter?.getRemoteDevice(address)
                    ?: return@withContext Result.failure(Exception("Device not found: $address"))

                // Stop any running discovery before opening RFCOMM.
                try {
                    adapter?.cancelDiscovery()
                } catch (_: Exception) {
                }

                // A new socket is made on every attempt; a previous socket is never reused.
                val sock = device.createRfcommSocketToServiceRecord(SPP_UUID)
                // The blocking connect runs in a child job so the timeout can abandon it. The job
                // returns its failure as a value, so a refused connect does not cancel this scope;
                // it closes the fresh socket and reaches the outer catch.
                val connectJob = async { runCatching { sock.connect() } }
                try {
                    // await() sits inside withTimeout, so after 8_000 ms the wait is abandoned
                    // even though sock.connect() may still be blocking on an IO thread.
                    withTimeout(CONNECT_TIMEOUT_MS) { connectJob.await() }
                        .onFailure { try { sock.close() } catch (_: Exception) {} }.getOrThrow()
                } catch (_: TimeoutCancellationException) {
                    // Cancelling the job does not interrupt the blocking call, since cancellation
                    // is cooperative; closing the socket is what ends it.
                    connectJob.cancel()
                    try { sock.close() } catch (_: Exception) {}
                    return@withContext Result.failure(Exception("Connection timed out after ${CONNECT_TIMEOUT_MS}ms"))
                }

                // State is published only after a successful connect, with isConnected set last,
                // so a writer that sees it true also finds the stream set.
                socket       = sock
                outputStream = sock.outputStream
                connectedDeviceAddress = address
                isConnected  = true
                Log.i(TAG, "Connected to $address")
                Result.success(Unit)
            } catch (e: Exception) {
                Log.e(TAG, "Connect failed: ${e.message}", e)
                // Any exception, including getOrThrow() on a refused connect, leaves all four
                // fields cleared so no half-open state remains.
                cleanupConnection()
                Result.failure(e)
            }
        }
    }

    // ── Disconnect ────────────────────────────────────────────────────────────

    suspend fun disconnect(): Result<Unit> = connectionMutex.withLock {
        // Takes the same lock as connect(), so a disconnect waits for an attempt in progress and
        // then closes whatever it opened.
        withContext(Dispatchers.IO) {
            disconnectInternal()
            Result.success(Unit)
        }
    }

    /** Called while holding [connectionMutex]. */
    private fun disconnectInternal() {
        // The stream is closed before the socket; close errors are ignored so that the fields are
        // always cleared.
        try { outputStream?.close() } catch (_: Exception) {}
        try { socket?.close()       } catch (_: Exception) {}
        cleanupConnection()
        Log.i(TAG, "Disconnected")
    }

    /**
     * Only resets fields and closes nothing, so the caller must close the socket first or hold
     * none.
     */
    private fun cleanupConnection() {
        outputStream = null
        socket       = null
        isConnected  = false
        connectedDeviceAddress = null
    }

    /** Zero-byte write confirms the socket is still usable. */
    private fun probeSocketAlive(): Boolean {
        val os = outputStream ?: return false
        return try {
            // A zero-length write plus flush sends no payload, yet it throws IOException if the
            // stream is already closed.
            os.write(ByteArray(0))
            os.flush()
            true
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Ensures an active socket to [address] without toggling off an already-live link.
     */
    suspend fun ensureConnection(address: String): Result<Unit> {
        // This fast path runs without connectionMutex; any doubt falls through to connect(), which
        // checks again under the lock.
        if (isConnected && connectedDeviceAddress == address && socket?.isConnected == true) {
            if (probeSocketAlive()) {
                return Result.success(Unit)
            }
            Log.w(TAG, "ensureConnection: socket stale, reconnecting")
        }
        return connect(address)
    }

    // ── Write ─────────────────────────────────────────────────────────────────

    /**
     * Writes raw bytes. Uses a dedicated [writeMutex] so printing never blocks
     * waiting for connect/disconnect to finish.
     */
    suspend fun write(data: ByteArray): Result<Unit> = writeMutex.withLock {
        withContext(Dispatchers.IO) {
            // The stream is read once into a local so that a concurrent disconnect cannot swap it
            // mid-write; a null stream or cleared flag fails at once without writing.
            val os = outputStream
            if (os == null || !isConnected) {
                return@withContext Result.failure(Exception("Not connected"))
            }
            try {
                // The whole buffer goes out in one call; an empty array is written and flushed and
                // still counts as success.
                os.write(data)
                os.flush()
                Result.success(Unit)
            } catch (e: IOException) {
                Log.e(TAG, "Write failed", e)
                // Only marks the link down, so the next ensureConnection() goes through connect(),
                // which closes the old socket.
                isConnected = false
                Result.failure(e)
            }
        }
    }

    /**
     * Writes [data] in chunks of [WRITE_CHUNK_SIZE] bytes with a short delay between them.
     */
    suspend fun writeChunked(data: ByteArray): Result<Unit> = writeMutex.withLock {
        // Shares writeMutex with write(), so chunked and plain writes never interleave their bytes
        // on the socket.
        withContext(Dispatchers.IO) {
            val os = outputStream
            if (os == null || !isConnected) {
                return@withContext Result.failure(Exception("Not connected"))
            }
            try {
                var offset = 0
                while (offset < data.size) {
                    // minOf keeps the last chunk inside the array; with 1300 bytes the ends are
                    // 512, 1024 and 1300.
                    val end = minOf(offset + WRITE_CHUNK_SIZE, data.size)
                    os.write(data, offset, end - offset)
                    os.flush()
                    offset = end
                    // No pause comes after the last chunk, and an empty array skips the loop and
                    // succeeds without writing.
                    if (offset < data.size) {
                        delay(WRITE_CHUNK_DELAY_MS)
                    }
                }
                // Cancellation during delay() is not an IOException, so it escapes this catch and
                // leaves isConnected unchanged.
                Result.success(Unit)
            } catch (e: IOException) {
                Log.e(TAG, "Chunked write failed at offset", e)
                isConnected = false
                Result.failure(e)
            }
        }
    }

    // ── Status ────────────────────────────────────────────────────────────────

    fun getStatus(): JSONObject = JSONObject().apply {
        put("connected",       isConnected)
        // When no device is held, deviceAddress is the empty string rather than null.
        put("deviceAddress",   connectedDeviceAddress ?: "")
        put("adapterEnabled",  isBluetoothEnabled())
        put("available",       isAvailable)
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun deviceToJSON(device: BluetoothDevice): JSONObject = JSONObject().apply {
        // The address fills both address and id; a device whose name is unavailable reports
        // "Unknown".
        put("name",    device.name ?: "Unknown")
        put("address", device.address)
        put("id",      device.address)
        // The class key appears only when the device reports a Bluetooth class.
        device.bluetoothClass?.let { put("class", it.deviceClass) }
    }

    /**
     * Unregistering a receiver that is not registered raises IllegalArgumentException, which is
     * swallowed, so finish, retry and timeout can each unregister without checking; a null context
     * does nothing.
     */
    private fun safeUnregister(context: Context?, receiver: BroadcastReceiver) {
        if (context != null) {
            try {
                context.unregisterReceiver(receiver)
            } catch (_: IllegalArgumentException) {
            }
        }
    }
}
