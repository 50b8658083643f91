package unnamed

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.util.Log
import androidx.core.content.ContextCompat
import com.lorneto.client.vpn.MyNetVpnService

// Android platform calls under the names the handlers and the service call them by; each calls the
// one it stands for.

/** PackageManager.ResolveInfoFlags.of(MATCH_DEFAULT_ONLY) (API 33). */
object ResolveFlags {
    fun matchDefaultOnly(): PackageManager.ResolveInfoFlags =
        PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
}

/** Log.e for a message without a throwable. */
object ErrorLog {
    fun c(message: String) {
        Log.e("CidrBlock", message)
    }
}

/** Service.startForeground with the VPN notification id and the special-use type (API 34). */
object ForegroundNotifier {
    fun post(service: Service, notification: Notification) {
        service.startForeground(
            MyNetVpnService.VPN_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
        )
    }
}

/** ContextCompat.startForegroundService: a foreground-service start on O and later. */
object BootReceiverDelegate {
    fun startServiceCompat(context: Context, intent: Intent) {
        ContextCompat.startForegroundService(context, intent)
    }
}
