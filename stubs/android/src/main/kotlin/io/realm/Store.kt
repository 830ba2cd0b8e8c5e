// Stands in for Realm's storage: Realm's native library is built for Android devices only and can't
// load on this JVM. One in-memory store per configuration (file path), shared by every instance and thread.
package io.realm

import io.realm.annotations.Ignore
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.util.Collections
import java.util.Date
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal object Stores {
    private val stores = HashMap<String, Store>()

    /** The store named by [config], migrated first when [config] has a higher schema version. */
    fun open(config: RealmConfiguration): Store {
        val store = synchronized(this) { stores.getOrPut(config.path) { Store(config.schemaVersion) } }
        // A configuration with a lower version than the store's opens unchanged, whereas Realm
        // throws IllegalArgumentException for a schema version below the file's.
        if (config.schemaVersion > store.version) store.lock.withLock {
            if (config.schemaVersion > store.version) {
                config.migration?.migrate(DynamicRealm(store), store.version, config.schemaVersion)
                store.version = config.schemaVersion
            }
        }
        return store
    }

    /** The store that holds [obj], or null when [obj] is not a stored (managed) object. */
    fun holding(obj: RealmModel): Store? = synchronized(this) { stores.values.toList() }.firstOrNull { it.read { it.contains(obj) } }
}

/**
 * The objects of each class, in insertion order. Stored objects are the ones queries return, so edits
 * made to them are kept. One lock guards it: a transaction holds it from start to end, reads take it
 * briefly, so other threads see a transaction's writes only once it ends.
 */
internal class Store(@Volatile var version: Long) {
    val lock = ReentrantLock()
    val schema = RealmSchema()
    /**
     * Each stored object is one instance shared by every thread, whereas Realm throws
     * IllegalStateException when a managed object is used on a thread other than its Realm's.
     */
    private val tables = LinkedHashMap<Class<*>, MutableList<RealmModel>>()

    /**
     * A read from another thread waits while a transaction runs, whereas Realm's readers never
     * wait for the writer and see the last commit.
     */
    fun <T> read(block: () -> T): T = lock.withLock(block)

    /** Runs [block] as a write transaction; when it throws, the store gets its earlier content back. */
    fun write(block: () -> Unit) {
        check(!lock.isHeldByCurrentThread) { "The Realm is already in a write transaction." }
        lock.withLock {
            val undo = snapshot()
            try {
                block()
            } catch (e: Throwable) {
                undo()
                throw e
            }
        }
    }

    fun checkInTransaction() = check(lock.isHeldByCurrentThread) { "Cannot modify managed objects outside of a write transaction." }

    fun rows(clazz: Class<*>): MutableList<RealmModel> = tables.getOrPut(clazz) {
        schema.classes.getOrPut(clazz.simpleName) { RealmObjectSchema() }
        ArrayList()
    }

    fun contains(obj: RealmModel) = tables[obj.javaClass]?.any { it === obj } == true

    /**
     * Stores [obj] and what it links to: an object with the same primary key gets its values, else a
     * new stored object is made. Returns the stored object.
     */
    @Suppress("UNCHECKED_CAST")
    fun <E : RealmModel> upsert(obj: E, done: MutableMap<Any, Any> = IdentityHashMap()): E {
        done[obj]?.let { return it as E }
        if (contains(obj)) return obj
        val rows = rows(obj.javaClass)
        val key = Model.primaryKey(obj.javaClass)
        val target = key?.let { rows.firstOrNull { row -> key.get(row) == key.get(obj) } as E? }
            ?: Model.create(obj.javaClass).also { rows.add(it); linkBack(it) }
        done[obj] = target
        for (field in Model.fields(obj.javaClass)) {
            field.set(target, copyValue(field.get(obj), field.get(target)) { upsert(it, done) })
        }
        return target
    }

    /** A detached deep copy of [obj]; objects met twice are copied once. */
    @Suppress("UNCHECKED_CAST")
    fun <E : RealmModel> detach(obj: E, done: MutableMap<Any, Any> = IdentityHashMap()): E {
        done[obj]?.let { return it as E }
        val copy = Model.create(obj.javaClass)
        done[obj] = copy
        for (field in Model.fields(obj.javaClass)) field.set(copy, copyValue(field.get(obj), null) { detach(it, done) })
        return copy
    }

    /** Removes [objects], and every link and list entry that points to them. */
    fun delete(objects: Collection<RealmModel>) {
        val gone: MutableSet<Any> = Collections.newSetFromMap(IdentityHashMap())
        gone.addAll(objects)
        for (rows in tables.values) {
            rows.removeAll { it in gone }
            for (row in rows) for (field in Model.fields(row.javaClass)) {
                val value = field.get(row)
                if (value != null && value in gone) field.set(row, null)
                if (value is RealmList<*>) value.removeAll { it != null && it in gone }
            }
        }
    }

    /** A list is copied into the list already there ([current]), as Realm keeps a stored object's lists. */
    private fun copyValue(value: Any?, current: Any?, model: (RealmModel) -> RealmModel): Any? = when (value) {
        is RealmModel -> model(value)
        is RealmList<*> -> {
            val items = value.map { copyValue(it, null, model) }
            @Suppress("UNCHECKED_CAST")
            ((current as? RealmList<Any?>)?.takeIf { it !== value } ?: RealmList()).apply { clear(); addAll(items) }
        }
        is Date -> Date(value.time)
        else -> value
    }

    /** Fills the @LinkingObjects fields of a new stored object with the stored objects that link to it. */
    private fun linkBack(target: RealmModel) {
        for (field in Model.backLinks(target.javaClass)) {
            val origin = (field.genericType as ParameterizedType).actualTypeArguments[0] as Class<*>
            val linkName = field.getAnnotation(LinkingObjects::class.java).value
            field.set(target, RealmResults {
                read {
                    rows(origin).filter { row ->
                        val link = Model.field(origin, linkName).get(row)
                        link === target || link is RealmList<*> && link.any { it === target }
                    }
                }
            })
        }
    }

    private fun snapshot(): () -> Unit {
        val savedTables = tables.mapValues { ArrayList(it.value) }
        val savedLists = IdentityHashMap<RealmList<Any?>, List<Any?>>()
        val savedValues = savedTables.values.flatten().map { row ->
            row to Model.fields(row.javaClass).map { field ->
                @Suppress("UNCHECKED_CAST")
                field.get(row).also { if (it is RealmList<*>) savedLists[it as RealmList<Any?>] = ArrayList(it) }
            }
        }
        return {
            tables.clear()
            savedTables.forEach { (clazz, rows) -> tables[clazz] = ArrayList(rows) }
            for ((row, values) in savedValues) Model.fields(row.javaClass).forEachIndexed { i, field -> field.set(row, values[i]) }
            savedLists.forEach { (list, items) -> list.clear(); list.addAll(items) }
        }
    }
}

/** The stored fields of the model classes, read with plain reflection. */
internal object Model {
    private val stored = ConcurrentHashMap<Class<*>, List<Field>>()
    private val linking = ConcurrentHashMap<Class<*>, List<Field>>()

    /** Instance fields of the class and its superclasses, except transient, @Ignore and @LinkingObjects ones. */
    fun fields(clazz: Class<*>): List<Field> = stored.getOrPut(clazz) {
        declared(clazz).filter { !it.isAnnotationPresent(Ignore::class.java) && !it.isAnnotationPresent(LinkingObjects::class.java) }
    }

    fun backLinks(clazz: Class<*>): List<Field> = linking.getOrPut(clazz) {
        declared(clazz).filter { it.isAnnotationPresent(LinkingObjects::class.java) }
    }

    fun primaryKey(clazz: Class<*>): Field? = fields(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

    fun field(clazz: Class<*>, name: String): Field = fields(clazz).firstOrNull { it.name == name }
        ?: throw IllegalArgumentException("Field '$name' is not stored in class '${clazz.simpleName}'.")

    fun <E> create(clazz: Class<E>): E = clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

    private fun declared(clazz: Class<*>): List<Field> =
        generateSequence<Class<*>>(clazz) { it.superclass }
            .takeWhile { it != RealmObject::class.java && it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }
            .toList()
}
