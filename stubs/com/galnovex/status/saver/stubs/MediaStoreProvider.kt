/*
 * Serves media-store inserts, queries, opens and deletes over real files under the external
 * storage root, found by walking it on each query and given ids in the order this provider first
 * sees them.
 */
package com.galnovex.status.saver.stubs

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * Stands in for the device's media store (authority "media"), which Robolectric lacks: its files are
 * real files under the external storage root, found by walking it (as the media scanner would).
 * Supports insert, openFile, query by collection (images, video, downloads) with `column LIKE ?` or
 * `column = ?`, delete, and the `create_delete_request` call behind MediaStore.createDeleteRequest.
 * Register it with Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY).
 */
class MediaStoreProvider : ContentProvider() {

    private val ids = LinkedHashMap<String, Long>()

    /** The Uris of the last delete request, deleted when the user allows it ([confirmDeleteRequest]). */
    var pendingDeletes: List<Uri> = emptyList()
        private set

    @Suppress("DEPRECATION")
    private val root: File get() = Environment.getExternalStorageDirectory()

    override fun onCreate(): Boolean = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val relativePath = values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: defaultPath(uri)
        // Only the downloads collection has its top folder checked; the device's media store also
        // limits images and video to their own top folders, for example DCIM or Pictures for
        // images.
        require(collection(uri) != "downloads" || relativePath.startsWith(Environment.DIRECTORY_DOWNLOADS + "/")) {
            "Primary directory ${relativePath.substringBefore('/')} not allowed for $uri; allowed directories are [Download]"
        }
        val folder = File(root, relativePath)
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "file"
        val base = name.substringBeforeLast('.')
        val extension = name.removePrefix(base)
        // A name already taken in the folder gets a number, as the device's media store gives it: "a (1).jpg".
        val file = generateSequence(0) { it + 1 }
            .map { File(folder, if (it == 0) name else "$base ($it)$extension") }
            .first { !it.exists() }
        folder.mkdirs()
        file.createNewFile()
        return ContentUris.withAppendedId(uri, idOf(file))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val file = fileOf(uri) ?: return null
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * The sortOrder is ignored, so rows come in walk order, while the device's media store applies
     * the requested order.
     */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        val columns = projection ?: COLUMNS
        val cursor = MatrixCursor(columns)
        rows(uri, selection, selectionArgs).forEach { (id, file) ->
            cursor.addRow(columns.map { valueOf(it, id, file) })
        }
        return cursor
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        rows(uri, selection, selectionArgs).count { (_, file) -> file.delete() }

    /**
     * Changes nothing and answers 0, unlike the device's media store, which updates the matching
     * rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun getType(uri: Uri): String? = fileOf(uri)?.let { mimeType(it.name) }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_delete_request") return null
        @Suppress("DEPRECATION")
        val clip = extras?.getParcelable<ClipData>("clip_data") ?: return null
        pendingDeletes = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        val intent = Intent("com.galnovex.status.saver.stubs.DELETE_REQUEST").apply { clipData = clip }
        return Bundle().apply {
            putParcelable("result", PendingIntent.getActivity(requireContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE))
        }
    }

    /** The user allowed the last delete request: its files are deleted. Returns how many were. */
    fun confirmDeleteRequest(): Int = pendingDeletes.sumOf { delete(it, null, null) }.also { pendingDeletes = emptyList() }

    /** The files of the Uri's collection (or the one row it names) that match the selection. */
    private fun rows(uri: Uri, selection: String?, selectionArgs: Array<out String>?): List<Pair<Long, File>> {
        // Hidden folders (such as the clients' .Statuses) are not scanned, as on a device.
        val files = root.walkTopDown().onEnter { it == root || !it.name.startsWith(".") }.filter { it.isFile }.toList()
        val single = if (uri.lastPathSegment?.toLongOrNull() != null) ContentUris.parseId(uri) else null
        // Only the first column LIKE ? or column = ? clause in the selection is honored, against
        // the first selection argument; the device's media store runs the whole SQL selection.
        val match = selection?.let { Regex("""(\w+)\s*(LIKE|=)\s*\?""", RegexOption.IGNORE_CASE).find(it) }
        return files.map { idOf(it) to it }.filter { (id, file) ->
            (single == null || id == single) && inCollection(uri, file) && (match == null ||
                matches(valueOf(match.groupValues[1], id, file)?.toString(), match.groupValues[2], selectionArgs!![0]))
        }
    }

    private fun matches(value: String?, op: String, arg: String): Boolean = value != null && if (op == "=") value == arg
    else Regex(Regex.escape(arg).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), RegexOption.IGNORE_CASE).matches(value)

    private fun valueOf(column: String, id: Long, file: File): Any? = when (column) {
        MediaStore.MediaColumns._ID -> id
        MediaStore.MediaColumns.DISPLAY_NAME -> file.name
        MediaStore.MediaColumns.DATE_MODIFIED -> file.lastModified() / 1000
        MediaStore.MediaColumns.SIZE -> file.length()
        MediaStore.MediaColumns.RELATIVE_PATH -> file.parentFile!!.relativeTo(root).path + "/"
        MediaStore.MediaColumns.MIME_TYPE -> mimeType(file.name)
        @Suppress("DEPRECATION") MediaStore.MediaColumns.DATA -> file.absolutePath
        else -> null
    }

    private fun collection(uri: Uri): String? = uri.pathSegments.getOrNull(1)

    private fun inCollection(uri: Uri, file: File): Boolean = when (collection(uri)) {
        "images" -> mimeType(file.name).startsWith("image/")
        "video" -> mimeType(file.name).startsWith("video/")
        "downloads" -> file.startsWith(File(root, Environment.DIRECTORY_DOWNLOADS))
        else -> true
    }

    private fun defaultPath(uri: Uri): String = when (collection(uri)) {
        "images" -> Environment.DIRECTORY_PICTURES
        "video" -> Environment.DIRECTORY_MOVIES
        else -> Environment.DIRECTORY_DOWNLOADS
    } + "/"

    private fun idOf(file: File): Long = ids.getOrPut(file.absolutePath) { ids.size + 1L }

    private fun fileOf(uri: Uri): File? {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return null
        return ids.entries.firstOrNull { it.value == id }?.let { File(it.key) }
    }

    /**
     * Knows only the jpg, jpeg, png and mp4 extensions; the device's media store recognizes many
     * more types.
     */
    private fun mimeType(name: String): String = when (name.substringAfterLast('.').lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "mp4" -> "video/mp4"
        else -> "application/octet-stream"
    }

    companion object {
        private val COLUMNS = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE
        )
    }
}
