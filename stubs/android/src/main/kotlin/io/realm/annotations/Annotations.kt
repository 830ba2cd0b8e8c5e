// Stands in for Realm's annotations: Realm's native library is built for Android devices only and
// can't load on this JVM. The in-memory store (io.realm.Store) reads them from the model fields.
package io.realm.annotations

/** The field whose value identifies an object: storing another object with the same value replaces it. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

/** The field is not stored. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Ignore

/** Accepted; the in-memory store scans its objects, so it needs no index. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Index

/** A RealmResults field answered with the stored objects whose field [value] links to this one. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class LinkingObjects(val value: String)
