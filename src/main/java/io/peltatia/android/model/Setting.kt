/*
 * Keeps app settings as Realm rows keyed by a string, each row with separate string, long and int
 * slots. Each put writes a fresh unmanaged Setting with insertOrUpdate, which replaces every field
 * of an existing row with that key and so clears its other typed slots. Each get opens a Realm,
 * reads one field and closes it.
 */
package io.peltatia.android.model

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Setting : RealmObject() {
    @PrimaryKey
    var key: String? = null
    var stringValue: String? = null
    var longValue: Long? = null
    var intValue: Int? = null

    companion object {
        /**
         * Returns the unmanaged object that was written, not a live row.
         */
        fun putString(key: String, value: String): Setting {
            val realm = Realm.getDefaultInstance()
            val setting = Setting()
            setting.key = key
            setting.stringValue = value
            realm.beginTransaction()
            realm.insertOrUpdate(setting)
            realm.commitTransaction()
            realm.close()
            return setting
        }

        /**
         * Returns null when the key is absent or its row has no string value; the value is read
         * before use closes the Realm.
         */
        fun getString(key: String): String? {
            Realm.getDefaultInstance().use {
                val setting = it.where(Setting::class.java).equalTo("key", key).findFirst()
                return setting?.stringValue
            }
        }

        fun getLong(key: String): Long? {
            Realm.getDefaultInstance().use {
                val setting = it.where(Setting::class.java).equalTo("key", key).findFirst()
                return setting?.longValue
            }
        }

        fun putLong(key: String, value: Long) {
            val realm = Realm.getDefaultInstance()
            val setting = Setting()
            setting.key = key
            setting.longValue = value
            realm.beginTransaction()
            realm.insertOrUpdate(setting)
            realm.commitTransaction()
            realm.close()
        }

        fun getInt(key: String): Int? {
            Realm.getDefaultInstance().use {
                val setting = it.where(Setting::class.java).equalTo("key", key).findFirst()
                return setting?.intValue
            }
        }

        /**
         * executeTransaction commits the change, or cancels it if the block throws.
         */
        fun putInt(key: String, value: Int): Setting {
            var setting = Setting()
            Realm.getDefaultInstance().use { it.executeTransaction { realm: Realm ->
                setting.key = key
                setting.intValue = value
                realm.insertOrUpdate(setting)
            } }
            return setting
        }
    }
}
