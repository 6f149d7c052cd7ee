/*
 * Serves document queries and file opens over real files under external storage, where the
 * document id primary:<path> names the file at that path.
 */
package com.galnovex.status.saver.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

/**
 * Stands in for the device's external-storage documents provider (authority
 * com.android.externalstorage.documents), which Robolectric lacks: document ids "primary:<path>" name
 * real files under the external storage root, so a client's status folder can be granted and listed as a
 * document tree. Register it with
 * Robolectric.setupContentProvider(ExternalStorageDocumentsProvider::class.java, "com.android.externalstorage.documents").
 */
class ExternalStorageDocumentsProvider : ContentProvider() {

    @Suppress("DEPRECATION")
    private val root: File get() = Environment.getExternalStorageDirectory()

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        val documentId = DocumentsContract.getDocumentId(uri)
        return if (uri.pathSegments.last() == "children") queryChildDocuments(documentId, projection)
        else queryDocument(documentId, projection)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        openDocument(DocumentsContract.getDocumentId(uri), mode)

    /**
     * Answers null, unlike a DocumentsProvider, which gives the document's MIME type.
     */
    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    private fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?): Cursor {
        val cursor = MatrixCursor(projection ?: COLUMNS)
        fileOf(parentDocumentId).listFiles()?.forEach { addRow(cursor, it) }
        return cursor
    }

    private fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        MatrixCursor(projection ?: COLUMNS).also { addRow(it, fileOf(documentId)) }

    private fun openDocument(documentId: String, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(documentId), ParcelFileDescriptor.parseMode(mode))

    private fun addRow(cursor: MatrixCursor, file: File) {
        cursor.addRow(cursor.columnNames.map {
            when (it) {
                Document.COLUMN_DOCUMENT_ID -> "primary:" + file.relativeTo(root).path
                Document.COLUMN_DISPLAY_NAME -> file.name
                Document.COLUMN_LAST_MODIFIED -> file.lastModified()
                Document.COLUMN_SIZE -> file.length()
                // Regular files get a null MIME type, unlike the device's provider, which derives
                // one from the extension.
                Document.COLUMN_MIME_TYPE -> if (file.isDirectory) Document.MIME_TYPE_DIR else null
                else -> null
            }
        })
    }

    private fun fileOf(documentId: String): File = File(root, documentId.substringAfter("primary:"))

    companion object {
        private val COLUMNS = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE
        )
    }
}
