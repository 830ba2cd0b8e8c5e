// Stands in for Realm: its native library is built for Android devices only and can't load on this
// JVM. An instance is a handle on the in-memory store (Store.kt) of its configuration.
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.Closeable
import java.io.File
import java.util.IdentityHashMap
import java.util.concurrent.Executors

class Realm private constructor(private val store: Store) : Closeable {
    @Volatile
    private var closed = false

    fun interface Transaction {
        fun execute(realm: Realm)

        fun interface OnSuccess {
            fun onSuccess()
        }

        fun interface OnError {
            fun onError(error: Throwable)
        }
    }

    fun <E : RealmModel> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(open(), clazz)

    /** Runs [transaction] holding the store; if it throws, nothing it wrote is kept. */
    fun executeTransaction(transaction: Transaction) = open().write { transaction.execute(this) }

    /** Runs [transaction] on a worker thread, then calls back on the main looper. */
    fun executeTransactionAsync(transaction: Transaction, onSuccess: Transaction.OnSuccess, onError: Transaction.OnError?): RealmAsyncTask {
        val store = open()
        // Callbacks always go to the main looper here, while Realm delivers them on the looper of
        // the thread that started the transaction.
        val main = Handler(Looper.getMainLooper())
        asyncWorker.execute {
            try {
                Realm(store).use { it.executeTransaction(transaction) }
                main.post { onSuccess.onSuccess() }
            } catch (e: Throwable) {
                main.post { if (onError != null) onError.onError(e) else Log.e("Realm", "Async transaction failed", e) }
            }
        }
        // The task returned here has no cancel, unlike Realm's RealmAsyncTask, so the transaction
        // always runs to its end.
        return RealmAsyncTask()
    }

    fun <E : RealmModel> copyToRealmOrUpdate(obj: E?): E =
        writable().upsert(requireNotNull(obj) { "Null objects cannot be copied into Realm." })

    fun <E : RealmModel> copyToRealmOrUpdate(objects: Iterable<E>): List<E> = writable().let { store -> objects.map { store.upsert(it) } }

    fun insertOrUpdate(obj: RealmModel?) {
        copyToRealmOrUpdate(obj)
    }

    fun insertOrUpdate(objects: Collection<RealmModel>) {
        copyToRealmOrUpdate(objects)
    }

    fun <E : RealmModel> copyFromRealm(obj: E): E = copyFromRealm(listOf(obj)).first()

    /** Detached deep copies: edits to them reach the store only when they are written back. */
    fun <E : RealmModel> copyFromRealm(objects: Iterable<E>): List<E> = open().let { store ->
        store.read {
            val done = IdentityHashMap<Any, Any>()
            objects.map {
                require(store.contains(it)) { "Only stored (managed) objects can be copied from Realm." }
                store.detach(it, done)
            }
        }
    }

    fun delete(clazz: Class<out RealmModel>) = writable().let { it.delete(it.rows(clazz).toList()) }

    override fun close() {
        closed = true
    }

    /**
     * Only closing is checked here; Realm also throws IllegalStateException when an instance is
     * used from a thread other than the one that opened it.
     */
    private fun open(): Store = store.also { check(!closed) { "This Realm instance has already been closed, making it unusable." } }

    private fun writable(): Store = open().also { it.checkInTransaction() }

    companion object {
        @Volatile
        private var defaultConfiguration: RealmConfiguration? = null
        @Volatile
        internal var filesDir: File? = null
        private val asyncWorker = Executors.newCachedThreadPool { Thread(it, "realm-async").apply { isDaemon = true } }

        /** Configurations built from now on name a store in this context's files directory, as Realm keeps its files there. */
        fun init(context: Context) {
            filesDir = context.filesDir
            defaultConfiguration = RealmConfiguration.Builder().build()
        }

        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        fun getDefaultInstance(): Realm =
            Realm(Stores.open(checkNotNull(defaultConfiguration) { "Call Realm.init(Context) before using Realm." }))
    }
}

/** The handle that executeTransactionAsync returns. */
class RealmAsyncTask internal constructor()
