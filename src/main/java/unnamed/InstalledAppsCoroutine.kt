/*
 * Answers a Flutter call with the installed-app list used for per-app routing. InstalledAppsBlock
 * builds it or takes it from its cache on the IO dispatcher.
 */
package unnamed

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 Dispatchers.IO 上取得列表结果，再交给 MethodChannel.Result */
suspend fun queryInstalledApps(
    result: MethodChannel.Result,
    ctx: Context,
    forceRefresh: Boolean,
) {
    // forceRefresh goes straight to InstalledAppsBlock. An exception skips the reply and propagates.
    val apps = withContext(Dispatchers.IO) { InstalledAppsBlock(ctx, forceRefresh) }
    result.success(apps)
}
