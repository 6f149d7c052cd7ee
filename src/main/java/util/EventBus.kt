/*
 * Keeps registered objects in insertion order, and on each post calls every one that implements
 * the matching listener interface; objects that implement neither interface are held but never
 * called.
 */
package util

import listeners.PermissionStateListener
import listeners.StatusActionListener

/**
 * Delivers events on the posting thread to the objects registered at that moment.
 */
object EventBus {
    /**
     * Because this is a set, registering the same object twice still delivers each event once.
     */
    private val subscribers = LinkedHashSet<Any>()

    fun register(subscriber: Any) {
        subscribers.add(subscriber)
    }

    fun unregister(subscriber: Any) {
        subscribers.remove(subscriber)
    }

    fun postPermissionState(granted: Boolean) {
        subscribers.filterIsInstance<PermissionStateListener>().forEach { it.onPermissionStateChanged(granted) }
    }

    fun postStatusesChanged(changed: Boolean) {
        subscribers.filterIsInstance<StatusActionListener>().forEach { it.onStatusesChanged(changed) }
    }
}
