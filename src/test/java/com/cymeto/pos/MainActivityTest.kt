/*
 * Checks under Robolectric that starting the app host sets up a bridge with a "BluetoothPrinter"
 * plugin and asks for exactly the permissions that the SDK level and the permissions already held
 * call for. prompt reads the last permission request recorded by the activity's shadow, which is
 * null when nothing was asked.
 */
package com.cymeto.pos

import android.Manifest
import android.os.Build
import com.cymeto.pos.standin.AppHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun prompt(host: AppHost) = shadowOf(host.controller.get()).lastRequestedPermission

    @Test
    fun startBuildsTheBridgeWithThePluginAndAsksForBluetoothOnce() {
        val host = AppHost(permissionsGranted = false)
        assertNotNull(host.controller.get().bridge.getPlugin("BluetoothPrinter"))
        val asked = prompt(host)
        // The Bluetooth pair is requested with code 9921. The location pair asked below API 31
        // uses 9922.
        assertEquals(9921, asked.requestCode)
        assertArrayEquals(
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
            asked.requestedPermissions
        )
    }

    @Test
    fun startAsksNothingWhenBothBluetoothPermissionsAreHeld() {
        // Both permissions are granted before the host is built, so start finds them already held.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        assertNull(prompt(AppHost()))
    }

    @Test
    fun belowApi31StartAsksForLocationUnlessOneIsHeld() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is set to R (API 30) to reach the older path, and finally restores the real
        // level so later tests aren't affected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            val asked = prompt(AppHost(permissionsGranted = false))
            assertEquals(9922, asked.requestCode)
            assertArrayEquals(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                asked.requestedPermissions
            )
            // Coarse location alone is enough: a new host holding only that permission asks for
            // nothing.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
            assertNull(prompt(AppHost()))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
