/*
 * Persists a user's token and email in Realm, keyed by id; clone copies all three fields into an
 * unmanaged User.
 */
package io.peltatia.android.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class User : RealmObject() {
    var token: String? = null
    var email: String? = null

    @PrimaryKey
    var id: Int = -1

    fun clone(): User {
        val user = User()

        user.token = token
        user.email = email
        user.id = id

        return user
    }

    companion object
}
