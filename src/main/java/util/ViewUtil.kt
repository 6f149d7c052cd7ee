/*
 * Visibility helpers, in which hide uses GONE so the view takes no layout space, plus a lookup of
 * the theme's colorSurface.
 */
package util

import android.content.Context
import android.view.View
import com.google.android.material.color.MaterialColors

fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

fun Context.surfaceColor(): Int =
    MaterialColors.getColor(this, com.google.android.material.R.attr.colorSurface, "surfaceColor")
