// Stand-in for Realm's io.realm.annotations.PrimaryKey (in stubs/, for running on the JVM):
// marks the field that insertOrUpdate matches rows on.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
