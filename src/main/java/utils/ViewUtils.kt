/*
 * View helpers: the theme's secondary color as accent, a null-or-empty adapter check, and page
 * selection observed through PagerHelper for a lifecycle owner.
 */
package utils

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.color.MaterialColors
import util.PagerHelper

/**
 * MaterialColors.getColor throws, naming this function, if the theme does not resolve
 * colorSecondary.
 */
fun Context.getAccentColor(): Int =
    MaterialColors.getColor(this, com.google.android.material.R.attr.colorSecondary, "getAccentColor")

fun RecyclerView.Adapter<*>?.isNullOrEmpty(): Boolean = this == null || itemCount == 0

fun ViewPager2.observeSelectedPage(owner: LifecycleOwner, block: (Int) -> Unit) =
    PagerHelper.addPageChangeListener(this, owner, block)
