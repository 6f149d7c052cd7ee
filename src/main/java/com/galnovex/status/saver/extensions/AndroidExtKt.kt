/*
 * Top-level Context and String helpers, exposed to Java as the class AndroidExtKt. Launching
 * intents goes through runSafely, which hands a null intent or a thrown error to an optional
 * callback instead of letting it propagate. Other helpers check network transport, read package
 * info with the API-33 overload when available, and check or rebind MessageCatcherService's
 * notification-listener access. The rest open the Play Store with a web fallback, URL-encode and
 * decode text, compare the API level and show toasts.
 */
@file:JvmName("AndroidExtKt")

package com.galnovex.status.saver.extensions

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.service.notification.NotificationListenerService
import android.text.Spanned
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.galnovex.status.saver.StatusSaverApp
import com.galnovex.status.saver.logUrlOpened
import com.galnovex.status.saver.service.MessageCatcherService
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder

fun Context.createMarketIntent(packageName: String): Intent? = Intent(
    Intent.ACTION_VIEW,
    Uri.parse("market://details?id=$packageName")
)

/**
 * A null intent gives null, so a failed lookup passes through to startActivitySafe, which reports
 * it.
 */
fun createChooser(intent: Intent?, title: CharSequence?): Intent? {
    intent ?: return null
    return Intent.createChooser(intent, title)
}

fun Context.startActivitySafe(
    intent: Intent?,
    onError: ((Throwable, Boolean) -> Unit)? = null,
) {
    // Any exception from startActivity goes to onError. Without onError it is dropped.
    runSafely(intent, onError) {
        startActivity(it)
    }
}

/**
 * Wi-Fi always counts as connected; cellular counts only when wifiOnly is false. For example, a
 * phone on cellular alone gives false with wifiOnly = true and true with wifiOnly = false. Missing
 * capabilities give false.
 */
fun Context.isConnectedToNetwork(wifiOnly: Boolean): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = connectivityManager.activeNetwork
    val capabilities = connectivityManager.getNetworkCapabilities(network)
    return capabilities?.let {
        it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || (it.hasTransport(
            NetworkCapabilities.TRANSPORT_CELLULAR) && !wifiOnly)
    } ?: false
}

/**
 * Throws PackageManager.NameNotFoundException when the package is not installed. By default it
 * asks about this app's own package.
 */
fun PackageManager.getPackageInfoOrThrow(packageName: String = StatusSaverApp.appContext().packageName): PackageInfo {
    return if (isAtLeastApi33()) getPackageInfo(
        packageName,
        PackageManager.PackageInfoFlags.of(0)
    ) else getPackageInfo(packageName, 0)
}

// Runs the action on the intent and reports a missing intent or any thrown error to onError.
fun runSafely(
    intent: Intent?,
    onError: ((Throwable, isActivityNotFoundError: Boolean) -> Unit)?,
    doAction: (Intent) -> Unit,
) {
    // The action is skipped, and the missing intent is reported as a NullPointerException with the
    // not-found flag false.
    if (intent == null) {
        onError?.invoke(NullPointerException("input intent is null"), false)
        return
    }
    try {
        doAction.invoke(intent)
    } catch (t: Throwable) {
        // The flag is true only for ActivityNotFoundException, so callers can tell a missing
        // handler apart from other failures.
        onError?.invoke(t, t is ActivityNotFoundException)
    }
}

/**
 * Returns true only when listener access is granted and requestRebind did not throw.
 */
fun Context.tryRebindNotificationListener(): Boolean {
    return if (isNotificationListenerEnabled()) {
        try {
            val component = ComponentName(this, MessageCatcherService::class.java)
            NotificationListenerService.requestRebind(component)
            true
        } catch (t: Throwable) {
            false
        }
    } else false
}

fun Context.isNotificationListenerEnabled(): Boolean {
    // Below API 27 this checks whether the app's package appears among enabled listener packages.
    // From API 27 it asks about the MessageCatcherService component itself, and a missing
    // NotificationManager counts as false.
    return if (!isAtLeastApi27()) {
        NotificationManagerCompat.getEnabledListenerPackages(this)
            .contains(packageName)
    } else {
        val component = ComponentName(this, MessageCatcherService::class.java)
        val notificationManager = ContextCompat.getSystemService(this, NotificationManager::class.java)
        notificationManager?.isNotificationListenerAccessGranted(component) ?: false
    }
}

fun String.fromHtml(): Spanned {
    return HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)
}

/**
 * A null or empty package sends the action with no data; otherwise the data is "package:<name>".
 */
fun Context.startActionForPackage(action: String, packageName: String? = this.packageName) {
    val intent = Intent(action)
    if (!packageName.isNullOrEmpty()) {
        intent.data = Uri.fromParts("package", packageName, null)
    }
    startActivitySafe(intent)
}

/**
 * The URL is logged before launching. FLAG_ACTIVITY_NEW_TASK allows a non-activity context to
 * start it.
 */
fun Context.openUrl(url: String) {
    logUrlOpened(url)
    startActivitySafe(Intent(Intent.ACTION_VIEW, Uri.parse(url))
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

fun Context.openAppInPlayStore(appPackage: String) {
    val intent = createMarketIntent(appPackage)
    // The market intent is launched directly only when some activity resolves it. Otherwise the
    // https store page goes through startActivitySafe.
    if (intent?.resolveActivity(packageManager) != null) {
        startActivity(intent)
    } else {
        val url = "https://play.google.com/store/apps/details?id=$appPackage"
        startActivitySafe(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

/**
 * An empty argument list returns true, because all() holds for no elements.
 */
fun Context.hasPermissions(vararg permissions: String): Boolean {
    return permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}

fun Context.getDrawableCompat(@DrawableRes res: Int): Drawable? {
    return AppCompatResources.getDrawable(this, res)
}

/**
 * Returns null only for an unsupported charset. Malformed percent escapes still throw
 * IllegalArgumentException from URLDecoder.
 */
fun String.urlDecode(charset: String = "UTF-8"): String? {
    return try {
        URLDecoder.decode(this, charset)
    } catch (e: UnsupportedEncodingException) {
        null
    }
}

/**
 * Spaces become "+" and reserved characters become percent escapes in the given charset.
 */
fun String.urlEncode(charset: String = "UTF-8"): String? {
    return try {
        URLEncoder.encode(this, charset)
    } catch (e: UnsupportedEncodingException) {
        null
    }
}

/**
 * Each isAtLeastApi helper compares SDK_INT with the version code for the API level in its name.
 */
fun isAtLeastApi27(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
}

fun isAtLeastApi28(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
}

fun isAtLeastApi29(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}

fun isAtLeastApi30(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
}

fun isAtLeastApi33(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}

fun Context.showToast(@StringRes resId: Int, length: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, resId, length).show()
}

/**
 * Unlike showToast, this takes literal text and requires an explicit duration.
 */
fun Context.showToastMessage(message: String, length: Int) {
    Toast.makeText(this, message, length).show()
}
