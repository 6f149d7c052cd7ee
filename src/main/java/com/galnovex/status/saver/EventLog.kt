package com.galnovex.status.saver

import android.util.Log

// Usage events are only written to the local log; nothing is sent anywhere.
private const val TAG = "Events"

fun trackEvent(screen: String, event: String) {
    Log.i(TAG, "$screen: $event")
}

fun logUpdateDialogClick(version: String, accepted: Boolean) {
    Log.i(TAG, "Update dialog for $version: ${if (accepted) "accepted" else "declined"}")
}

fun logUrlOpened(url: String) {
    Log.i(TAG, "Opened $url")
}
