// Stand-in for Realm's io.realm.RealmResults (in stubs/, for running on the JVM): a read-only list
// of unmanaged copies of the rows a query matched.
package io.realm

import com.google.gson.JsonObject

class RealmResults<E : RealmObject> internal constructor(
    private val realm: Realm,
    private val clazz: Class<E>,
    private val rows: List<JsonObject>,
) : AbstractList<E>() {
    private val objects: List<E> = rows.map { gson.fromJson(it, clazz) }

    override val size: Int
        get() = objects.size

    override fun get(index: Int): E = objects[index]

    /** Removes the matched rows from the realm they came from; must run inside its transaction. */
    fun deleteAllFromRealm(): Boolean = realm.delete(clazz.simpleName, rows)
}
