/*
 * Carries app-update metadata and lets it pass between Android components as a Parcelable;
 * isNewerVersionAvailable compares it with the installed version code. writeToParcel and
 * Creator.createFromParcel must handle the six fields in the same order, or values land in the
 * wrong fields.
 */
package com.galnovex.status.saver.update

import android.os.Parcel
import android.os.Parcelable
import com.galnovex.status.saver.StatusSaverApp

data class AppUpdateInfo(
    val revisions: Int,
    val minimum_app_version: Int,
    val current_app_version: Int,
    val new_features: List<String>,
    val force_update_msg: String,
    val privacy_policy_url: String
) : Parcelable {
    fun isNewerVersionAvailable(): Boolean {
        // Version code of the installed build
        val currentVersionAppCode: Int = StatusSaverApp.getInstance().getVersionCode()
        // Only a strictly higher version counts: the installed version itself returns false.
        return currentVersionAppCode < current_app_version
    }
    override fun describeContents(): Int {
        // Zero declares that the contents hold no file descriptors.
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(revisions)
        out.writeInt(minimum_app_version)
        out.writeInt(current_app_version)
        // Written as a string list so that createStringArrayList can rebuild it on the reading
        // side.
        out.writeStringList(new_features)
        out.writeString(force_update_msg)
        out.writeString(privacy_policy_url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AppUpdateInfo> = Creator()
    }

    class Creator : Parcelable.Creator<AppUpdateInfo> {
        override fun createFromParcel(parcel: Parcel): AppUpdateInfo {
            return AppUpdateInfo(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.createStringArrayList()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<AppUpdateInfo?> {
            return arrayOfNulls(size)
        }
    }
}
