/*
 * Checks the app's small helpers, each called directly with no set-up flow, against values worked
 * out by hand in the asserts. Two tests change global state that later code reads: the Realm
 * default configuration and the resource qualifiers.
 */
package io.vellatec.android

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.TextView
import io.peltatia.android.model.Migration
import io.peltatia.android.model.Server
import io.peltatia.android.model.Service
import io.peltatia.android.model.Setting
import io.peltatia.android.model.User
import io.peltatia.android.utils.DeviceContext
import io.peltatia.android.utils.NotificationService
import io.peltatia.android.utils.PermissionUtils
import io.peltatia.android.utils.AD_REWARDED
import io.peltatia.android.utils.TrafficUtils
import io.peltatia.android.utils.UiUtils
import io.realm.Realm
import io.realm.RealmConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal

class HelpersTest : JobTest() {
    @Test
    fun serviceUsageMaths() {
        // 5000000 bytes over 1048576 is about 4.77 and reads 4, so the MB figures are cut, not
        // rounded; 10485760 bytes is exactly 10 MB.
        val service = Service().apply { usage = "5000000"; usageCap = "10485760" }
        assertEquals("4", service.usageInMB())
        assertEquals("10", service.usageCapInMB())
        service.usage = "750"
        service.usageCap = "1000"
        // used is usage over cap as a percentage: 750 of 1000 gives 75.
        assertEquals(BigDecimal("75"), service.used())
        assertFalse(service.overUsed())
        service.usage = "1000"
        // Usage equal to the cap is not over it; only 1001 of 1000 is.
        assertFalse(service.overUsed())
        service.usage = "1001"
        assertTrue(service.overUsed())
        // With no usage figures a Service shows two dashes, has no percentage and does not count
        // as over.
        val unknown = Service()
        assertEquals("--", unknown.usageInMB())
        assertNull(unknown.used())
        assertFalse(unknown.overUsed())
    }

    @Test
    fun bytes2kbPicksTheUnit() {
        // Bytes are turned into bits and scaled by 1024: 128 bytes is 1024 bits, still shown in
        // bps; 2048 bytes is 16384 bits or 16 Kbps; 1048576 bytes is 8 Mbps; 2147483648 bytes is
        // 16 Gbps.
        assertEquals("1024 bps", TrafficUtils.bytes2kb(128))
        assertEquals("16 Kbps", TrafficUtils.bytes2kb(2048))
        assertEquals("8 Mbps", TrafficUtils.bytes2kb(1048576))
        assertEquals("16 Gbps", TrafficUtils.bytes2kb(2147483648))
        assertEquals(app.applicationInfo.uid, TrafficUtils.getUid(app))
    }

    @Test
    fun aSettingKeepsTheLastTypedValue() {
        // A key holds one typed value. A string written after an int makes the int read null, and
        // a long written after that makes the string read null.
        Setting.putInt("k", 1)
        Setting.putString("k", "v")
        assertNull(Setting.getInt("k"))
        assertEquals("v", Setting.getString("k"))
        Setting.putLong("k", 7L)
        assertEquals(7L, Setting.getLong("k"))
        assertNull(Setting.getString("k"))
        assertNull(Setting.getString("absent"))
    }

    @Test
    fun notificationsMatchTheSameNameInstance() {
        val got = mutableListOf<Any>()
        val subscription = NotificationService.register(AD_REWARDED).subscribe { got += it }
        NotificationService.post(AD_REWARDED, 1)
        // A new String with equal text is not delivered, so topics match the same instance, not
        // equal text.
        NotificationService.post(String(AD_REWARDED.toCharArray()), 2)
        subscription.dispose()
        assertEquals(listOf<Any>(1), got)
    }

    @Test
    fun localeMapsSimplifiedChineseToHans() {
        // The Hans script and the mainland China region both give zh-Hans. Taiwan gives zh-Hant,
        // and a language without its own mapping falls back to en-US.
        RuntimeEnvironment.setQualifiers("b+zh+Hans")
        assertEquals("zh-Hans", app.locale())
        RuntimeEnvironment.setQualifiers("zh-rCN")
        assertEquals("zh-Hans", app.locale())
        RuntimeEnvironment.setQualifiers("zh-rTW")
        assertEquals("zh-Hant", app.locale())
        RuntimeEnvironment.setQualifiers("fr")
        assertEquals("en-US", app.locale())
    }

    @Test
    fun loadingDialogShowsItsMessageUntilHidden() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        UiUtils.showLoadingDialog(activity, "Loading")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Loading", dialog.findViewById<TextView>(R.id.message).text.toString())
        UiUtils.hideLoadingDialog()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun packageChangesCallBackOnceAndSkipUpdates() {
        var calls = 0
        app.listenForPackageChanges { calls++ }
        val added = Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:other.app"))
        // EXTRA_REPLACING marks the add as an update, which must not call back.
        app.sendBroadcast(Intent(added).putExtra(Intent.EXTRA_REPLACING, true))
        // With a check that is true at once, idleUntil just runs the main looper once, so the
        // broadcast is delivered before calls is read.
        idleUntil("the update") { true }
        assertEquals(0, calls)
        app.sendBroadcast(added)
        idleUntil("the call") { calls == 1 }
        app.sendBroadcast(added)
        idleUntil("no second call") { true }
        assertEquals(1, calls)
    }

    @Test
    fun permissionsAndDeviceStorage() {
        // An empty result array counts as failure, as does a denial.
        assertFalse(PermissionUtils.isPermissionRequestSuccess(intArrayOf()))
        assertFalse(PermissionUtils.isPermissionRequestSuccess(intArrayOf(PackageManager.PERMISSION_DENIED)))
        assertTrue(PermissionUtils.isPermissionRequestSuccess(intArrayOf(PackageManager.PERMISSION_GRANTED)))
        val device = DeviceContext(app)
        // DeviceContext gives itself as its application context.
        assertSame(device, device.applicationContext)
        assertTrue(device.isDeviceProtectedStorage)
    }

    @Test
    fun migrationDropsServersStoredBeforeVersion2() {
        // Each call points the default Realm at the same file with a new schema version, so
        // opening at 2 runs Migration on the rows written at 1.
        fun open(version: Long) = Realm.setDefaultConfiguration(RealmConfiguration.Builder()
            .name("old.realm").schemaVersion(version).migration(Migration()).build())
        open(1)
        Realm.getDefaultInstance().executeTransaction {
            it.insertOrUpdate(Server().apply { newId = "1 - 1 " })
            it.insertOrUpdate(User().apply { id = 1 })
        }
        open(2)
        Realm.getDefaultInstance().use {
            assertEquals(0, it.where(Server::class.java).findAll().size)
            // Only the Server rows are dropped; the User row survives the step to version 2.
            assertEquals(1, it.where(User::class.java).findAll().size)
        }
    }
}
