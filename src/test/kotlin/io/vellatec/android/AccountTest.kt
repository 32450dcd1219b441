/*
 * Checks sign-in and sign-out against the app's Realm store: a second sign-in replaces the stored
 * user instead of adding one, and sign-out empties the User, Service, Setting and Server tables
 * and broadcasts Action.CLOSE.
 */
package io.vellatec.android

import io.peltatia.android.model.Server
import io.peltatia.android.model.Service
import io.peltatia.android.model.Setting
import io.peltatia.android.model.User
import io.peltatia.android.utils.Action
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : JobTest() {
    @Test
    fun signInKeepsOneUserAndSignOutClearsEverything() {
        assertFalse(app.isLoggedIn())
        setUpMain()
        // Lets the set-up requests end first, so their writes cannot land after the sign-out
        // check.
        finishRequests()
        app.signin("t1", "a@relay.example")
        app.signin("t2", "b@relay.example")
        assertEquals("t2", app.currentUser()!!.token)
        Realm.getDefaultInstance().use { assertEquals(1, it.where(User::class.java).findAll().size) }
        app.signout()
        assertNull(app.currentUser())
        Realm.getDefaultInstance().use { realm ->
            listOf(User::class.java, Service::class.java, Setting::class.java, Server::class.java).forEach {
                assertEquals(0, realm.where(it).findAll().size)
            }
        }
        // CLOSE is the broadcast that makes a running VPNService stop.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Action.CLOSE })
    }
}
