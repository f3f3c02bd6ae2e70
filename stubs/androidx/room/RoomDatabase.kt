// Stand-in for Room's runtime RoomDatabase (androidx.room).
package androidx.room

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Base of a database class. Its generated-style `<Name>_Impl` subclass creates the tables in
 * [onCreate] and runs its statements on [openHelper]'s database; [Room.databaseBuilder] makes the
 * impl and calls [init] with the file name.
 */
abstract class RoomDatabase {

    private var helper: SQLiteOpenHelper? = null

    /** The helper of the opened file, for the impl and its DAOs; set by [init]. */
    val openHelper: SQLiteOpenHelper
        get() = helper ?: throw IllegalStateException("database not initialised")

    /** Schema version of the impl; raise it together with [onUpgrade]. */
    protected open val version: Int = 1

    /** Creates the tables in a new file. */
    protected abstract fun onCreate(db: SQLiteDatabase)

    /** No migrations are written: an old file is refused, as Room does without migrations. */
    protected open fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        throw IllegalStateException("A migration from $oldVersion to $newVersion is required")
    }

    fun init(context: Context, name: String) {
        helper = object : SQLiteOpenHelper(context, name, null, version) {
            override fun onCreate(db: SQLiteDatabase) = this@RoomDatabase.onCreate(db)

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
                this@RoomDatabase.onUpgrade(db, oldVersion, newVersion)
        }
    }

    open fun close() {
        helper?.close()
    }

    /** Makes the database class's impl, as [Room.databaseBuilder] describes it. */
    class Builder<T : RoomDatabase> internal constructor(
        private val context: Context,
        private val klass: Class<T>,
        private val name: String,
    ) {
        fun build(): T {
            // Room's naming: the class's package, then its nested names joined by '_', then "_Impl".
            val packageName = klass.`package`?.name ?: ""
            val simpleName = klass.name.removePrefix(if (packageName.isEmpty()) "" else "$packageName.")
                .replace('$', '_')
            val implName = (if (packageName.isEmpty()) "" else "$packageName.") + simpleName + "_Impl"
            val impl = try {
                @Suppress("UNCHECKED_CAST")
                Class.forName(implName, true, klass.classLoader).getDeclaredConstructor().newInstance() as T
            } catch (e: ClassNotFoundException) {
                throw RuntimeException("Cannot find implementation for ${klass.canonicalName}. $implName does not exist", e)
            }
            impl.init(context.applicationContext ?: context, name)
            return impl
        }
    }
}
