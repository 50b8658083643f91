/*
 * Connects the Flutter method channel to the app's VPN, vault, security and system helpers.
 * register makes this object both the channel's call handler and a listener on the VPN client;
 * dispose undoes both and cancels the scope, so calls and pushes after it go nowhere. onMethodCall
 * reads and checks arguments on the calling thread. It then hands each method to a coroutine on
 * the bridge's scope: either a handler class that answers the result itself, or the io wrapper,
 * which answers with a return value. Vault reads go through withVault, and
 * performSyncAndVaultBundle is the path that writes the vault file. Pushes to Dart from any thread
 * are posted to the main looper.
 */
package com.lorneto.client

import android.app.Activity
import android.content.Context
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.lorneto.client.security.HardwareKeyManager
import com.lorneto.client.security.RaspNativeHelper
import com.lorneto.client.system.AppUpgradeInstaller
import com.lorneto.client.system.BackgroundSyncWorker
import com.lorneto.client.system.BiometricAuthHelper
import com.lorneto.client.system.BootAutostartReceiver
import com.lorneto.client.system.GallerySaver
import com.lorneto.client.system.LanProxyHelper
import com.lorneto.client.system.OemRomHelper
import com.lorneto.client.system.PrivateDnsDetector
import com.lorneto.client.system.SrsRulesetManager
import com.lorneto.client.vpn.MyNetVpnService
import com.lorneto.client.vpn.RouteExclusionHelper
import com.lorneto.client.vpn.SecureBoxCoreAdapter
import com.lorneto.client.vpn.VpnBridgeClient
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.lorneto.core.securebox.Securebox
import org.json.JSONArray
import org.json.JSONObject
import unnamed.BatteryOptimizationIgnoredCall
import unnamed.BatteryWhitelistSettingsCall
import unnamed.BiometricStatusCoroutine
import unnamed.BootAutostartCall
import unnamed.CheckNativeReadyBlock
import unnamed.CheckNativeReadyCall
import unnamed.ClearPendingInviteCall
import unnamed.DeviceFingerprintCall
import unnamed.DeviceIdCall
import unnamed.DiagnosticsMapCall
import unnamed.EnsureCoreReadyCall
import unnamed.ExtractBundledRulesCall
import unnamed.GetLanShareStatusCall
import unnamed.InviteApkTask
import unnamed.InviteAttributionCall
import unnamed.LatencyMapCall
import unnamed.LoadVaultCall
import unnamed.OemRomInfoCall
import unnamed.OpenSessionCall
import unnamed.PopKeyInfoTask
import unnamed.PrewarmCoroutine
import unnamed.PrivateDnsStatusCall
import unnamed.RuntimeLogsCall
import unnamed.SilentRaspFlagsCall
import unnamed.StartupStatusCall
import unnamed.StopTunnelCall
import unnamed.TunnelStatusCall
import unnamed.UnlockCheckCall
import unnamed.VpnPermissionQuery
import unnamed.VpnReloadCoroutine
import unnamed.VpnStartCoroutine
import unnamed.queryActiveGroupUrlTest
import unnamed.queryBiometricUnlockRequired
import unnamed.queryInstalledApps
import unnamed.sealSession
import unnamed.syncBundle
import unnamed.syncVault

/**
 * The app side of the Flutter channel [CHANNEL]: each method runs one handler on this bridge's own
 * scope; VPN events and upgrade progress are pushed to Dart on the main thread.
 */
class PlatformBridge(private val activity: Activity, val vpnClient: VpnBridgeClient) :
    VpnBridgeClient.EventListener, MethodChannel.MethodCallHandler {
    /**
     * Helpers that outlive a screen get the application context; the activity is used only where a
     * screen is opened or an activity result is needed.
     */
    private val appContext: Context = activity.applicationContext
    /** A handler that throws has sent no reply; the failure is logged instead of ending the app. */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { _, e -> Log.w(TAG, "channel call failed", e) },
    )
    /**
     * Every push to Dart runs through this handler, so invokeMethod always happens on the main
     * thread whatever thread the VPN client or a helper calls from.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null before register and after dispose; pushToDart then drops its message silently.
     */
    private var channel: MethodChannel? = null
    /** The permission request waiting for the answer to the VPN consent screen. */
    private var pendingVpnPermission: CompletableDeferred<Boolean>? = null
    /**
     * Created together with the bridge; syncRulesFromMirror calls it on the IO dispatcher.
     */
    val srsManager = SrsRulesetManager(appContext)

    /**
     * Must run before any Dart call or pushed event can be delivered. Until channel is set,
     * pushToDart has nowhere to send. Calling it twice replaces the channel and adds the same
     * listener again.
     */
    fun register(flutterEngine: FlutterEngine) {
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .also { it.setMethodCallHandler(this) }
        vpnClient.addListener(this)
    }

    /**
     * Cancelling the scope first stops handlers still running before the VPN connection is
     * released. Clearing the handler and the channel means events posted later find a null channel
     * and are dropped.
     */
    fun dispose() {
        scope.cancel()
        vpnClient.removeListener(this)
        vpnClient.unbind()
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /** Back from the foreground: Dart gets a lifecycle refresh (it then reads status and lock). */
    fun onAppResumed() {
        vpnClient.emitLifecycleRefresh("foreground")
    }

    /**
     * Called with the activity's result for VPN_PERMISSION_REQUEST; with no request waiting it
     * does nothing. Clearing the field leaves the slot free for the next request.
     */
    fun onVpnPermissionActivityResult(granted: Boolean) {
        pendingVpnPermission?.complete(granted)
        pendingVpnPermission = null
    }

    /**
     * May be called on any thread; pushToDart moves it to the main looper.
     */
    override fun onVpnEvent(payload: Map<String, Any?>) = pushToDart("onVpnEvent", payload)

    /**
     * channel is read only when the posted block runs, so a push queued just before dispose is
     * dropped rather than sent.
     */
    private fun pushToDart(method: String, payload: Any?) {
        mainHandler.post { channel?.invokeMethod(method, payload) }
    }

    /** True when VPN consent exists, else asks with [VPN_PERMISSION_REQUEST] and waits for the answer. */
    internal suspend fun requestVpnPermission(context: Context): Boolean {
        // prepare returns null once the user has already consented, so no screen is shown and the
        // answer is true at once.
        val intent = VpnService.prepare(context) ?: return true
        return withContext(Dispatchers.Main) {
            val waiter = CompletableDeferred<Boolean>()
            // Only one request fits in the slot. A request still waiting is answered false, so its
            // caller does not hang when a newer request takes over.
            pendingVpnPermission?.complete(false)
            pendingVpnPermission = waiter
            // The answer arrives through onVpnPermissionActivityResult, which completes waiter;
            // await suspends without blocking the main thread.
            activity.startActivityForResult(intent, VPN_PERMISSION_REQUEST)
            waiter.await()
        }
    }

    /**
     * Thrown while arguments are read inside onMethodCall, and turned there into an
     * INVALID_ARGUMENT reply that names key.
     */
    private class MissingArgument(val key: String) : Exception()

    /**
     * A missing key and a key sent as null are treated alike. A value of the wrong type fails as
     * ClassCastException once it is used as T. onMethodCall maps that to INVALID_ARGUMENT when it
     * happens before a coroutine is launched.
     */
    private fun <T> MethodCall.required(key: String): T = argument<T>(key) ?: throw MissingArgument(key)

    /**
     * Takes any Number, since a Dart int may arrive as Integer or Long; a Long 30 becomes 30, and
     * values beyond Int range are truncated by toInt.
     */
    private fun MethodCall.int(key: String): Int = required<Number>(key).toInt()

    /**
     * The whole argument object must be a map. Anything else, including no arguments at all, is
     * reported as a missing options argument. Keys and values are not checked here.
     */
    @Suppress("UNCHECKED_CAST")
    private fun MethodCall.options(): Map<String, Any?> =
        arguments as? Map<String, Any?> ?: throw MissingArgument("options")

    /** Runs a direct helper call on the IO dispatcher and answers with its value or its failure. */
    private fun io(method: String, result: MethodChannel.Result, block: suspend () -> Any?) {
        /**
         * The coroutine runs on the main-dispatched scope, so result is answered on the main
         * thread while block runs on IO. Every exception from block becomes a CALL_FAILED reply
         * whose message starts with the method name, e.g. "urlTestGroup: timeout".
         */
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { block() } }
                .onSuccess { result.success(it) }
                .onFailure { result.error("CALL_FAILED", "$method: ${it.message}", null) }
        }
    }

    /**
     * Arguments are read synchronously before any launch, so MissingArgument and early
     * ClassCastException reach the catch clauses below. Anything thrown later inside a coroutine
     * goes to that handler's own reply or to the scope's logging handler.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val ctx = appContext
        // Inside a launch block this means the CoroutineScope, so the bridge and the context are
        // captured here to be passed to the handler classes.
        val bridge = this
        try {
            when (call.method) {
                "startVpn" -> call.options().let { scope.launch { VpnStartCoroutine(result, bridge, it).run() } }
                "reloadVpn" -> call.options().let { scope.launch { VpnReloadCoroutine(result, bridge, it).run() } }
                "stopVpn" -> scope.launch { StopTunnelCall(result, bridge) }
                "getVpnStatus" -> scope.launch { TunnelStatusCall(result, bridge) }
                "requestVpnPermission" -> scope.launch { VpnPermissionQuery(result, bridge, activity) }
                "runDiagnostics" -> (call.argument<String>("targetsJson") ?: "{}").let {
                    // A missing targetsJson runs the diagnostics with an empty JSON object.
                    scope.launch { DiagnosticsMapCall(bridge, result, it).invoke() }
                }
                "runUnlockCheck" -> (call.argument<String>("targetsJson") ?: "{}").let {
                    // Here this is the launched coroutine's scope, not the bridge, and it is what
                    // the handler receives.
                    scope.launch { UnlockCheckCall(bridge, result, it).run(this) }
                }
                "getRuntimeLogs" -> call.int("limit").let { scope.launch { RuntimeLogsCall(result, it, bridge, ctx) } }
                "measureGroupLatencies" -> {
                    // All three are read before launching, so a missing one is reported as
                    // INVALID_ARGUMENT instead of failing inside the coroutine.
                    val groupIds = call.required<List<Any?>>("groupIds")
                    val subscriptionUrl = call.required<String>("subscriptionUrl")
                    val uuid = call.required<String>("uuid")
                    scope.launch { LatencyMapCall(result, bridge, ctx, groupIds, subscriptionUrl, uuid) }
                }
                "urlTestActiveGroup" -> call.required<String>("groupSlug").let {
                    scope.launch { queryActiveGroupUrlTest(result, bridge, ctx, it) }
                }
                "urlTestGroup" -> call.required<String>("groupSlug").let {
                    // These one-line VPN client calls go through io and reply with the call's
                    // return value; setScreenState and emitLifecycleRefresh reply true because
                    // they return nothing useful.
                    io(call.method, result) { vpnClient.urlTestGroup(it) }
                }
                "triggerHotSwitch" -> call.required<String>("reason").let {
                    io(call.method, result) { vpnClient.triggerHotSwitch(it) }
                }
                "setScreenState" -> call.required<Boolean>("screenOn").let {
                    io(call.method, result) { vpnClient.setScreenState(it); true }
                }
                "emitLifecycleRefresh" -> call.required<String>("trigger").let {
                    io(call.method, result) { vpnClient.emitLifecycleRefresh(it); true }
                }
                "getLanShareStatus" -> {
                    // The handler is built before launch, so enabled and port are checked
                    // synchronously. regeneratePin defaults to false and maxConnections to
                    // LanProxyHelper.MAX_CONNECTIONS.
                    val handler = GetLanShareStatusCall(
                        bridge, call, ctx,
                        call.required("enabled"),
                        call.int("port"),
                        call.argument("username"),
                        call.argument("pin"),
                        call.argument("regeneratePin") ?: false,
                        call.argument<Number>("maxConnections")?.toInt() ?: LanProxyHelper.MAX_CONNECTIONS,
                    )
                    // run executes on IO, and its value is sent as the reply back on the main
                    // thread.
                    scope.launch { result.success(withContext(Dispatchers.IO) { handler.run() }) }
                }
                "sealLocalSession" -> call.required<String>("plaintext").let {
                    scope.launch { sealSession(ctx, it, result) }
                }
                "openLocalSession" -> call.required<String>("sealed").let {
                    scope.launch { OpenSessionCall(ctx, result, it).run() }
                }
                "getPoPKeyInfo" -> scope.launch { PopKeyInfoTask(result).run() }
                "getDeviceId" -> scope.launch { DeviceIdCall(result, ctx).invoke() }
                "getDeviceFingerprint" -> scope.launch { DeviceFingerprintCall(result, ctx).invoke() }
                "getSilentRaspFlags" -> scope.launch { SilentRaspFlagsCall(result, bridge, ctx).invoke() }
                "getPrivateDnsStatus" -> scope.launch { PrivateDnsStatusCall(result, ctx).invoke() }
                "openPrivateDnsSettings" -> io(call.method, result) {
                    PrivateDnsDetector.openPrivateDnsSettings(activity)
                }
                "getOemRomInfo" -> scope.launch { OemRomInfoCall(result).run() }
                "isBatteryOptimizationIgnored" -> scope.launch { BatteryOptimizationIgnoredCall(result, ctx).run() }
                "openBatteryWhitelistSettings" -> (call.argument<String>("language") ?: "zh-CN").let {
                    // A missing language falls back to zh-CN, the same default loadVaultSummary
                    // and performSyncAndVaultBundle use.
                    scope.launch { BatteryWhitelistSettingsCall(ctx, result, it).run() }
                }
                "openVpnSystemSettings" -> io(call.method, result) { OemRomHelper.openVpnSystemSettings(activity) }
                "getBiometricStatus" -> scope.launch { BiometricStatusCoroutine(result, ctx).run() }
                "isBiometricUnlockRequired" -> scope.launch { queryBiometricUnlockRequired(result, ctx) }
                "setPrivacyLockEnabled" -> {
                    val enabled = call.required<Boolean>("enabled")
                    // graceSeconds is optional and falls back to
                    // BiometricAuthHelper.DEFAULT_GRACE_SECONDS; enabled is required.
                    val grace = call.argument<Number>("graceSeconds")?.toInt()
                        ?: BiometricAuthHelper.DEFAULT_GRACE_SECONDS
                    io(call.method, result) { BiometricAuthHelper.setPrivacyLockEnabled(ctx, enabled, grace) }
                }
                "authenticateBiometric" -> BiometricAuthHelper.authenticate(
                    activity,
                    call.argument<String>("reason") ?: "",
                    call.argument<Boolean>("allowDeviceCredential") ?: true,
                ) { ok, error -> mainHandler.post { result.success(mapOf("authenticated" to ok, "error" to error)) } }
                "markBiometricUnlocked" -> io(call.method, result) { BiometricAuthHelper.markUnlocked(ctx); true }
                "getInviteAttribution" -> scope.launch { InviteAttributionCall(result, ctx).invoke() }
                "clearPendingInvite" -> scope.launch { ClearPendingInviteCall(result, ctx).invoke() }
                "prepareInviteApk" -> call.required<String>("inviteCode").let {
                    scope.launch { InviteApkTask(ctx, result, it).run() }
                }
                "syncVaultBundle", "syncVault" -> {
                    // Both method names share this argument reading. A missing sync means true and
                    // a missing nonce an empty string, while signingSecret is required.
                    val userId = call.required<String>("userId")
                    val baseUrl = call.required<String>("baseUrl")
                    val deviceId = call.required<String>("deviceId")
                    val sync = call.argument<Boolean>("sync") ?: true
                    val nonce = call.argument<String>("nonce") ?: ""
                    val secret = call.required<String>("signingSecret")
                    // syncVaultBundle hands the result to syncBundle inside a plain launch, which
                    // answers it itself; syncVault runs on IO through io and replies with its
                    // return value.
                    if (call.method == "syncVaultBundle") {
                        scope.launch { syncBundle(bridge, userId, baseUrl, deviceId, sync, nonce, secret, result) }
                    } else {
                        io(call.method, result) { syncVault(bridge, userId, baseUrl, deviceId, sync, nonce, secret) }
                    }
                }
                "loadVaultSummary" -> (call.argument<String>("locale") ?: "zh-CN").let {
                    scope.launch { LoadVaultCall(bridge, result, it).run() }
                }
                "prewarmPolicyGroup" -> {
                    // groupSlug, timeoutSec and rounds are required and are checked before launch;
                    // a missing baseUrl becomes an empty string.
                    val handler = PrewarmCoroutine(
                        bridge, ctx, call.required("groupSlug"), call.argument<String>("baseUrl") ?: "",
                        call.int("timeoutSec"), call.int("rounds"), result,
                    )
                    scope.launch { handler.run() }
                }
                "checkNativeReady" -> scope.launch { CheckNativeReadyCall(result, ctx) }
                "ensureCoreReady" -> call.required<Number>("timeoutMs").toLong().let {
                    // timeoutMs accepts any Number and is widened to Long.
                    scope.launch { EnsureCoreReadyCall(result, ctx, it) }
                }
                "getStartupStatus" -> {
                    val completed = call.required<Boolean>("startupCompleted")
                    val attempts = call.int("startupAttempts")
                    scope.launch { StartupStatusCall(result, ctx, completed, attempts) }
                }
                "getInstalledApps" -> (call.argument<Boolean>("forceRefresh") ?: false).let {
                    scope.launch { queryInstalledApps(result, ctx, it) }
                }
                "extractBundledRules" -> scope.launch { ExtractBundledRulesCall(result, bridge) }
                "syncRulesFromMirror" -> {
                    // Without baseUrl the rulesets come from
                    // SrsRulesetManager.DEFAULT_MIRROR_BASE_URL; the sync outcome goes back to
                    // Dart as a map.
                    val baseUrl = call.argument<String>("baseUrl") ?: SrsRulesetManager.DEFAULT_MIRROR_BASE_URL
                    val force = call.argument<Boolean>("force") ?: false
                    io(call.method, result) { srsManager.syncFromMirror(baseUrl, force).toMap() }
                }
                "scheduleBackgroundSync" -> {
                    // A missing intervalHours uses BackgroundSyncWorker.DEFAULT_INTERVAL_HOURS.
                    // mirrorUrl picks the overload, so an absent URL leaves the choice of mirror
                    // to the worker.
                    val hours = call.argument<Number>("intervalHours")?.toLong()
                        ?: BackgroundSyncWorker.DEFAULT_INTERVAL_HOURS
                    val mirrorUrl = call.argument<String>("mirrorUrl")
                    io(call.method, result) {
                        if (mirrorUrl != null) BackgroundSyncWorker.schedule(ctx, hours, mirrorUrl)
                        else BackgroundSyncWorker.schedule(ctx, hours)
                        true
                    }
                }
                "setBootAutostart" -> call.required<Boolean>("enabled").let {
                    scope.launch { BootAutostartCall(ctx, result, it).run() }
                }
                "isBootAutostartEnabled" -> io(call.method, result) { BootAutostartReceiver.isAutostartEnabled(ctx) }
                "downloadAndInstallUpdate" -> {
                    // Progress callbacks may come from the IO thread; pushToDart posts them to
                    // Dart as onUpgradeProgress, while the final outcome is the call's reply as a
                    // map.
                    val url = call.required<String>("url")
                    val sha256 = call.required<String>("sha256")
                    val version = call.required<String>("version")
                    io(call.method, result) {
                        AppUpgradeInstaller(activity)
                            .downloadAndInstallApk(url, sha256, version) { pushToDart("onUpgradeProgress", it) }
                            .toMap()
                    }
                }
                "canRequestPackageInstalls" -> io(call.method, result) {
                    // Uses appContext; installing an update and opening the settings screen use
                    // the activity instead.
                    AppUpgradeInstaller(ctx).canRequestPackageInstalls()
                }
                "openInstallUnknownAppsSettings" -> io(call.method, result) {
                    AppUpgradeInstaller(activity).openInstallUnknownAppsSettings()
                }
                "saveImageToGallery" -> {
                    // bytes must arrive as a byte array, which is what a Dart Uint8List becomes;
                    // mimeType defaults to image/png.
                    val bytes = call.required<ByteArray>("bytes")
                    val name = call.required<String>("displayName")
                    val mimeType = call.argument<String>("mimeType") ?: "image/png"
                    io(call.method, result) { GallerySaver.saveImageToGallery(ctx, bytes, name, mimeType) }
                }
                "wipeVaultMaterial" -> (call.argument<Boolean>("removePoPKey") ?: false).let {
                    io(call.method, result) { HardwareKeyManager.wipeVaultMaterial(ctx, it) }
                }
                else -> result.notImplemented()
            }
        } catch (e: MissingArgument) {
            // The reply names the key, e.g. "missing argument: uuid".
            result.error("INVALID_ARGUMENT", "missing argument: ${e.key}", null)
        } catch (e: ClassCastException) {
            // Raised when an argument has the wrong type, such as a String sent for port, provided
            // the cast happens before a coroutine is launched.
            result.error("INVALID_ARGUMENT", e.message, null)
        }
    }

    /**
     * Readies the native core through CheckNativeReadyBlock; withVault and
     * performSyncAndVaultBundle call this as their first step.
     */
    fun ensureNativeCoreReady(context: Context): Boolean = CheckNativeReadyBlock(context)

    /** Opens the vault file with this device's key and id; the key copy is wiped afterwards. */
    internal fun <T> withVault(context: Context, block: (key: ByteArray, uid: String, data: ByteArray) -> T): T {
        // The returned Boolean is ignored, so reading continues whatever it reports.
        ensureNativeCoreReady(context)
        // The vault lives in noBackupFilesDir, which Android excludes from backups. readBytes
        // throws if the file was never written, and that exception reaches the caller before any
        // key is fetched.
        val data = File(context.noBackupFilesDir, VAULT_FILENAME).readBytes()
        // Fetched only after the file read has succeeded, so a missing vault never causes a key to
        // be created here.
        val key = HardwareKeyManager.getOrCreateVaultDek(context)
        try {
            return block(key, RaspNativeHelper.getDeviceIdentifier(context), data)
        } finally {
            // Zeroing in finally clears the key even when block throws. block must not keep the
            // array, since it holds only zeros afterwards.
            key.fill(0)
        }
    }

    /**
     * The core returns JSON text, which is converted to plain maps and lists that the channel
     * codec can send.
     */
    internal fun loadVaultSummary(locale: String): Map<String, Any?> =
        withVault(appContext) { key, uid, data ->
            jsonObjectToMap(JSONObject(SecureBoxCoreAdapter.loadVaultSummary(key, uid, data, locale)))
        }

    /** The start/reload payload: the core config built from the vault with Dart's options, plus those options. */
    fun buildRamTunnelPayload(options: Map<String, Any?>, rulesDirPath: String): String {
        // Option readers: missing or blank strings take the default, and a value of the wrong type
        // counts as missing rather than failing, so mtu sent as "1400" becomes DEFAULT_MTU. list
        // drops null entries and turns the rest into strings.
        fun str(key: String, default: String) = options[key]?.toString()?.takeIf { it.isNotBlank() } ?: default
        fun flag(key: String, default: Boolean) = options[key] as? Boolean ?: default
        fun num(key: String, default: Int) = (options[key] as? Number)?.toInt() ?: default
        fun list(key: String) = (options[key] as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()
        // policyGroupSlug wins over groupId; with neither present, the id is an empty string.
        val groupId = (options["policyGroupSlug"] ?: options["groupId"])?.toString().orEmpty()
        // Dart's fake-IP whitelist is merged with RouteExclusionHelper's bypass domains. The
        // result goes only into the transport payload, not into the settings used for the vault
        // config.
        val fakeIpWhitelist = RouteExclusionHelper.mergeFakeIpBypassDomains(list("fakeIpWhitelist"))
        // Keys and values are turned into strings, so a null value becomes the text "null".
        val scenarioRules = (options["scenarioRules"] as? Map<*, *>)
            ?.entries?.associate { it.key.toString() to it.value.toString() } ?: emptyMap()
        // These settings feed the vault config, and the same entries are read back by cast below,
        // so every type here must match its cast there or the build throws ClassCastException.
        // lanMaxConnections is clamped, so 0 becomes 1 and anything above MAX_CONNECTIONS becomes
        // MAX_CONNECTIONS. lanPassword keeps a blank value, unlike the str fields.
        val settings = mapOf(
            "groupId" to groupId,
            "routingMode" to str("routingMode", "smart"),
            "engineMode" to str("engineMode", "smart"),
            "preferIpv4" to flag("preferIpv4", true),
            "mtu" to num("mtu", MyNetVpnService.DEFAULT_MTU),
            "antiAdEnabled" to flag("antiAdEnabled", false),
            "killSwitchEnabled" to flag("killSwitchEnabled", false),
            "captivePortalBypass" to flag("captivePortalBypass", false),
            "tlsFragmentEnabled" to flag("tlsFragmentEnabled", false),
            "echEnabled" to flag("echEnabled", false),
            "enableLanShare" to flag("enableLanShare", false),
            "lanPort" to num("lanPort", LanProxyHelper.DEFAULT_PORT),
            "lanUsername" to str("lanUsername", LanProxyHelper.DEFAULT_USERNAME),
            "lanPassword" to (options["lanPassword"]?.toString() ?: ""),
            "lanMaxConnections" to num("lanMaxConnections", LanProxyHelper.MAX_CONNECTIONS)
                .coerceIn(1, LanProxyHelper.MAX_CONNECTIONS),
            "includePackages" to list("includePackages"),
            "excludePackages" to list("excludePackages"),
            "enableProbeInbound" to flag("enableProbeInbound", true),
            "srsDirPath" to rulesDirPath,
            "customDirectDomains" to list("customDirectDomains"),
            "customProxyDomains" to list("customProxyDomains"),
            "customBlockDomains" to list("customBlockDomains"),
            "scenarioRules" to scenarioRules,
        )
        // The vault is opened inside withVault, so the key is zeroed as soon as the config string
        // has been built.
        val config = withVault(appContext) { key, uid, data ->
            SecureBoxCoreAdapter.buildInMemoryConfigFromVault(key, uid, data, settings)
        }
        // Most values come from settings, so the config and the transport payload agree; the list
        // values are read again from options, which gives the same lists.
        return SecureBoxCoreAdapter.buildTunnelTransportPayload(
            groupId = groupId,
            routingMode = settings["routingMode"] as String,
            engineMode = settings["engineMode"] as String,
            preferIpv4 = settings["preferIpv4"] as Boolean,
            mtu = settings["mtu"] as Int,
            fakeIpWhitelist = fakeIpWhitelist,
            customDirectDomains = list("customDirectDomains"),
            customProxyDomains = list("customProxyDomains"),
            customBlockDomains = list("customBlockDomains"),
            scenarioRules = scenarioRules,
            antiAdEnabled = settings["antiAdEnabled"] as Boolean,
            killSwitchEnabled = settings["killSwitchEnabled"] as Boolean,
            captivePortalBypass = settings["captivePortalBypass"] as Boolean,
            tlsFragmentEnabled = settings["tlsFragmentEnabled"] as Boolean,
            echEnabled = settings["echEnabled"] as Boolean,
            enableLanShare = settings["enableLanShare"] as Boolean,
            lanPort = settings["lanPort"] as Int,
            lanUsername = settings["lanUsername"] as String,
            lanPassword = settings["lanPassword"] as String,
            lanMaxConnections = settings["lanMaxConnections"] as Int,
            includePackages = list("includePackages"),
            excludePackages = list("excludePackages"),
            enableProbeInbound = settings["enableProbeInbound"] as Boolean,
            srsDirPath = rulesDirPath,
            configJson = config,
        )
    }

    /**
     * Converts recursively: nested objects become maps, arrays become lists and JSONObject.NULL
     * becomes null, so {"a":[1,null]} maps to a = [1, null]. Keys keep the order that keys()
     * yields.
     */
    fun jsonObjectToMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { jsonValue(json.opt(it)) }

    private fun jsonValue(value: Any?): Any? = when (value) {
        // JSONObject.NULL is a sentinel object, not Kotlin null, so it is mapped explicitly;
        // numbers, strings and booleans pass through unchanged.
        JSONObject.NULL -> null
        is JSONObject -> jsonObjectToMap(value)
        is JSONArray -> List(value.length()) { jsonValue(value.opt(it)) }
        else -> value
    }

    /**
     * Asks the API at baseUrl for the bundle in a sealed, signed envelope, opens and checks the
     * signed answer, seals the bundle into the vault file and answers with its summary.
     */
    fun performSyncAndVaultBundle(
        userId: String,
        baseUrl: String,
        deviceId: String,
        syncFlag: Boolean,
        nonce: String,
        signingSecret: String,
        locale: String = "zh-CN",
    ): Map<String, Any?> {
        // Readies the core before the Securebox calls below.
        ensureNativeCoreReady(appContext)
        // The plain request names the user, the device and the sync flag. Securebox seals it with
        // the signing secret, the method, BUNDLE_PATH and nonce, and the sealed envelope is what
        // gets sent.
        val payload = JSONObject().put("user_id", userId).put("device_id", deviceId).put("sync", syncFlag).toString()
        val envelope = Securebox.sealEnvelopeJSON(payload, signingSecret, "POST", BUNDLE_PATH, nonce)
        // Trailing slashes are trimmed, so a base URL with or without a final slash gives the same
        // request path.
        val connection = URL(baseUrl.trimEnd('/') + BUNDLE_PATH).openConnection() as HttpURLConnection
        val answer = try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Connecting waits up to 15 s and each read up to 30 s; a timeout throws out of this
            // method.
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("X-User-Id", userId)
            connection.setRequestProperty("X-Device-Id", deviceId)
            connection.outputStream.use { it.write(envelope.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request and waits for the status line.
            val code = connection.responseCode
            // Any status outside 2xx throws with the server's error text, e.g. "HTTP 403 denied",
            // or just "HTTP 403" when no error body arrives, and the vault file is left untouched.
            if (code !in 200..299) {
                val error = connection.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                throw IllegalStateException("HTTP $code $error".trim())
            }
            connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            // The connection is released on success and on failure alike.
            connection.disconnect()
        }
        // The answer is opened with an empty secret and Securebox's bootstrap public key for the
        // same method and path; if opening fails it throws before anything is written.
        val bundleJson = Securebox.openEnvelopeJSON(answer, "", "POST", BUNDLE_PATH, Securebox.bootstrapPubKeyBase64())
        // The bundle is sealed with the device's vault key, given here in base64, and the signing
        // secret before it is stored.
        val blob = Securebox.sealVaultBundle(
            bundleJson.toByteArray(Charsets.UTF_8),
            HardwareKeyManager.getOrCreateVaultKeyBase64(appContext),
            signingSecret,
        )
        val vault = File(appContext.noBackupFilesDir, VAULT_FILENAME)
        val tmp = File(appContext.noBackupFilesDir, "$VAULT_FILENAME.tmp")
        // Written to a temporary file first and renamed over the vault, so the vault is never left
        // half-written by this step. If the rename fails, the blob is written directly and the
        // temporary file removed.
        tmp.writeBytes(blob)
        if (!tmp.renameTo(vault)) {
            vault.writeBytes(blob)
            tmp.delete()
        }
        // The summary is read back from the file just written, through withVault with the device
        // key.
        return loadVaultSummary(locale)
    }

    /** Prewarm of each group (one round, 5 s each) read from the vault: slug → the core's result. */
    fun measureGroupLatenciesInternal(
        context: Context,
        groupIds: List<Any?>,
        subscriptionUrl: String,
        uuid: String,
    ): Any? =
        withVault(context) { key, _, data ->
            val slugs = JSONArray(groupIds.map { it.toString() }).toString()
            // 5 and 1 are the per-group timeout in seconds and the single round. The group ids are
            // turned into strings in a JSON array, and the device id from withVault is not used.
            jsonObjectToMap(JSONObject(Securebox.prewarmPolicyGroupsBatch(data, "", key, slugs, subscriptionUrl, 5, 1)))
        }

    /** The core's RASP findings for this package and signing certificate, as name → raised. */
    fun collectSilentRaspFlags(): Map<String, Boolean> {
        // The package name and the signing certificate digest go to the core, which returns a JSON
        // object. optBoolean turns any value that is neither a boolean nor the text "true" into
        // false.
        val signingSha256 = RaspNativeHelper.getApkSigningSha256Hex(appContext)
        val flags = JSONObject(Securebox.collectRASPFlags(appContext.packageName, signingSha256))
        return flags.keys().asSequence().associateWith { flags.optBoolean(it) }
    }

    companion object {
        /**
         * Must match the channel name the Dart side opens.
         */
        const val CHANNEL = "com.lorneto.client/platform"
        private const val TAG = "PlatformBridge"
        /**
         * withVault and performSyncAndVaultBundle both use this name inside noBackupFilesDir; the
         * .tmp sibling exists only while a write is in progress.
         */
        const val VAULT_FILENAME = "mynet_vault.bin"
        /**
         * The activity result for this code must be forwarded to onVpnPermissionActivityResult, or
         * requestVpnPermission keeps waiting.
         */
        internal const val VPN_PERMISSION_REQUEST = 4101
        /**
         * Appended to baseUrl and also passed to both envelope calls, so the request and the
         * envelopes name the same path.
         */
        private const val BUNDLE_PATH = "/api/v1/mobile/bundle"
    }
}
