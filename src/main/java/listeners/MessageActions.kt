/*
 * Callbacks that share a message or ask to confirm its deletion.
 */
package listeners

import com.galnovex.status.saver.database.MessageEntity

interface MessageActions {
    fun shareMessage(message: MessageEntity)

    fun confirmDelete(message: MessageEntity)
}
