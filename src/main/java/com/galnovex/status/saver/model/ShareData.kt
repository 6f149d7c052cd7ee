/*
 * Builds a share chooser for one or more status Uris, together with their MIME types.
 */
package com.galnovex.status.saver.model

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.galnovex.status.saver.R

class ShareData(val uris: Collection<Uri>, val mimeTypes: Collection<String>) {

    constructor(uri: Uri, mimeType: String) : this(listOf(uri), listOf(mimeType))

    val hasData: Boolean
        get() = uris.isNotEmpty()

    fun createIntent(context: Context): Intent? {
        val types = mimeTypes.distinct()
        val type = if (types.size == 1) types.first() else "*/*"
        val intent = when (uris.size) {
            // With no Uris the intent is null, so createIntent returns null, as it does for empty.
            0 -> null
            1 -> Intent(Intent.ACTION_SEND)
                .setType(type)
                .putExtra(Intent.EXTRA_STREAM, uris.first())
            else -> Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType(type)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }?.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent?.let { Intent.createChooser(it, context.getString(R.string.share)) }
    }

    companion object {
        val empty = ShareData(emptyList(), emptyList())
    }
}
