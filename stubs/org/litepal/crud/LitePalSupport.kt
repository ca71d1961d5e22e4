// Stand-in for LitePal's entity base class: save() inserts the entity's fields as a row.
package org.litepal.crud

import android.content.ContentValues
import org.litepal.LitePal

abstract class LitePalSupport {
    /**
     * Always inserts; LitePal updates rows already saved.
     */
    fun save(): Boolean {
        val values = ContentValues()
        LitePal.table(javaClass).forEach { values.put(it.name, it.get(this)?.toString()) }
        return LitePal.db.insert(javaClass.simpleName, null, values) != -1L
    }
}
