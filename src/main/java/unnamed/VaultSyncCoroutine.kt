package unnamed

import com.lorneto.client.PlatformBridge

/** 以前六个参数调用 performSyncAndVaultBundle，其余参数取默认值 */
fun syncVault(
    bridge: PlatformBridge,
    userId: String,
    baseUrl: String,
    deviceId: String,
    syncFlag: Boolean,
    nonce: String,
    signingSecret: String,
) = bridge.performSyncAndVaultBundle(
    userId, baseUrl, deviceId, syncFlag, nonce, signingSecret,
)
