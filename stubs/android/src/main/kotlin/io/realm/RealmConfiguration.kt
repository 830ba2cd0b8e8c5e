// Stands in for Realm's configuration: Realm's native library is built for Android devices only and
// can't load on this JVM. Its file path picks the in-memory store; a higher version runs the migration.
package io.realm

import java.io.File

class RealmConfiguration private constructor(
    internal val path: String,
    internal val schemaVersion: Long,
    internal val migration: RealmMigration?
) {
    class Builder {
        private val directory = checkNotNull(Realm.filesDir) { "Call Realm.init(Context) before creating a RealmConfiguration." }
        private var name = "default.realm"
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        /**
         * Takes an empty name, which Realm rejects with IllegalArgumentException.
         */
        fun name(filename: String) = apply { name = filename }

        /**
         * Takes a negative version, which Realm rejects with IllegalArgumentException.
         */
        fun schemaVersion(schemaVersion: Long) = apply { this.schemaVersion = schemaVersion }

        /** The in-memory store takes writes on every thread, so there is nothing to keep. */
        @Suppress("UNUSED_PARAMETER")
        fun allowWritesOnUiThread(allowWritesOnUiThread: Boolean) = this

        fun migration(migration: RealmMigration) = apply { this.migration = migration }

        fun build() = RealmConfiguration(File(directory, name).path, schemaVersion, migration)
    }
}
