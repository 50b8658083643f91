/*
 * Answers a Flutter method call with the biometric status map. ContextTask kind 4 calls
 * BiometricAuthHelper.getBiometricStatus on the IO dispatcher, and run passes the value on
 * unchanged to result.success.
 */
package unnamed

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the status map on the IO dispatcher and replies with it.
 */
internal class BiometricStatusCoroutine(private val result: MethodChannel.Result, private val context: Context) {

    suspend fun run() {
        // Nothing is caught here: a failure propagates and result never receives a reply.
        val status = withContext(Dispatchers.IO) {
            ContextTask(context, 4).invoke()
        }

        result.success(status)
    }

}
