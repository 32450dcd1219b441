/*
 * Stores a service's billing and data-usage record in Realm, keyed by id. Helpers turn the byte
 * counts, which are kept as numeric strings, into megabyte and percentage figures. current finds
 * the service whose id is saved in the currentService setting.
 */
package io.peltatia.android.model

import com.google.gson.Gson
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.math.BigDecimal
import java.math.RoundingMode

open class Service : RealmObject() {
    @PrimaryKey
    var id = -1

    var name: String? = null

    var due: String? = null
    var status: String? = null
    var createdAt: String? = null
    var billingcycle: String? = null
    var usage: String? = null
    var usageCap: String? = null

    /**
     * Whole mebibytes, rounded down: usage "5767168" gives "5", and a null usage gives "--".
     */
    fun usageInMB(): String {
        return if (usage != null) {
            // usage must parse as a decimal number, or the BigDecimal constructor throws
            // NumberFormatException.
            BigDecimal(usage!!)
                    .divide(BigDecimal("1048576"), 0, RoundingMode.DOWN)
                    .setScale(0, RoundingMode.DOWN).toString()
        } else {
            "--"
        }
    }

    fun usageCapInMB(): String {
        return if (usageCap != null) {
            BigDecimal(usageCap!!)
                    .divide(BigDecimal("1048576"), 0, RoundingMode.DOWN)
                    .setScale(0, RoundingMode.DOWN).toString()
        } else {
            "--"
        }
    }

    /**
     * Percent of the cap used, with the ratio rounded to two places first: 2 of 3 gives 0.67, then
     * 67. Returns null if either value is missing.
     */
    fun used(): BigDecimal? {
        return if (usage != null && usageCap != null) {
            BigDecimal(usage!!)
                    .divide(BigDecimal(usageCap!!), 2, RoundingMode.HALF_DOWN)
                    .multiply(BigDecimal("100"))
                    .setScale(0, RoundingMode.DOWN)
        } else {
            null
        }
    }

    /**
     * The comparison is strict, so usage equal to the cap gives false; it is also false when
     * either value is unset.
     */
    fun overUsed(): Boolean {
        return usage != null && usageCap != null && BigDecimal(usage!!) > BigDecimal(usageCap!!)
    }

    // Returns a unmanaged copy of this object
    fun clone(): Service {
        val service = Service()

        service.id = id
        service.name = name
        service.due = due
        service.status = status
        service.createdAt = createdAt
        service.billingcycle = billingcycle
        service.usage = usage
        service.usageCap = usageCap

        return service
    }

    companion object {
        fun current(): Service? {
            val id = Setting.getInt("currentService")
            return id?.let {
                Realm.getDefaultInstance().where(Service::class.java).equalTo("id", id).findFirst()
            }
        }

        /**
         * Parses the JSON text into a Config with Gson.
         */
        fun loadConfig(configFile: String) {
            val config = Gson().fromJson(configFile, Config::class.java)
            config.servers.forEach {
                val serverId = it.id
            }
        }
    }
}
