/*
 * Upgrades the Realm schema one step at a time. Each if block matches a single old version,
 * changes the schema, and the first two increment version so the next block runs in the same call.
 * Starting from version 1, all three blocks run in order, while version 3 runs only the last one.
 * Each schema.get lookup is null-safe, so a class missing from the schema is skipped rather than
 * failing the migration.
 */
package be.cyvarix.ucm.utils

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration
import io.realm.RealmObjectSchema
import io.realm.RealmSchema

class DbMigration : RealmMigration {


    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema

        var version = oldVersion

        if (version == 1L) {
            schema.get("User")?.run {
                addField("phoneNumber", String::class.java)

                addField("mcContactConsent",     Boolean::class.java)
                addField("camilleContactConsent", Boolean::class.java)
            }
            schema.get("SignupInfos")?.apply {
                addField("phoneNumber", String::class.java)
            }
            version++
        }

        if (version == 2L) {
            // accepted is made nullable so it can hold null as well as true or false.
            schema.create("Consent")
                    .addField("id", Long::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField("titleFr", String::class.java)
                    .addField("titleDe", String::class.java)
                    .addField("accepted", Boolean::class.java).setNullable("accepted", true)

            schema.get("User")?.run {
                // The two per-user consent flags are dropped in the same step that creates the
                // Consent table.
                removeField("mcContactConsent")
                removeField("camilleContactConsent")
            }

            version++
        }

        // This is the last step, and it leaves version unchanged.
        if (version == 3L) {
            schema.get("Article")?.apply {
                addField("titleFr", String::class.java)
            }

            schema.get("Checklist")?.apply {
                addField("titleFr", String::class.java)
            }

            schema.get("ChecklistElement")?.apply {
                addField("contentFr", String::class.java)
            }
        }


    }
}
