// Stands in for Realm's Kotlin extensions: Realm's native library is built for Android devices only
// and can't load on this JVM.
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery

inline fun <reified T : RealmModel> Realm.where(): RealmQuery<T> = this.where(T::class.java)
