package io.vellatec.android

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.peltatia.android.App
import io.peltatia.stubs.BackEnd
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the app under Robolectric against the stand-in back end of stubs/.
 */
@RunWith(RobolectricTestRunner::class)
abstract class JobTest {
    companion object {
        val backEnd = BackEnd()
        private val busy = AtomicInteger()

        @JvmStatic @BeforeClass
        fun startBackEnd() {
            RxJavaPlugins.setScheduleHandler { task ->
                Runnable { busy.incrementAndGet(); try { task.run() } finally { busy.decrementAndGet() } }
            }
            backEnd.start()
        }

        @JvmStatic @AfterClass
        fun stopBackEnd() = backEnd.stop()
    }

    /** Lets the app's requests still running end in this test, not in the next one's storage. */
    @After
    fun finishRequests() {
        var quiet = 0
        idleUntil("the app's requests") { if (busy.get() == 0) quiet++ else quiet = 0; quiet > 3 }
    }

    val app get() = RuntimeEnvironment.getApplication() as App

    /** Runs the main looper until [done] holds, while the app's worker threads answer. */
    fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** MainActivity with the account set up by its Set up button, servers and usage shown. */
    fun setUpMain(main: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()): MainActivity {
        val activity = main.get()
        click(activity.findViewById(R.id.setUpBtn))
        idleUntil("the server rows") { rows(activity).childCount == 2 }
        return activity
    }

    fun rows(activity: MainActivity): RecyclerView = activity.findViewById<RecyclerView>(R.id.serverList).apply {
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 800)
    }
}
