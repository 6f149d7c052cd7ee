package results

import com.galnovex.status.saver.model.Status

/**
 * [statuses] are the statuses asked to be saved; [savedCount] how many of them were written. A selection of several
 * saved whole is [allSaved]; a single save reports through [anySaved].
 */
class SaveResult(val statuses: List<Status>, val savedCount: Int) {
    val allSaved: Boolean
        get() = statuses.size > 1 && savedCount == statuses.size

    val anySaved: Boolean
        get() = savedCount > 0
}
