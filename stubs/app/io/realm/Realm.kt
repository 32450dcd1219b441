// Stand-in for Realm's io.realm.Realm (in stubs/, for running on the JVM): a lightweight handle on
// the shared store opened by setDefaultConfiguration.
package io.realm

import android.content.Context
import com.google.gson.JsonObject
import java.io.Closeable
import java.io.File

class Realm private constructor(private val store: RealmStore) : Closeable {
    /** This handle's copy of the tables while it is in a transaction. */
    private var working: Tables? = null

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(this, clazz)

    fun beginTransaction() {
        check(working == null) { "Already in a transaction" }
        working = store.begin()
    }

    fun commitTransaction() {
        val tables = checkNotNull(working) { "Not in a transaction" }
        working = null
        store.commit(tables)
    }

    /** Runs [transaction] and commits; if it throws, its changes are dropped and it is rethrown. */
    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
        } catch (e: Throwable) {
            working = null
            store.cancel()
            throw e
        }
        commitTransaction()
    }

    fun insert(obj: RealmObject) {
        table(obj.javaClass.simpleName).add(gson.toJsonTree(obj).asJsonObject)
    }

    /** Replaces the row with the same @PrimaryKey value, or appends. */
    fun insertOrUpdate(obj: RealmObject) {
        val row = gson.toJsonTree(obj).asJsonObject
        val table = table(obj.javaClass.simpleName)
        val key = primaryKeyName(obj.javaClass)
        val index = if (key == null) -1 else table.indexOfFirst { it.get(key) == row.get(key) }
        if (index >= 0) table[index] = row else table.add(row)
    }

    override fun close() {}

    /** Rows of a class: this handle's working copy in a transaction, else the committed rows. */
    internal fun rows(className: String): List<JsonObject> =
        (working ?: store.current())[className].orEmpty()

    internal fun delete(className: String, rows: List<JsonObject>): Boolean =
        table(className).removeAll { it in rows }

    private fun table(className: String): MutableList<JsonObject> =
        checkNotNull(working) { "Not in a transaction" }.getOrPut(className) { mutableListOf() }

    companion object {
        @Volatile private var filesDir: File? = null

        @Volatile private var store: RealmStore? = null

        @JvmStatic
        fun init(context: Context) {
            filesDir = context.filesDir
        }

        /** Opens (and replaces) the shared store for [config], migrating it if needed. */
        @JvmStatic
        fun setDefaultConfiguration(config: RealmConfiguration) {
            val dir = checkNotNull(filesDir) { "Call Realm.init(context) first" }
            store = RealmStore.open(File(dir, config.name), config)
        }

        @JvmStatic
        fun getDefaultInstance(): Realm =
            Realm(checkNotNull(store) { "Call Realm.setDefaultConfiguration(config) first" })
    }
}
