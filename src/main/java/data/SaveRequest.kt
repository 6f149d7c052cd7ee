package data

import android.net.Uri
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.galnovex.status.saver.model.StatusType

/**
 * One save of a status: [sourceUri] and [name] identify the status, [fileName] is the saved copy.
 */
@Entity(tableName = "saved_statuses")
class SaveRequest(
    val sourceUri: Uri,
    val name: String?,
    val fileName: String,
    val type: StatusType,
    val filePath: String?,
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0
)
