/*
 * Drives the main screen's server list, refresh and ping buttons after the set-up flow, reading
 * both the views and the Setting and Server values the app stores. The tests rely on set-up
 * loading two rows, Amsterdam 1 first and Frankfurt 1 second, and on a usage cap of 1024 MB.
 */
package io.vellatec.android

import android.view.View
import android.widget.TextView
import io.peltatia.android.VPNServiceConnection
import io.peltatia.android.model.Server
import io.peltatia.android.model.Setting
import io.peltatia.android.utils.Action
import io.peltatia.android.utils.NotificationService
import io.peltatia.android.utils.PING_SERVER
import io.peltatia.android.utils.SERVER_SELECTED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ServerTest : JobTest() {
    @Test
    fun pickingARowMakesItTheCurrentServer() {
        val activity = setUpMain()
        // Picking row 1, Frankfurt 1, makes it current, moves the indicator to it and sends RELOAD
        // so that a running VPN switches to it.
        click(rows(activity).getChildAt(1))
        assertEquals("Frankfurt 1", Server.current()!!.name)
        assertEquals("Frankfurt 1", activity.findViewById<TextView>(R.id.current_server_name_text).text.toString())
        val list = rows(activity)
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById<View>(R.id.indicator).visibility)
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById<View>(R.id.indicator).visibility)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Action.RELOAD })
    }

    @Test
    fun refreshRedrawsTheUsageBox() {
        val activity = setUpMain()
        // Sets the back end's usage to 512 MB of the 1024 MB cap, so after the refresh the box
        // reads 512 / 1024 MB and 50 %.
        backEnd.services.getValue(Setting.getInt("currentService")!!).usage = 512L * 1048576
        click(activity.findViewById(R.id.refresh_btn))
        val usage = activity.findViewById<TextView>(R.id.usageText)
        idleUntil("the new usage") { usage.text.toString() == "512 / 1024 MB" }
        assertEquals("50 %", activity.findViewById<TextView>(R.id.progressText).text.toString())
    }

    @Test
    fun aFailedUsageRefreshShowsAToast() {
        val activity = setUpMain()
        // Points the app's host at localhost:1 so that the refresh request fails; the usage shown
        // must stay at its last value.
        Setting.putString("host", "localhost:1")
        click(activity.findViewById(R.id.refresh_btn))
        idleUntil("the toast") { toast() == activity.getString(R.string.service_faild_to_refresh) }
        assertEquals("0 / 1024 MB", activity.findViewById<TextView>(R.id.usageText).text.toString())
    }

    @Test
    fun aClosedMainScreenLetsGoOfTheAppsEvents() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val row = rows(setUpMain(main)).getChildAt(0)
        // Once the screen is destroyed it must have unbound the VPN connection, and the
        // SERVER_SELECTED and PING_SERVER events posted after that must leave its views as they
        // were.
        main.pause().stop().destroy()
        assertTrue(VPNServiceConnection in shadowOf(app).unboundServiceConnections)
        Setting.putString("activeServer", (row.tag as Server).newId!!)
        NotificationService.post(SERVER_SELECTED, true)
        NotificationService.post(PING_SERVER, true)
        finishRequests()
        assertEquals("--", main.get().findViewById<TextView>(R.id.current_server_name_text).text.toString())
        assertEquals("-- ms", row.findViewById<TextView>(R.id.latency_text).text.toString())
    }

    @Test
    fun pingShowsEachServersLatency() {
        val activity = setUpMain()
        click(activity.findViewById(R.id.ping_btn))
        val list = rows(activity)
        for (i in 0 until list.childCount) {
            val latency = list.getChildAt(i).findViewById<TextView>(R.id.latency_text)
            // Each row's latency must change from the dash text to a number of milliseconds.
            idleUntil("row $i's latency") { Regex("\\d+ ms").matches(latency.text) }
        }
    }
}
