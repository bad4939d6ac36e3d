/*
 * Fake ContentProvider whose static tables map, filled through table(), drives query; inserts,
 * updates, deletes and type lookups do nothing.
 */
package com.peldatro.code

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/** Plays the content providers of other apps: each query answers the table set for its authority. */
class RowsProvider : ContentProvider() {
    companion object {
        val tables = HashMap<String, () -> Cursor?>()

        /**
         * Builds a new MatrixCursor on every query, so a table can be read again after a cursor is
         * closed; table(listOf("id"), listOf(1), listOf(2)) gives two rows.
         */
        fun table(columns: List<String>, vararg rows: List<Any?>): () -> Cursor = {
            MatrixCursor(columns.toTypedArray()).apply { rows.forEach { addRow(it) } }
        }
    }

    override fun onCreate() = true
    /**
     * Projection, selection and sort order are ignored, and an authority with no entry answers
     * null.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
        tables[uri.authority]?.invoke()
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
