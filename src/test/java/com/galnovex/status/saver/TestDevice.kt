package com.galnovex.status.saver

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.galnovex.status.saver.activities.StatusesActivity
import com.galnovex.status.saver.model.WaClient
import com.galnovex.status.saver.stubs.ExternalStorageDocumentsProvider
import com.galnovex.status.saver.stubs.MediaStoreProvider
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import utils.DOCUMENTS_AUTHORITY
import java.io.File
import java.time.Duration

/** The stand-in device of the tests and the start: its storage providers, installed clients and grants. */
object TestDevice {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Makes [storage] (Robolectric's external storage folder by default) the device's external storage, as
     * Environment's external-storage calls read it, and registers the storage stand-ins over it.
     */
    @Suppress("DEPRECATION")
    fun setUp(storage: File? = null): MediaStoreProvider {
        storage?.let { ShadowEnvironment.setExternalStorageDirectory(it.toPath()) }
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().absolutePath)
        Robolectric.setupContentProvider(ExternalStorageDocumentsProvider::class.java, DOCUMENTS_AUTHORITY)
        return Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }

    fun install(client: WaClient) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = client.packageName })
    }

    /** The client's scoped status folder, made on the device. */
    @Suppress("DEPRECATION")
    fun statusFolder(client: WaClient): File =
        File(Environment.getExternalStorageDirectory(), client.directoryPath.last()).apply { mkdirs() }

    fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)

    /** The user's answer on the system's all-files access screen; the device allows it until told otherwise. */
    fun allowAllFilesAccess(allowed: Boolean) {
        val mode = if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, mode)
    }

    /** Keeps a persisted read grant on the client's status folder, as the tree picker's answer does. */
    fun grantTree(client: WaClient) {
        val tree = DocumentsContract.buildTreeDocumentUri(DOCUMENTS_AUTHORITY, client.documentId)
        app.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /** Runs [block] as a device of Android [release] would, then goes back to the tests' own release. */
    fun onRelease(release: Int, block: () -> Unit) {
        val currentRelease = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", release)
        try {
            block()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", currentRelease)
        }
    }

    /** Starts the app as the launcher does, and lets its main thread settle. */
    fun launch(): ActivityController<StatusesActivity> {
        val controller = Robolectric.buildActivity(StatusesActivity::class.java).setup()
        idle()
        return controller
    }

    /** Runs what the main thread has due now. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main thread, its clock moving on, until [condition] holds; fails after five seconds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("The app did not reach the expected state")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }
}
