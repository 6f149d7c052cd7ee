/*
 * Callbacks for a click on a conversation or for its deletion.
 */
package listeners

import com.galnovex.status.saver.database.Conversation

interface ConversationListener {
    fun onConversationClick(conversation: Conversation)

    fun onConversationDelete(conversation: Conversation)
}
