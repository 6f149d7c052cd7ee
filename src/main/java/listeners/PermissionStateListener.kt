/*
 * Receives the permission state changes that EventBus posts to registered listeners.
 */
package listeners

interface PermissionStateListener {
    fun onPermissionStateChanged(granted: Boolean)
}
