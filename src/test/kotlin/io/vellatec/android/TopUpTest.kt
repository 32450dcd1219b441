/*
 * Checks that once a rewarded ad is ready the top-up button appears with its hint toast, and that
 * watching the ad toasts the 50 MB reward and reloads the usage only after a delay.
 */
package io.vellatec.android

import android.view.View
import android.widget.TextView
import io.peltatia.android.model.Setting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class TopUpTest : JobTest() {
    @Test
    fun watchingAnAdTopsUpAndReloadsTheUsage() {
        val activity = setUpMain()
        val topUp = activity.findViewById<View>(R.id.topUpBtn)
        idleUntil("the ad") { topUp.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.watchAdsHint), toast())
        backEnd.services.getValue(Setting.getInt("currentService")!!).usage = 100L * 1048576

        click(topUp)
        assertTrue(ShadowToast.showedToast("50 MB data " + activity.getString(R.string.rewardHint)))
        assertEquals(View.VISIBLE, topUp.visibility)
        val usage = activity.findViewById<TextView>(R.id.usageText)
        // Right after the reward the box still reads 0. The 100 MB set at the back end shows up
        // after about five seconds, which is why the test sleeps.
        assertEquals("0 / 1024 MB", usage.text.toString())
        Thread.sleep(5000)
        idleUntil("the usage 5 s later") { usage.text.toString() == "100 / 1024 MB" }
    }
}
