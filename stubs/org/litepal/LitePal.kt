// Stand-in for the LitePal ORM on Android's own SQLite: one table per entity class, a column per field.
package org.litepal

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.lang.reflect.Field

object LitePal {
    internal lateinit var db: SQLiteDatabase

    fun initialize(context: Context) {
        db = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null)
    }

    fun where(vararg conditions: String) = FluentQuery(conditions)

    internal fun table(type: Class<*>): List<Field> {
        val fields = type.declaredFields.onEach { it.isAccessible = true }
        // Columns get no type and no id column is added, unlike LitePal, which types each column
        // by field and adds an auto-increment id.
        db.execSQL("CREATE TABLE IF NOT EXISTS ${type.simpleName} (" +
                fields.joinToString { it.name } + ")")
        return fields.toList()
    }

    class FluentQuery(private val conditions: Array<out String>) {
        fun <T> findFirst(type: Class<T>): T? {
            val fields = table(type)
            db.query(type.simpleName, null, conditions[0], conditions.drop(1).toTypedArray(), null, null, null, "1").use {
                if (!it.moveToFirst()) return null
                val entity = type.getDeclaredConstructor().newInstance()
                for (field in fields) {
                    val i = it.getColumnIndexOrThrow(field.name)
                    field.set(entity, if (field.type == Int::class.java) it.getInt(i) else it.getString(i))
                }
                return entity
            }
        }
    }
}
