// Stand-in for Realm's io.realm.RealmQuery (in stubs/, for running on the JVM): AND-ed conditions
// on the stored JSON value of a field (field name = Kotlin property name).
package io.realm

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

class RealmQuery<E : RealmObject> internal constructor(
    private val realm: Realm,
    private val clazz: Class<E>,
) {
    private val conditions = mutableListOf<(JsonObject) -> Boolean>()

    /** A null [value] matches a missing or null field. */
    fun equalTo(fieldName: String, value: String?) = equalTo(fieldName, value?.let(::JsonPrimitive))

    /** A null [value] matches a missing or null field. */
    fun equalTo(fieldName: String, value: Int?) = equalTo(fieldName, value?.let(::JsonPrimitive))

    fun beginsWith(fieldName: String, value: String) = filter { row ->
        val field = row.get(fieldName)
        field is JsonPrimitive && field.isString && field.asString.startsWith(value)
    }

    fun findFirst(): E? = matchingRows().firstOrNull()?.let { gson.fromJson(it, clazz) }

    fun findAll(): RealmResults<E> = RealmResults(realm, clazz, matchingRows())

    private fun equalTo(fieldName: String, value: JsonElement?) = filter { row ->
        (row.get(fieldName) ?: JsonNull.INSTANCE) == (value ?: JsonNull.INSTANCE)
    }

    private fun filter(condition: (JsonObject) -> Boolean) = apply { conditions.add(condition) }

    private fun matchingRows(): List<JsonObject> =
        realm.rows(clazz.simpleName).filter { row -> conditions.all { it(row) } }
}
