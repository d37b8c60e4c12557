/*
 * Stand-in for MediaStore's Downloads collection (the phone's media provider), which Robolectric
 * doesn't have. Each row is a real file under the shared-storage folder that the JVM system
 * property `jaltenix.storage` names (default target/storage), at RELATIVE_PATH/DISPLAY_NAME, so
 * what the app writes to "Download/Jaltenix" can be read there and stays for the next start.
 * Serves insert, openFile, delete by id, and queries on DISPLAY_NAME and RELATIVE_PATH with = or
 * LIKE, ordered by one column. Register it with
 * Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY).
 */
package com.jaltenix.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Downloads.DISPLAY_NAME
import android.provider.MediaStore.Downloads.RELATIVE_PATH
import java.io.File

class Downloads : ContentProvider() {
    val root = File(System.getProperty("jaltenix.storage", "target/storage"))
    /** Row ids by file, handed out in the order the files are first seen. */
    private val ids = linkedMapOf<File, Long>()

    override fun onCreate() = true
    override fun getType(uri: Uri) = "application/json"

    /** Every file below the root, each with its id. */
    private fun rows(): Map<Long, File> {
        root.walkTopDown().filter { it.isFile }.sorted().forEach { ids.getOrPut(it.absoluteFile) { ids.size + 1L } }
        return ids.entries.filter { it.key.isFile }.associate { it.value to it.key }
    }

    private fun column(f: File, name: String) =
        if (name == DISPLAY_NAME) f.name else f.parentFile!!.relativeTo(root.absoluteFile).path + "/"

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val f = File(File(root, values!!.getAsString(RELATIVE_PATH)), values.getAsString(DISPLAY_NAME)).absoluteFile
        f.parentFile!!.mkdirs(); f.writeBytes(ByteArray(0))
        return ContentUris.withAppendedId(uri, ids.getOrPut(f) { ids.size + 1L })
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(rows().getValue(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

    /** Selections of the form "A=? AND B LIKE ?", where LIKE takes % as any run of characters. */
    override fun query(uri: Uri, p: Array<String>?, sel: String?, args: Array<String>?, order: String?): MatrixCursor {
        val tests = sel.orEmpty().split(" AND ").filter { it.isNotBlank() }.mapIndexed { i, part ->
            val like = part.contains(" LIKE ")
            part.substringBefore(if (like) " LIKE " else "=").trim() to
                Regex(if (like) args!![i].split("%").joinToString(".*") { Regex.escape(it) } else Regex.escape(args!![i]))
        }
        val found = rows().filter { (_, f) -> tests.all { (name, pattern) -> pattern.matches(column(f, name)) } }.entries.toMutableList()
        order?.split(" ")?.let { o -> found.sortBy { column(it.value, o[0]) }; if (o.getOrNull(1) == "DESC") found.reverse() }
        return MatrixCursor(arrayOf("_id")).apply { found.forEach { addRow(arrayOf(it.key)) } }
    }

    override fun delete(uri: Uri, sel: String?, args: Array<String>?) =
        if (rows()[ContentUris.parseId(uri)]?.delete() == true) 1 else 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
