package base

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import util.EventBus

open class BaseActivity : AppCompatActivity() {

    fun setNavigationBarColor(color: Int) {
        window.navigationBarColor = color
    }

    /**
     * The storage permission is the only one the activity asks for; its result goes to the
     * registered fragments.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EventBus.postPermissionState(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }
}
