package com.cymeto.pos.plugins

import android.content.Context
import android.util.Log

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Connection Pool for Bluetooth devices.
 * Allows keeping multiple printers connected simultaneously.
 * Each device address has its own [BluetoothConnectionManager].
 *
 * Thread-safe for concurrent access.
 */
class ConnectionPool(private val context: Context) {

    companion object {
        private const val TAG = "BtConnPool"
        private const val MAX_CONNECTIONS = 4
    }

    // address -> BluetoothConnectionManager
    private val pool = ConcurrentHashMap<String, BluetoothConnectionManager>()
    // Pooled addresses in the order they joined, oldest first
    private val joined = ConcurrentLinkedQueue<String>()
    private val accessMutex = Mutex()

    /**
     * Get or create a connection manager for the given address.
     */
    suspend fun getManager(address: String): BluetoothConnectionManager {
        // Uppercasing and trimming lets differently written forms of one address share a manager;
        // disconnect and isConnected use the same key form.
        val normalized = address.uppercase().trim()
        // Lookup, eviction and insert run under one lock, so concurrent callers for a new address
        // get a single manager and the size cap holds.
        accessMutex.withLock {
            pool[normalized]?.let { return it }

            // Check pool size
            if (pool.size >= MAX_CONNECTIONS) {
                // Evict the first pooled connection
                val oldest = joined.poll()
                // A new distinct address arriving with 4 entries pooled removes the one that
                // joined first.
                if (oldest != null) {
                    Log.w(TAG, "Pool full — evicting $oldest")
                    val evicted = pool.remove(oldest)
                    if (evicted != null) {
                        // The entry is already out of the pool, so a failed disconnect is
                        // swallowed and the new manager is still created.
                        try {
                            evicted.disconnect()
                        } catch (e: Exception) {
                            // Eviction failures are ignored
                        }
                    }
                }
            }

            val manager = BluetoothConnectionManager(context)
            pool[normalized] = manager
            joined.add(normalized)
            Log.d(TAG, "Created connection for $normalized (pool size: ${pool.size})")
            return manager
        }
    }

    /**
     * Connect to a specific device in the pool.
     */
    suspend fun ensureConnection(address: String): Result<Unit> {
        // getManager may evict another pooled device to make room for this address.
        val manager = getManager(address)
        return manager.ensureConnection(address)
    }

    /**
     * Write chunked data to a specific device.
     */
    suspend fun writeChunked(address: String, data: ByteArray): Result<Unit> {
        val manager = getManager(address)
        return manager.writeChunked(data)
    }

    /**
     * Disconnect a specific device.
     */
    suspend fun disconnect(address: String) {
        val normalized = address.uppercase().trim()
        pool[normalized]?.disconnect()
    }

    /**
     * Disconnect all devices and clear the pool.
     */
    suspend fun disconnectAll() {
        // Each disconnect is caught on its own so one failure does not skip the rest; the pool is
        // cleared afterwards either way.
        for ((addr, mgr) in pool) {
            try {
                mgr.disconnect()
                Log.d(TAG, "Disconnected $addr")
            } catch (e: Exception) {
                Log.w(TAG, "Disconnect $addr failed", e)
            }
        }
        pool.clear()
        joined.clear()
    }

    /**
     * Get status of all pooled devices.
     */
    fun getPoolStatus(): List<Map<String, Any?>> {
        // deviceAddress is an empty string when the manager reports no connected device.
        return pool.map { (addr, mgr) ->
            mapOf(
                "address" to addr,
                "connected" to mgr.isConnected,
                "deviceAddress" to (mgr.connectedDeviceAddress ?: "")
            )
        }
    }

    /**
     * Check if a specific device is connected.
     */
    fun isConnected(address: String): Boolean {
        val normalized = address.uppercase().trim()
        // An address that is not pooled reports false without creating a manager.
        return pool[normalized]?.isConnected == true
    }

    /**
     * Get number of pooled connections.
     */
    fun getSize(): Int = pool.size
}
