package utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.galnovex.status.saver.AppPreferences
import com.galnovex.status.saver.R
import com.galnovex.status.saver.extensions.isAndroidR
import com.galnovex.status.saver.extensions.startActivitySafe
import com.galnovex.status.saver.extensions.supportsSaf
import com.galnovex.status.saver.fragments.onboard.OnboardFragmentArgs
import com.galnovex.status.saver.model.WaClient

const val DOCUMENTS_AUTHORITY = "com.android.externalstorage.documents"

/** Opens the onboarding screen, where the user grants access; the app's first launch is the one counted first. */
fun Fragment.requestStoragePermission() {
    val firstLaunch = AppPreferences.getInstance(requireContext()).getInt("open_count", 0) <= 1
    findNavController().navigate(
        R.id.action_to_onboard,
        OnboardFragmentArgs.Builder().setIsFirstLaunch(firstLaunch).build().toBundle()
    )
}

/**
 * From Android R, opens the system's all-files access screen for this app; before it, asks for the storage
 * permission, whose answer reaches the activity's onRequestPermissionsResult.
 */
fun Fragment.requestAccess() {
    if (isAndroidR) {
        startActivitySafe(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.fromParts("package", requireContext().packageName, null)))
    } else {
        ActivityCompat.requestPermissions(requireActivity(), PermissionUtils.storagePermissions(), PermissionUtils.STORAGE_REQUEST_CODE)
    }
}

/** The storage permission, or from Android R the all-files access that stands for it. */
fun Fragment.hasAccess(): Boolean = PermissionUtils.hasStoragePermission(requireContext())

/** Storage access and, with the document picker, a granted status folder of an installed client. */
fun Fragment.hasRequiredAccess(): Boolean {
    val context = requireContext()
    return hasAccess() && (!supportsSaf() || ClientLoader.getInstalledClients(context).any { it.hasPermissions(context) })
}

/** The document tree picker, opened at the client's status folder. */
fun Context.createPermissionIntent(client: WaClient): Intent =
    Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).putExtra(
        DocumentsContract.EXTRA_INITIAL_URI,
        DocumentsContract.buildDocumentUri(DOCUMENTS_AUTHORITY, client.documentId)
    )

/** Keeps the picked tree as a persisted read grant when it is the client's status folder. */
fun WaClient.handleResult(context: Context, result: ActivityResult): Boolean {
    val uri = result.data?.data
    if (result.resultCode != Activity.RESULT_OK || uri == null || !covers(uri.path)) return false
    context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    return true
}
