// Stand-in for androidx core's PermissionChecker (androidx.core.content).
package androidx.core.content

import android.content.Context
import android.content.pm.PackageManager
import android.os.Process

/** Whether this process holds a permission. */
object PermissionChecker {
    const val PERMISSION_GRANTED = 0
    const val PERMISSION_DENIED = -1
    const val PERMISSION_DENIED_APP_OP = -2

    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        if (context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
            PERMISSION_GRANTED
        } else {
            PERMISSION_DENIED
        }
}
