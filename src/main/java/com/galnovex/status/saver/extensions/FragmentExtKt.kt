/*
 * Fragment and activity helpers. Most forward to the Context helpers only while a context or view
 * exists and otherwise do nothing. Navigation lookups resolve controllers and nav-host children by
 * container id. Fragment.startActivitySafe shares runSafely's error reporting with the Context
 * version but launches through the fragment itself.
 */
@file:JvmName("FragmentExtKt")

package com.galnovex.status.saver.extensions

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedDispatcher
import androidx.annotation.IdRes
import androidx.annotation.IntegerRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment

/**
 * Throws if the id does not hold a NavHostFragment, and first() throws NoSuchElementException when
 * the host has no child fragments.
 */
fun AppCompatActivity.getNavHostPrimaryFragment(id: Int): Fragment {
    val navHostFragment = supportFragmentManager.findFragmentById(id) as NavHostFragment
    return navHostFragment.childFragmentManager.fragments.first()
}

/**
 * Looks up the controller through the host activity, so it needs an attached fragment and a nav
 * host with that id.
 */
fun Fragment.findNavController(id: Int) = Navigation.findNavController(requireActivity(), id)

fun Fragment.getIntegerRes(@IntegerRes id: Int): Int = resources.getInteger(id)

val Fragment.onBackPressedDispatcher: OnBackPressedDispatcher
    get() = requireActivity().onBackPressedDispatcher

/**
 * When the fragment is detached, consumer is not called at all.
 */
fun Fragment.withContext(consumer: (Context) -> Unit) {
    context?.let(consumer)
}

fun Fragment.withView(consumer: (View) -> Unit) {
    view?.let(consumer)
}

/**
 * The toast is skipped without error while the fragment has no context.
 */
fun Fragment.showToast(@StringRes resId: Int, length: Int = Toast.LENGTH_SHORT) {
    context?.showToast(resId, length)
}

fun Fragment.showToastMessage(message: String, length: Int = Toast.LENGTH_SHORT) {
    context?.showToastMessage(message, length)
}


fun Fragment.startActivitySafe(
    intent: Intent?,
    onError: ((Throwable, isActivityNotFoundError: Boolean) -> Unit)? = null,
) {
    runSafely(intent, onError) {
        startActivity(it)
    }
}

/**
 * View.NO_ID returns null without querying the fragment manager.
 */
inline fun FragmentActivity.findFragmentById(@IdRes id: Int): Fragment? {
    if (id == View.NO_ID) return null
    return supportFragmentManager.findFragmentById(id)
}

inline fun Fragment.findChildFragmentById(@IdRes id: Int): Fragment? {
    return childFragmentManager.findFragmentById(id)
}
