package be.cyvarix.ucm.extensions

import io.realm.Realm
import io.realm.RealmAsyncTask
import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.Sort
import io.realm.kotlin.where

//region general use
inline fun <reified T : RealmModel> Realm.loadById(id: Long): T? =
    where<T>().equalTo("id", id).findFirst()

/**
 * The copy is detached, so changes to it are not persisted until written back.
 */
inline fun <reified T : RealmModel> Realm.copyFromId(id: Long): T? =
    where<T>().equalTo("id", id).findFirst()?.let { copyFromRealm(it) }

inline fun <reified T : RealmModel> Realm.lastUpdated(): T? =
    where<T>().sort("updatedAt", Sort.DESCENDING).findFirst()
//endregion

//region specific use
/**
 * Next id below the current minimum, for objects not yet known by the server.
 * @return min - 1 when the minimum id is zero or negative, -1 otherwise
 */
fun RealmObject.decrementId(realm: Realm): Long {
    // Local ids stay below zero so they never meet positive server ids: ids {5, 9} or no rows give
    // -1, ids {-3, 4} give -4.
    return when (val min = realm.where(this::class.java).min("id")?.toLong()) {
        null -> -1L
        in Long.MIN_VALUE..0L -> min.minus(1)
        else -> -1L
    }
}
//endregion

//region async
fun Realm.executeTransactionAsync(transaction: Realm.Transaction, onSuccess: Realm.Transaction.OnSuccess): RealmAsyncTask {
    // The error callback is null, so a failed transaction is not reported to the caller.
    return this.executeTransactionAsync(transaction, onSuccess, null)
}
//endregion

//region default instance
inline fun <reified T : RealmModel>copyFromId(id: Long) : T?  {
    // Copying detaches the result, so it stays readable after use closes the instance.
    return Realm.getDefaultInstance().use {
        it.where<T>().equalTo("id", id).findFirst()?.let { model -> it.copyFromRealm(model) }
    }
}

inline fun <reified T : RealmModel>realmFromId(id: Long) : T?  {
    // As in copyFromId, the copy stays readable once use closes the instance.
    return Realm.getDefaultInstance().use {
        it.where<T>().equalTo("id", id).findFirst()?.let { model -> it.copyFromRealm(model) }
    }
}
//endregion
