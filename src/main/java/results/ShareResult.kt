/*
 * Share state that is ready only once loading ends and the share data exists.
 */
package results

import com.galnovex.status.saver.model.ShareData

class ShareResult(val loading: Boolean, val shareData: ShareData = ShareData.empty) {
    val ready: Boolean
        get() = !loading && shareData.hasData
}
