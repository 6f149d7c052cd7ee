/*
 * Lists, saves, deletes and shares status media files for one StatusType at a time. At each step
 * it picks between the Storage Access Framework and MediaStore on scoped storage, or direct File
 * access otherwise. getStatuses reads other apps' status folders and getSavedStatuses reads the
 * app's own saves. Saving runs through saveStatusFile into writeToSavesDirectory or
 * insertIntoMediaStore; each successful save is recorded in StatusDao and, off scoped storage,
 * followed by a media scan. Deletion goes through removeStatusFile, which also drops the DAO
 * record, while sharing copies unsaved statuses into the external cache on scoped storage and
 * sorts query results newest first.
 */
package com.galnovex.status.saver.repository

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.galnovex.status.saver.extensions.isScopedStorage
import com.galnovex.status.saver.extensions.isValidStatusFile
import com.galnovex.status.saver.model.SavedStatus
import com.galnovex.status.saver.model.ShareData
import com.galnovex.status.saver.model.Status
import com.galnovex.status.saver.model.StatusQueryResult
import com.galnovex.status.saver.model.StatusType
import com.galnovex.status.saver.model.WaClient
import data.SaveRequest
import data.SaveRequests
import dao.StatusDao
import utils.ClientLoader
import utils.PermissionUtils
import utils.PreferencesHelper
import utils.UriUtils
import storage.AppStorage
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Date

/**
 * Implements StatusRepository over a Context, a StatusDao holding save records, and an AppStorage
 * used to pick the storage volume; its only state is the resolver and preferences taken at
 * construction.
 */
class StatusRepositoryImpl(
    private val context: Context,
    private val statusDao: StatusDao,
    private val storage: AppStorage
) : StatusRepository {

    private val contentResolver: ContentResolver = context.contentResolver
    /**
     * Read on each getStatuses call to decide whether viewed or already-saved statuses are left
     * out.
     */
    private val preferences = PreferencesHelper.getPreferences(context)

    override suspend fun deleteStatus(status: Status): Boolean {

        // Only SavedStatus entries, the app's own copies, can be deleted; any other Status gives
        // false without touching storage.
        return when (status) {
            is SavedStatus -> removeStatusFile(status)
            else -> false
        }

    }

    override suspend fun deleteStatuses(
        statuses: List<Status>
    ): Int {

        // The filter keeps the statuses whose removal returned true, so deletion happens as a side
        // effect of the predicate; notifyChange is turned off here so each collection is notified
        // once below.
        val removedStatuses = statuses.filterIsInstance<SavedStatus>().filter { status ->
            removeStatusFile(
                statusFile = status,
                notifyChange = false
            )
        }

        // Notify changes once
        removedStatuses.map {
            // Removed items of one type share a content Uri, so distinct() turns, for example,
            // three deleted images and one video into two notifyChange calls.
            it.type.contentUri
        }.distinct().forEach { contentUri ->
            contentResolver.notifyChange(contentUri, null)
        }

        // Counts only statuses actually removed; non-SavedStatus entries and failed deletions are
        // not included.
        return removedStatuses.size
    }

    override suspend fun saveStatus(
        status: Status,
        filePath: String?
    ): Uri? {

        // No batch timestamp or index is passed here, unlike in saveStatuses.
        val request = SaveRequests.create(status, filePath)
        // The media scan runs only when a Uri came back; a failed save returns null and scans
        // nothing.
        return saveStatusFile(request)?.also {
            scanSavedFiles(status.type)
        }

    }

    override suspend fun saveStatuses(
        statuses: List<Status>
    ): Map<Status, Uri?> {

        return when {
            // Empty input returns an empty map without reading the clock or scanning.
            statuses.isEmpty() -> HashMap()
            else -> {
                val result = HashMap<Status, Uri?>()
                // One timestamp serves the whole batch and is passed with each item's index to
                // SaveRequests.create; the index counts only the statuses left after the isSaved
                // filter.
                val now = System.currentTimeMillis()
                statuses
                    .filter { status -> !status.isSaved }
                    .forEachIndexed { i, status ->
                        val request = SaveRequests.create(status, null, now, i)
                        val savedFile = saveStatusFile(request)
                        // Failed saves are left out of the map rather than stored as null, so the
                        // keys are exactly the successful saves.
                        if (savedFile != null) {
                            result[status] = savedFile
                        }
                    }
                // Each saved type is scanned once, so five images and two videos lead to two
                // scans.
                result.keys
                    .map { it.type }
                    .toSet()
                    .forEach { scanSavedFiles(it) }

                result
            }
        }

    }

    override suspend fun getStatuses(
        type: StatusType
    ): StatusQueryResult {

        val statuses = ArrayList<Status>()
        val skipViewedStatuses = PreferencesHelper.isSkipViewedEnabled(preferences)
        val skipSavedStatuses = PreferencesHelper.isSkipSavedEnabled(preferences)
        val waClients = ClientLoader.getInstalledClients(context)

        when {
            // Branch order matters: having no installed client wins over any permission check, and
            // if neither scoped storage nor the storage permission applies, no branch runs and the
            // empty list becomes NoStatuses below.
            waClients.isEmpty() -> return StatusQueryResult(
                StatusQueryResult.ResultCode.NotInstalled
            )

            isScopedStorage() -> {
                val uriPermissions = contentResolver.persistedUriPermissions

                // On scoped storage access comes from persisted tree Uri grants, not from a
                // runtime permission.
                if (!PermissionUtils.hasPersistedAccess(uriPermissions)) {
                    return StatusQueryResult(
                        StatusQueryResult.ResultCode.PermissionError
                    )
                }

                val columns = arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                    DocumentsContract.Document.COLUMN_SIZE
                )

                // Every persisted grant is visited; non-tree grants are skipped, and for each tree
                // only its direct children are listed.
                uriPermissions.forEach { uriPermission ->
                    if (!DocumentsContract.isTreeUri(uriPermission.uri)) {
                        return@forEach
                    }

                    // May stay null; the statuses are then listed without a package name
                    val client = WaClient.entries.firstOrNull { waVariant ->
                        val path = uriPermission.uri.path
                        // The client is matched by the tree Uri path starting with a WaClient's
                        // SAF directory path; the first match in entry order wins.
                        path != null && path.startsWith(waVariant.safDirectoryPath)
                    }

                    val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                        uriPermission.uri,
                        DocumentsContract.getTreeDocumentId(uriPermission.uri)
                    )

                    contentResolver.query(childrenUri, columns, null, null, null)
                        ?.use { cursor ->
                            if (cursor.moveToFirst()) {
                                do {
                                    // Cursor indices follow the order of the columns array:
                                    // document id, display name, last modified, size.
                                    val documentId = cursor.getString(0)
                                    val name = cursor.getString(1)
                                    val date = cursor.getLong(2)
                                    val size = cursor.getLong(3)

                                    val fileUri =
                                        DocumentsContract.buildDocumentUriUsingTree(
                                            uriPermission.uri,
                                            documentId
                                        )

                                    // The name check comes first, so the DAO lookup runs only for
                                    // files of the requested type.
                                    if (type.isValidStatusFile(name)) {
                                        val isViewed = UriUtils.isViewed(date)
                                        val isSaved = statusDao.isSaved(fileUri, name)
                                        // A file is dropped only when a flag is on and its
                                        // condition holds: a viewed status with skip-viewed off is
                                        // still listed, while a saved status with skip-saved on is
                                        // not.
                                        if ((!(isViewed && skipViewedStatuses)) && (!(isSaved && skipSavedStatuses))) {
                                            statuses.add(Status(
                                                type,
                                                name,
                                                fileUri,
                                                date,
                                                size,
                                                client?.packageName,
                                                isSaved
                                            ))
                                        }
                                    }

                                } while (cursor.moveToNext())
                            }
                        }
                }

            }

            // Each resolved client's directory paths are joined under the selected volume root and
            // read directly from the file system.
            PermissionUtils.hasStoragePermission(context) -> ClientLoader.resolveClients(waClients, context).forEach { client ->
                client.directoryPath.forEach { path ->
                    val statusDir = File(getStorageRootPath(), path)
                    if (statusDir.isDirectory) {
                        // listFiles yields null for an unreadable directory, in which case ?.apply
                        // skips it.
                        statusDir.listFiles { _, name -> type.isValidStatusFile(name) }
                            ?.apply {
                                if (isNotEmpty()) {
                                    forEach { file ->
                                        val fileUri = UriUtils.getFileUri(file)
                                        val name = file.name
                                        val isSaved = statusDao.isSaved(fileUri, name)
                                        // Same keep-or-drop rule as the SAF branch, with viewed
                                        // state judged from the File itself.
                                        if ((!(UriUtils.isFileViewed(file) && skipViewedStatuses)) && (!(isSaved && skipSavedStatuses))) {
                                            statuses.add(
                                                Status(
                                                    type,
                                                    name,
                                                    fileUri,
                                                    file.lastModified(),
                                                    file.length(),
                                                    client.packageName,
                                                    isSaved
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                    }
                }
            }
        }

        return when {
            // Sorted by StatusNewestFirst, so the latest modification comes first.
            statuses.isNotEmpty() -> StatusQueryResult(
                StatusQueryResult.ResultCode.Success,
                statuses.sortedWith(StatusNewestFirst())
            )

            else -> StatusQueryResult(StatusQueryResult.ResultCode.NoStatuses)
        }

    }

    override suspend fun getSavedStatuses(
        type: StatusType
    ): StatusQueryResult {

        return when {
            // Saved statuses need the storage permission on both storage models.
            !PermissionUtils.hasStoragePermission(context) -> StatusQueryResult(
                StatusQueryResult.ResultCode.PermissionError
            )

            else -> {
                val savedStatuses = ArrayList<SavedStatus>()

                when {
                    isScopedStorage() -> {
                        // Matches any row whose relative path contains the type's relative path,
                        // because the argument is wrapped in % wildcards.
                        contentResolver.query(
                            type.contentUri,
                            arrayOf(
                                MediaStore.MediaColumns._ID,
                                MediaStore.MediaColumns.DISPLAY_NAME,
                                MediaStore.MediaColumns.DATE_MODIFIED,
                                MediaStore.MediaColumns.SIZE,
                                MediaStore.Files.FileColumns.RELATIVE_PATH
                            ),
                            MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?",
                            arrayOf("%" + type.relativePath + "%"),
                            null
                        )?.use { cursor ->
                            if (cursor.moveToFirst()) {
                                do {
                                    // The row id appended to the type's collection Uri gives each
                                    // item's content Uri.
                                    val uri = ContentUris.withAppendedId(
                                        type.contentUri, cursor.getLong(0)
                                    )
                                    savedStatuses.add(
                                        SavedStatus(
                                            type,
                                            cursor.getString(1),
                                            uri,
                                            cursor.getLong(2) * 1000,
                                            cursor.getLong(3),
                                            null
                                        )
                                    )
                                } while (cursor.moveToNext())
                            }
                        }
                    }

                    else -> {
                        // A missing or unreadable saves directory gives null, leaving the list
                        // empty and the result NoSavedStatuses.
                        val savedFiles = type.savesDirectory.listFiles { _, name ->
                            type.isValidStatusFile(name)
                        }

                        savedFiles?.forEach {
                            savedStatuses.add(
                                SavedStatus(
                                    type,
                                    it.name,
                                    UriUtils.getFileUri(it),
                                    it.lastModified(),
                                    it.length(),
                                    it.absolutePath
                                )
                            )
                        }

                    }
                }
                when {
                    savedStatuses.isNotEmpty() -> StatusQueryResult(
                        StatusQueryResult.ResultCode.Success,
                        savedStatuses.sortedWith(SavedStatusNewestFirst())
                    )

                    else -> StatusQueryResult(StatusQueryResult.ResultCode.NoSavedStatuses)
                }
            }

        }
    }

    override suspend fun shareStatus(status: Status): ShareData {

        return when {
            // Only unsaved statuses on scoped storage are copied; saved ones and every legacy file
            // are shared by their own Uri.
            isScopedStorage() && status !is SavedStatus -> {
                val externalCacheDir = context.externalCacheDir
                if (externalCacheDir != null && (externalCacheDir.exists()
                            || externalCacheDir.mkdirs())
                ) {
                    val cachedFile = File(
                        externalCacheDir,
                        status.type.getDefaultSaveName(Date().time, 0)
                    )

                    // An older cache file with the same default name is deleted first; if that
                    // delete fails, the method returns ShareData.empty.
                    val fileAvailable = !cachedFile.exists() || cachedFile.delete()
                    if (fileAvailable) {
                        // Opening the source can throw, for example for a document no longer
                        // present; runCatching turns that into null, which ends in
                        // ShareData.empty.
                        val stream = runCatching { contentResolver.openInputStream(status.fileUri) }.getOrNull()
                        if (stream != null) {
                            try {
                                stream.use { inputStream ->
                                    FileOutputStream(cachedFile).use { outputStream ->
                                        inputStream.copyTo(outputStream)
                                    }
                                    val uri = UriUtils.getFileUri(cachedFile)
                                    // Returning inside use closes the input stream before the
                                    // method exits.
                                    return ShareData(uri, status.type.mimeType)
                                }
                            } catch (e: IOException) {
                                // A copy error falls through to ShareData.empty.
                                e.printStackTrace()
                            }
                        }
                    }
                    ShareData.empty
                } else {
                    // Without a usable cache directory the original Uri is shared as is.
                    ShareData(status.fileUri, status.type.mimeType)
                }
            }

            else -> ShareData(status.fileUri, status.type.mimeType)
        }
    }

    override suspend fun shareStatuses(statuses: List<Status>): ShareData {

        return when {
            isScopedStorage() -> {
                val mimeTypes = HashMap<Uri, String>()
                // SavedStatus items are shared by their own Uri and the rest must be cached first;
                // subtract relies on Status equality.
                val savedFiles = statuses.filterIsInstance<SavedStatus>().toSet()
                val nonSavedFiles = statuses.subtract(savedFiles)

                savedFiles.forEach {
                    mimeTypes[it.fileUri] = it.type.mimeType
                }

                when {
                    nonSavedFiles.isEmpty() -> ShareData(
                        mimeTypes.keys, mimeTypes.values.toSet()
                    )

                    else -> {
                        val externalCacheDir = context.externalCacheDir
                        if (externalCacheDir != null && (externalCacheDir.exists()
                                    || externalCacheDir.mkdirs())
                        ) {
                            val now = Date().time
                            nonSavedFiles.forEachIndexed { index, status ->
                                val name = status.type.getDefaultSaveName(now, index + 1)
                                var isCached = true

                                val cachedFile = File(externalCacheDir, name)

                                if (cachedFile.exists()) {
                                    isCached = cachedFile.delete()
                                }

                                // A status whose stale cache file cannot be removed, or whose
                                // source cannot be opened or copied, is left out while the others
                                // are still shared.
                                if (isCached) {
                                    val stream = runCatching { contentResolver.openInputStream(status.fileUri) }.getOrNull()
                                    if (stream != null) {
                                        try {
                                            stream.use { inputStream ->
                                                FileOutputStream(cachedFile).use { outputStream ->
                                                    inputStream.copyTo(outputStream)
                                                }

                                                // The cache Uri is added only after a complete copy.
                                                mimeTypes[UriUtils.getFileUri(cachedFile)] = status.type.mimeType
                                            }

                                        } catch (e: IOException) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            }
                            ShareData(mimeTypes.keys, mimeTypes.values.toSet())
                        } else {
                            // When the cache directory is unavailable nothing is shared, including
                            // the saved items already collected.
                            ShareData.empty
                        }
                    }
                }
            }

            else -> {
                // Legacy storage shares every status by its own Uri without copying; duplicate
                // Uris collapse into one map key.
                val mimeTypes = HashMap<Uri, String>()
                statuses.forEach {
                    mimeTypes[it.fileUri] = it.type.mimeType
                }
                ShareData(mimeTypes.keys, mimeTypes.values.toSet())
            }
        }

    }

    private fun removeStatusFile(
        statusFile: SavedStatus,
        notifyChange: Boolean = true
    ): Boolean = if (PermissionUtils.hasStoragePermission(context)) {
        when {
            // Success here means the resolver reported at least one deleted row.
            isScopedStorage() -> contentResolver.delete(statusFile.fileUri, null, null) > 0

            statusFile.hasFile() -> {
                val file = statusFile.file

                // A file that is already gone counts as success; the MediaStore row with the same
                // DATA path is then deleted too, and its row count does not affect the result.
                if (!file.exists() || file.delete()) {
                    contentResolver.delete(
                        statusFile.type.contentUri,
                        MediaStore.Files.FileColumns.DATA + "=?",
                        arrayOf(statusFile.filePath)
                    )
                    true
                } else {
                    false
                }
            }

            else -> false
        }.also { isSuccess ->
            if (isSuccess) {
                if (notifyChange) {
                    contentResolver.notifyChange(statusFile.type.contentUri, null)
                }

                val fileName = statusFile.name
                if (!fileName.isNullOrEmpty()) {
                    // The DAO record is removed by display name, and this step is skipped for null
                    // or empty names.
                    statusDao.deleteByName(fileName)
                }

            }
        }
    } else {
        false
    }

    /**
     * Uses the selected volume's path, or the default root path when no volume is selected.
     */
    private fun getStorageRootPath() = storage.getSelectedVolume().let {
        it?.path ?: storage.getDefaultRootPath()
    }

    /**
     * Any exception from opening the source or writing, including the IOException rethrown by
     * insertIntoMediaStore, becomes null, and so does a null stream from openInputStream.
     */
    private fun saveStatusFile(saveRequest: SaveRequest): Uri? = runCatching {

        contentResolver.openInputStream(saveRequest.sourceUri)?.use { stream ->
            writeToSavesDirectory(saveRequest, stream)
                .also { savedStatusUri ->
                    if (savedStatusUri != null) {
                        // The save is recorded only after the file was written and produced a Uri.
                        statusDao.insert(saveRequest)
                    }
                }
        }

    }.getOrNull()

    private fun writeToSavesDirectory(saveRequest: SaveRequest, inputStream: InputStream): Uri? {

        when {
            isScopedStorage() -> return insertIntoMediaStore(saveRequest, inputStream)

            // Legacy writes need mounted external storage; otherwise the method returns null.
            Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() -> {
                val parentDirectory = saveRequest.type.savesDirectory
                when {
                    parentDirectory.isDirectory || parentDirectory.mkdirs() -> File(
                        parentDirectory,
                        saveRequest.fileName
                    )
                        .let { file ->
                            if (!file.exists() && file.createNewFile()) {
                                FileOutputStream(file).use { stream ->
                                    inputStream.copyTo(
                                        stream,
                                        BUFFER_SIZE
                                    )
                                }
                                return UriUtils.getFileUri(file)
                            }
                        }
                }
            }
        }
        return null

    }

    private fun insertIntoMediaStore(
        saveRequest: SaveRequest,
        inputStream: InputStream
    ): Uri? {

        // From API 29 the entry goes into the Downloads collection, below that into the type's own
        // collection.
        val contentUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Downloads.EXTERNAL_CONTENT_URI
        } else {
            saveRequest.type.contentUri
        }

        val contentValues = ContentValues().apply {
            put(MediaStore.Files.FileColumns.DISPLAY_NAME, saveRequest.fileName)
            put(
                MediaStore.Files.FileColumns.RELATIVE_PATH,
                saveRequest.type.relativePath
            )
            put(MediaStore.Files.FileColumns.MIME_TYPE, saveRequest.type.mimeType)
        }

        var savedUri: Uri? = null
        var outputStream: OutputStream? = null

        try {
            // insert can return null, in which case nothing is written and null is returned.
            savedUri = contentResolver.insert(contentUri, contentValues)
            if (savedUri != null) {
                outputStream = contentResolver.openOutputStream(savedUri)
                if (outputStream != null) {
                    inputStream.copyTo(
                        outputStream,
                        BUFFER_SIZE
                    )
                }
                // Observers are notified only after the copy has finished.
                contentResolver.notifyChange(contentUri, null)
            }
        } catch (e: IOException) {
            // Remove the incomplete entry before passing the error on
            savedUri?.let {
                contentResolver.delete(it, null, null)
            }
            throw e
        } finally {
            // The output stream is closed on every path, while the input stream belongs to the
            // caller's use block.
            outputStream?.close()
        }

        return savedUri
    }

    private fun scanSavedFiles(type: StatusType) {
        // Runs only on legacy storage, where files written directly are not yet known to
        // MediaStore.
        if (!isScopedStorage()) {
            // Scans every file in the saves directory that ends with the type's format, not just
            // the ones saved in this call.
            val paths = type.savesDirectory.listFiles { _, name ->
                name.endsWith(type.format)
            }?.map { it.absolutePath }?.toTypedArray()

            if (!paths.isNullOrEmpty()) {
                MediaScannerConnection.scanFile(
                    context, paths, arrayOf(
                        type.mimeType
                    ), null
                )
            }
        }
    }

    internal class StatusNewestFirst : Comparator<Status> {
        /**
         * Swapping the arguments sorts descending, so dateModified 200 comes before 100.
         */
        override fun compare(first: Status, second: Status): Int =
            compareValues(second.dateModified, first.dateModified)
    }

    private class SavedStatusNewestFirst : Comparator<SavedStatus> {
        /**
         * Applies the same descending order to the SavedStatus lists built by getSavedStatuses.
         */
        override fun compare(first: SavedStatus, second: SavedStatus): Int =
            compareValues(second.dateModified, first.dateModified)
    }

    companion object {
        /**
         * Buffer size in bytes for copyTo in both write paths; the share copies use copyTo's
         * default buffer.
         */
        private const val BUFFER_SIZE = 2048
    }
}
