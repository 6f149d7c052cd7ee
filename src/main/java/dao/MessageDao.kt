package dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.galnovex.status.saver.database.Conversation
import com.galnovex.status.saver.database.MessageEntity

@Dao
interface MessageDao {

    @Insert
    fun insert(message: MessageEntity)

    /**
     * One row per sender with its newest message (SQLite takes the bare column from the MAX row).
     * Newest conversation first: the list lays out reversed from the bottom, where the newest is in view.
     */
    @Query("SELECT sender, text AS lastMessage, MAX(time) AS time FROM messages GROUP BY sender ORDER BY time DESC")
    fun getConversations(): LiveData<List<Conversation>>

    @Query("SELECT * FROM messages WHERE sender = :sender ORDER BY time ASC")
    fun getMessages(sender: String): LiveData<List<MessageEntity>>

    @Delete
    fun delete(message: MessageEntity)

    @Query("DELETE FROM messages")
    fun deleteAll()

    @Query("DELETE FROM messages WHERE sender = :sender")
    fun deleteBySender(sender: String)
}
