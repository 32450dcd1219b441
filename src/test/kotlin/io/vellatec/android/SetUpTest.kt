package io.vellatec.android

import android.view.View
import android.widget.TextView
import io.peltatia.android.App
import org.junit.Assert.assertEquals
import org.junit.Test

class SetUpTest : JobTest() {
    @Test
    fun startStoresTheHostFromTheTxtRecord() {
        idleUntil("the TXT host") { App.hostServer() == "localhost" }
    }

    @Test
    fun setUpShowsServersAndUsage() {
        val activity = setUpMain()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.serversHolder).visibility)
        assertEquals("0 / 1024 MB", activity.findViewById<TextView>(R.id.usageText).text.toString())
        val row = rows(activity).getChildAt(0)
        assertEquals("NL", row.findViewById<TextView>(R.id.server_country_text).text.toString())
    }
}
