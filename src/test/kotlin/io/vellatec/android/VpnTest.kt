/*
 * Drives the VPN toggle end to end. MainActivity starts VPNService, the test runs that start by
 * hand, and a callback the test registers records every state report. bindService makes VPN
 * preparation succeed and gives the app's bind the real service's binder, so VPNServiceConnection
 * and the test talk to one instance. Each report is stored as the state number and profile name,
 * such as 2 Amsterdam 1 for CONNECTED.
 */
package io.vellatec.android

import android.content.ComponentName
import android.content.Intent
import android.widget.ImageButton
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import io.peltatia.android.App
import io.peltatia.android.aidl.IShadowsocksService
import io.peltatia.android.aidl.IShadowsocksServiceCallback
import io.peltatia.android.bg.BaseService
import io.peltatia.android.bg.VPNService
import io.peltatia.android.model.Setting
import io.peltatia.android.utils.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

class VpnTest : JobTest() {
    private lateinit var service: ServiceController<VPNService>
    private val reports = mutableListOf<String>()

    /** The user's consent given, and the VPN service bound as Android binds it. */
    @Before
    fun bindService() {
        // A null prepare result means consent is already given, so no consent screen is needed
        // before establish.
        ShadowVpnService.setPrepareResult(null)
        service = Robolectric.buildService(VPNService::class.java).create()
        val binder = service.get().onBind(Intent(Action.SERVICE))!!
        // Any bindService for VPNService now gets this binder, so the app's connection and the
        // test's callback share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VPNService::class.java), binder)
        IShadowsocksService.Stub.asInterface(binder).registerCallback(object : IShadowsocksServiceCallback.Stub() {
            override fun stateChanged(state: Int, profileName: String?, msg: String?) {
                reports += "$state $profileName"
            }
            override fun trafficUpdated(profileId: Long, txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {}
            override fun trafficPersisted(profileId: Long) {}
        })
    }

    /** Runs the service that the app started, as Android would. */
    private fun runStartedService() {
        val intent = shadowOf(app).nextStartedService
        assertEquals(VPNService::class.java.name, intent.component!!.className)
        // startCommand passes the captured intent to onStartCommand, which calls connect.
        service.withIntent(intent).startCommand(0, 1)
    }

    /** Uses 2048 MB of the 1024 MB cap at the back end, and refreshes the usage shown. */
    private fun goOverTheCap(activity: MainActivity) {
        backEnd.services.getValue(Setting.getInt("currentService")!!).usage = 2048L * 1048576
        click(activity.findViewById(R.id.refresh_btn))
        // 2048 MB is twice the 1024 MB cap.
        idleUntil("the usage over the cap") { activity.findViewById<TextView>(R.id.usageText).text.startsWith("2048") }
    }

    @Test
    fun toggleStartsAndStopsTheVpn() {
        val activity = setUpMain()
        click(rows(activity).getChildAt(0))
        // Clears the start intents left by earlier steps, so runStartedService reads the one the
        // toggle sends.
        shadowOf(app).clearStartedServices()
        val toggle = activity.findViewById<ImageButton>(R.id.toggleBtn)
        val speed = activity.findViewById<TextView>(R.id.speedText)
        click(toggle)
        runStartedService()
        idleUntil("connected") { App.state == BaseService.CONNECTED }
        assertEquals(R.drawable.ic_toggle_on, shadowOf(toggle.drawable).createdFromResId)
        assertEquals(app.getColor(R.color.colorPrimary), toggle.backgroundTintList!!.defaultColor)
        idleUntil("the speed") { speed.text.endsWith("bps") && !speed.text.startsWith("--") }

        // Picking another server restarts the VPN on it.
        click(rows(activity).getChildAt(1))
        // The RELOAD from picking the row reaches the running service, whose connect reports
        // CONNECTING and then CONNECTED with the new name.
        idleUntil("the restart") { reports.last() == "2 Frankfurt 1" }

        // Over the cap, the toggle still stops the VPN.
        goOverTheCap(activity)
        click(toggle)
        idleUntil("stopped") { App.state == BaseService.STOPPED }
        // The first start reports 1 and then 2 with Amsterdam 1. The stop after the restart
        // reports 3 and 4, STOPPING and STOPPED, with no name.
        assertEquals(listOf("1 null", "2 Amsterdam 1"), reports.take(2))
        assertEquals(listOf("2 Frankfurt 1", "3 null", "4 null"), reports.takeLast(3))
        assertEquals(R.drawable.ic_toggle_off, shadowOf(toggle.drawable).createdFromResId)
        assertEquals(app.getColor(R.color.colorBlack), toggle.backgroundTintList!!.defaultColor)
        // Once stopped, the speed line falls back to dashes for both directions.
        assertEquals("-- Kbps / -- Kbps", speed.text.toString())
    }

    @Test
    fun theVpnNeedsAServerAndUsageLeft() {
        val activity = setUpMain()
        shadowOf(app).clearStartedServices()
        val toggle = activity.findViewById<ImageButton>(R.id.toggleBtn)
        click(toggle)
        // No row has been picked yet, so the toggle only toasts and starts no service.
        assertEquals(activity.getString(R.string.noCurrentServerHint), toast())
        assertNull(shadowOf(app).nextStartedService)

        click(rows(activity).getChildAt(0))
        goOverTheCap(activity)
        click(toggle)
        assertEquals(activity.getString(R.string.usedUpHint), toast())
        assertNull(shadowOf(app).nextStartedService)

        // Coming back to the screen over the cap stops the VPN.
        shadowOf(app).clearBroadcastIntents()
        ShadowToast.reset()
        // Resuming while over the cap must toast again and broadcast CLOSE, which VPNService's
        // receiver turns into stop.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity)
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.usedUpHint)))
        assertEquals(Action.CLOSE, shadowOf(app).broadcastIntents.first().action)
    }
}
