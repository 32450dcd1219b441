/*
 * Holds a mutable list of CFAnswer records in the field named Answer.
 */
package io.peltatia.android.utils

data class CFResponse (
    var Answer: ArrayList<CFAnswer>
)
