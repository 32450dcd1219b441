// Stand-in for Realm's io.realm.annotations.Ignore (in stubs/, for running on the JVM):
// marks a field that is never stored.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Ignore
