// Stand-in for Realm's io.realm.RealmConfiguration (in stubs/, for running on the JVM): names the
// store file and its schema version.
package io.realm

class RealmConfiguration private constructor(
    internal val name: String,
    internal val schemaVersion: Long,
    internal val migration: RealmMigration?,
) {
    class Builder {
        private var name = "default.realm"
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        fun name(name: String) = apply { this.name = name }

        fun schemaVersion(schemaVersion: Long) = apply { this.schemaVersion = schemaVersion }

        fun migration(migration: RealmMigration) = apply { this.migration = migration }

        fun build() = RealmConfiguration(name, schemaVersion, migration)
    }
}
