/*
 * Registers the Bluetooth printer plugin with the Capacitor bridge, then requests at startup the
 * runtime permissions that printer discovery needs on the running Android version. API 31 and
 * later asks for Bluetooth connect and scan, and earlier versions ask for fine and coarse
 * location.
 */
package com.cymeto.pos

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.getcapacitor.BridgeActivity
import com.cymeto.pos.plugins.BluetoothPrinterPlugin

/**
 * Android 12+ (API 31): requests Bluetooth scan + connect permissions.
 * Older versions: requests coarse/fine location for discovery.
 */
class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The plugin is registered before super.onCreate so the bridge built there includes it.
        registerPlugin(BluetoothPrinterPlugin::class.java)
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestApi31BluetoothPermissions()
        } else {
            requestLegacyLocationForDiscovery()
        }
    }

    private fun requestApi31BluetoothPermissions() {
        val perms =
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
        val needAny =
            perms.any {
                ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
            }
        // Both permissions are requested together when either is missing, so a device with connect
        // granted but scan denied still prompts for both.
        if (needAny) {
            ActivityCompat.requestPermissions(this, perms, REQ_BT_S)
        }
    }

    private fun requestLegacyLocationForDiscovery() {
        val hasFine =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        val hasCoarse =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        // Either location permission is enough, so the prompt appears only when neither is
        // granted.
        if (!hasFine && !hasCoarse) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                REQ_LOC_LEGACY
            )
        }
    }

    companion object {
        /**
         * Distinct request codes let a permission-result callback tell the two requests apart.
         */
        private const val REQ_BT_S = 9921
        private const val REQ_LOC_LEGACY = 9922
    }
}
