// Stand-in for Room's runtime entry point Room (androidx.room).
package androidx.room

import android.content.Context

/** Entry point for building a database. */
object Room {
    @JvmStatic
    fun <T : RoomDatabase> databaseBuilder(context: Context, klass: Class<T>, name: String): RoomDatabase.Builder<T> {
        require(name.isNotBlank()) { "Cannot build a database with null or empty name." }
        return RoomDatabase.Builder(context, klass, name)
    }
}
