package unnamed

import android.content.Context
import com.lorneto.client.PlatformBridge

// Grup için gecikme ölçümünü platform bridge üzerinden yaptırır.
internal suspend fun MeasureLatenciesCall(
    bridge: PlatformBridge,
    context: Context,
    groupIds: List<Any?>,
    subscriptionUrl: String,
    uuid: String
): Any? =
    bridge.measureGroupLatenciesInternal(context, groupIds, subscriptionUrl, uuid)
