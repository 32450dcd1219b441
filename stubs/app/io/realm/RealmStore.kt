// Stand-in for Realm's storage (in stubs/, for running on the JVM): rows are Gson JsonObjects kept
// per model class and saved as one JSON file.
package io.realm

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.io.File
import java.util.concurrent.locks.ReentrantLock

/** Rows per model class, keyed by the class's simple name. */
internal typealias Tables = MutableMap<String, MutableList<JsonObject>>

/** Serializes declared fields except @Ignore ones (Gson skips static and transient by default). */
internal val gson: Gson = GsonBuilder()
    .setExclusionStrategies(object : ExclusionStrategy {
        override fun shouldSkipField(f: FieldAttributes) =
            f.getAnnotation(Ignore::class.java) != null

        override fun shouldSkipClass(clazz: Class<*>) = false
    })
    .create()

internal fun primaryKeyName(clazz: Class<*>): String? =
    generateSequence(clazz) { it.superclass }
        .flatMap { it.declaredFields.asSequence() }
        .firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
        ?.name

/**
 * Committed tables are never changed in place: a transaction edits a deep copy under [writeLock]
 * and commit swaps it in, so readers can use the current tables without further locking.
 */
internal class RealmStore private constructor(
    private val file: File,
    private val schemaVersion: Long,
    private var tables: Tables,
) {
    private val writeLock = ReentrantLock()

    @Synchronized
    fun current(): Map<String, List<JsonObject>> = tables

    fun begin(): Tables {
        writeLock.lock()
        return current().entries.associateTo(mutableMapOf()) { (name, rows) ->
            name to rows.mapTo(mutableListOf()) { it.deepCopy() }
        }
    }

    fun commit(working: Tables) {
        try {
            synchronized(this) {
                tables = working
                save()
            }
        } finally {
            writeLock.unlock()
        }
    }

    fun cancel() = writeLock.unlock()

    /** Writes `{"schemaVersion": n, "tables": {"Server": [rows], ...}}`. */
    private fun save() {
        file.writeText(gson.toJson(mapOf("schemaVersion" to schemaVersion, "tables" to tables)))
    }

    companion object {
        /** Loads [file]; a missing file is an empty store at the configuration's version. */
        fun open(file: File, config: RealmConfiguration): RealmStore {
            if (!file.exists()) return RealmStore(file, config.schemaVersion, mutableMapOf())
            val root = JsonParser.parseString(file.readText()).asJsonObject
            val storedVersion = root.get("schemaVersion").asLong
            val tables: Tables = mutableMapOf()
            for ((name, rows) in root.getAsJsonObject("tables").entrySet()) {
                tables[name] = rows.asJsonArray.mapTo(mutableListOf()) { it.asJsonObject }
            }
            val migration = config.migration
            if (storedVersion >= config.schemaVersion || migration == null) {
                return RealmStore(file, storedVersion, tables)
            }
            migration.migrate(DynamicRealm(tables), storedVersion, config.schemaVersion)
            return RealmStore(file, config.schemaVersion, tables).also { it.save() }
        }
    }
}
