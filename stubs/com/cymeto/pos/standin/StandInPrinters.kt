// Stand-in for the Bluetooth radio and the thermal printers, on Robolectric's Bluetooth shadows:
// each printer has its own RFCOMM socket that keeps every byte it received (the stock shadow hands
// all devices one static socket that dies at its first close), and a scan is answered with
// ACTION_FOUND for each nearby printer, then ACTION_DISCOVERY_FINISHED.
package com.cymeto.pos.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedOutputStream
import java.util.UUID
import java.util.concurrent.CountDownLatch
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket

class StandInPrinter(
    val name: String,
    val address: String,
    val paired: Boolean,
    /** A printer that refuses makes every connect to it fail. */
    val refuses: Boolean = false
) {
    private val bytes = ByteArrayOutputStream()
    /** While set, a write waits for it: a printer slow to take the bytes, so that jobs queue. */
    @Volatile var gate: CountDownLatch? = null

    fun received(): ByteArray = synchronized(bytes) { bytes.toByteArray() }

    /** What the app writes to one socket: kept by the printer, refused once the app closed it. */
    internal inner class Link : PipedOutputStream() {
        @Volatile private var closed = false
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray, off: Int, len: Int) {
            if (closed) throw IOException("Socket closed")
            gate?.await()
            synchronized(bytes) { bytes.write(b, off, len) }
        }
        override fun flush() {
            if (closed) throw IOException("Socket closed")
        }
        override fun close() {
            closed = true
        }
    }
}

object StandInPrinters {
    val printers = mutableListOf<StandInPrinter>()
    /** False for a scan that never reports its end, so the app's timeout ends it. */
    @Volatile var scanFinishes = true

    fun reset() {
        printers.clear()
        scanFinishes = true
    }

    /** Registers the printers with the adapter: names on their devices, the paired ones bonded. */
    fun install(adapter: BluetoothAdapter, vararg added: StandInPrinter) {
        printers += added
        for (p in added) {
            Shadow.extract<ShadowBluetoothDevice>(adapter.getRemoteDevice(p.address)).apply {
                setName(p.name)
                setBondState(if (p.paired) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
            }
        }
        Shadow.extract<ShadowBluetoothAdapter>(adapter)
            .setBondedDevices(printers.filter { it.paired }.map { adapter.getRemoteDevice(it.address) }.toSet())
    }

    fun find(address: String) = printers.firstOrNull { it.address.equals(address, ignoreCase = true) }
}

@Implements(BluetoothDevice::class)
class ShadowPrinterDevice : ShadowBluetoothDevice() {
    @RealObject private lateinit var device: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        // Unlike a device's real method, this one ignores the service UUID, and the socket's
        // output goes straight into the printer at this address rather than over a radio link.
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        val shadow = Shadow.extract<ShadowBluetoothSocket>(socket)
        val printer = StandInPrinters.find(device.address)
        if (printer == null || printer.refuses) {
            // The shadow's connect throws this only on a closed socket.
            shadow.setConnectException(IOException("read failed, socket might closed or timeout"))
            socket.close()
        } else {
            shadow.setOutputStream(printer.Link())
        }
        return socket
    }
}

@Implements(BluetoothAdapter::class)
class ShadowPrinterAdapter : ShadowBluetoothAdapter() {
    @RealObject private lateinit var adapter: BluetoothAdapter

    @Implementation
    override fun startDiscovery(): Boolean {
        if (!super.startDiscovery()) return false
        val app = RuntimeEnvironment.getApplication()
        // A device's discovery reports what it finds over several seconds and can report bonded
        // devices too. Here every unpaired printer is reported at once on the next main-looper
        // turn, and the end follows immediately unless scanFinishes is false.
        Handler(Looper.getMainLooper()).post {
            for (p in StandInPrinters.printers.filter { !it.paired }) {
                app.sendBroadcast(
                    Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(p.address))
                )
            }
            if (StandInPrinters.scanFinishes) {
                cancelDiscovery()
                app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
            }
        }
        return true
    }
}
