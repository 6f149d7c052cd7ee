/*
 * Outcome of a delete: whether it succeeded and whether it was cancelled.
 */
package results

class DeleteResult(val success: Boolean, val cancelled: Boolean = false)
