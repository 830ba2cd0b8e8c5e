// Stands in for Realm's queries: Realm's native library is built for Android devices only and can't
// load on this JVM. A query filters and sorts the objects of one class in the in-memory store.
package io.realm

enum class Sort { ASCENDING, DESCENDING }

class RealmQuery<E : RealmModel> internal constructor(private val store: Store, private val clazz: Class<E>) {
    private val conditions = ArrayList<(RealmModel) -> Boolean>()
    private var order: Comparator<RealmModel>? = null

    /** [fieldName] may follow links, as "babies.id": an object matches when one of the values reached does. */
    fun equalTo(fieldName: String, value: Long?) = where(fieldName) { if (value == null) it == null else it is Number && it.toLong() == value }

    fun equalTo(fieldName: String, value: String?) = where(fieldName) { it == value }

    fun isNull(fieldName: String) = where(fieldName) { it == null }

    fun sort(fieldName: String, sortOrder: Sort) = apply {
        val ascending = Comparator<RealmModel> { a, b -> compareAny(values(a, fieldName).firstOrNull(), values(b, fieldName).firstOrNull()) }
        order = if (sortOrder == Sort.DESCENDING) ascending.reversed() else ascending
    }

    fun min(fieldName: String): Number? =
        store.read { matches().flatMap { values(it, fieldName) }.filterIsInstance<Number>().minWithOrNull { a, b -> compareAny(a, b) } }

    fun findFirst(): E? = store.read { matches().firstOrNull() }

    /**
     * The rows are fixed at this call, whereas Realm's results are live and follow later writes.
     */
    fun findAll(): RealmResults<E> = store.read { matches() }.let { rows -> RealmResults { rows } }

    private fun where(fieldName: String, test: (Any?) -> Boolean) = apply {
        // An unknown field throws only while rows are being filtered, so on an empty table it goes
        // unnoticed; Realm throws as soon as equalTo is called.
        conditions.add { row -> values(row, fieldName).any(test) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun matches(): List<E> {
        val rows = store.rows(clazz).filter { row -> conditions.all { it(row) } } as List<E>
        return order?.let { rows.sortedWith(it) } ?: rows
    }

    /** The values that a dotted path reaches from [row], through links and lists. */
    private fun values(row: Any?, path: String): List<Any?> {
        if (row == null) return emptyList()
        val value = Model.field(row.javaClass, path.substringBefore('.')).get(row)
        return when {
            '.' !in path -> listOf(value)
            value is RealmList<*> -> value.flatMap { values(it, path.substringAfter('.')) }
            else -> values(value, path.substringAfter('.'))
        }
    }
}

/** Realm's order: null first, then by value. */
@Suppress("UNCHECKED_CAST")
internal fun compareAny(a: Any?, b: Any?): Int = compareValues(a as Comparable<Any>?, b as Comparable<Any>?)
