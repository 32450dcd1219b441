// Stand-in for Realm's io.realm.RealmObject (in stubs/, for running on the JVM): the base class of
// model classes. Objects are always unmanaged plain objects here.
package io.realm

abstract class RealmObject
