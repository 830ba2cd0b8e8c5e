// Stands in for Realm's model types: Realm's native library is built for Android devices only and
// can't load on this JVM. Models stay plain objects; the in-memory store (Store.kt) keeps them.
package io.realm

interface RealmModel

/** Base of the models. It has no getters, so Jackson sees only the models' own properties. */
abstract class RealmObject : RealmModel {
    /** Removes this stored object, and every link to it; must run inside a transaction. */
    fun deleteFromRealm() {
        val store = Stores.holding(this) ?: throw IllegalStateException("Only stored (managed) objects can be deleted.")
        store.checkInTransaction()
        store.delete(listOf(this))
    }
}

/** A list field of a model: a plain list, whose RealmModel items are stored with their owner. */
class RealmList<E> : ArrayList<E>()

/** Query results and @LinkingObjects fields: a read-only list of stored objects. */
class RealmResults<E> internal constructor(private val rows: () -> List<E>) : AbstractList<E>() {
    override val size: Int get() = rows().size

    override fun get(index: Int): E = rows()[index]
}
