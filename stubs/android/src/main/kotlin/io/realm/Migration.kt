// Stands in for Realm's migration API: Realm's native library is built for Android devices only and
// can't load on this JVM. Here the model classes hold the data, and the schema records what the steps change.
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

class DynamicRealm internal constructor(private val store: Store) {
    val schema: RealmSchema get() = store.schema
}

/** The classes of a store by simple name: each stored class gets one, and a migration may add more. */
class RealmSchema internal constructor() {
    internal val classes = LinkedHashMap<String, RealmObjectSchema>()

    fun get(className: String): RealmObjectSchema? = classes[className]

    fun create(className: String): RealmObjectSchema = RealmObjectSchema().also { classes[className] = it }
}

class RealmObjectSchema internal constructor() {
    private class Column(val type: Class<*>, val attributes: Set<FieldAttribute>, var nullable: Boolean)

    private val columns = LinkedHashMap<String, Column>()

    /**
     * An existing field, like an existing class given to create, is replaced here without error,
     * where Realm throws IllegalArgumentException for both.
     */
    fun addField(fieldName: String, fieldType: Class<*>, vararg attributes: FieldAttribute) = apply {
        columns[fieldName] = Column(fieldType, attributes.toSet(), !fieldType.isPrimitive)
    }

    fun removeField(fieldName: String) = apply { columns.remove(fieldName) }

    fun setNullable(fieldName: String, nullable: Boolean) = apply { columns[fieldName]?.nullable = nullable }
}

enum class FieldAttribute { PRIMARY_KEY }
