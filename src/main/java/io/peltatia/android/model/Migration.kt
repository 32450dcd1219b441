package io.peltatia.android.model

import io.realm.DynamicRealm
import io.realm.RealmMigration

/**
 * Steps from older schema versions up to App's schemaVersion.
 */
class Migration : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        // Version 2 keys Server rows by newId, which only fetchServers builds: older rows cannot
        // be carried over and are dropped, to be fetched again.
        if (oldVersion < 2) {
            realm.delete("Server")
        }
    }
}
