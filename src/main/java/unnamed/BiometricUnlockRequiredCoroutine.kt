/*
 * Answers a Flutter call with whether the privacy lock wants a biometric unlock now, through
 * BiometricUnlockRequiredBlock (ContextTask kind 5) on the IO dispatcher.
 */
package unnamed

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 Dispatchers.IO 上取得布尔结果，再交给 MethodChannel.Result */
suspend fun queryBiometricUnlockRequired(
    result: MethodChannel.Result,
    ctx: Context,
) {
    // The probe runs on the IO dispatcher. If it throws, result gets no reply.
    val flag = withContext(Dispatchers.IO) { BiometricUnlockRequiredBlock(ctx) }
    result.success(flag)
}
