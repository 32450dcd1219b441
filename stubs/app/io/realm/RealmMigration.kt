// Stand-in for Realm's io.realm.RealmMigration (in stubs/, for running on the JVM).
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}
