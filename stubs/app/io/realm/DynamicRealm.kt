// Stand-in for Realm's io.realm.DynamicRealm (in stubs/, for running on the JVM): the view of a
// store that a migration gets while the store is being opened.
package io.realm

class DynamicRealm internal constructor(private val tables: Tables) {
    /** Removes every row of the model class with this simple name, e.g. "Server". */
    fun delete(className: String) {
        tables.remove(className)
    }
}
