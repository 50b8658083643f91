package mynet.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.service.quicksettings.Tile;
import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.WorkForegroundUpdater;
import androidx.work.impl.utils.WorkProgressUpdater;
import com.lorneto.client.MainActivity;
import com.lorneto.client.PlatformBridge;
import com.lorneto.client.system.BackgroundSyncWorker;
import com.lorneto.client.system.MyNetTileService;
import com.lorneto.client.vpn.MyNetVpnService;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start: the phone and the Dart side around the app, under Robolectric. It starts the loopback
 * servers (API, rules mirror, update download) with a trusted certificate, launches MainActivity as
 * Android does, creates MyNetVpnService and answers the app's bind with its binder, and then reads
 * the call file given by -Dcalls=FILE, one JSON object a line:
 * <ul>
 * <li>{"method":"startVpn","args":{...}} is sent through the platform channel as Dart sends it; the
 *     reply, error or notImplemented is printed. "as":"NAME" keeps the reply for ${NAME} in later lines.
 * <li>{"system":"boot"|"tileClick"|"periodicSync"|"screenOff"|"screenOn"} plays the system: boot
 *     broadcast, quick-settings tile click, a run of the scheduled periodic rule sync, screen change.
 * <li>{"system":"idle","on":B}, "link" ("uri"), "background", "foreground", "trimMemory" ("level"),
 *     "lowMemory", "network" ("transport", "iface", "address"), "restart": Doze, a link handed to the
 *     running activity, the user leaving and coming back, memory trims, a default network change, the
 *     sticky service's restart.
 * <li>{"system":"wait","ms":N} lets N ms pass.
 * </ul>
 * ${API_URL}, ${MIRROR_URL}, ${DOWNLOAD_URL} and ${DOWNLOAD_SHA256} name the servers. Everything the
 * app pushes to Dart is printed as it comes. As the system it delivers the app's service starts to
 * the service, and as the user it accepts the VPN consent screen, passes the biometric prompt and allows
 * installs from this app when the app asks.
 * Run: mvn -q test -Dtest=HostSession -Dcalls=FILE (named so that a plain mvn test leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class HostSession {
    private static final long CALL_TIMEOUT_MS = Long.getLong("call.timeout.ms", 60_000);
    private final Map<String, String> vars = new HashMap<>();
    private final Intent consentIntent =
            new Intent("android.net.VpnService.CONSENT").setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
    private Application app;
    private Activity activity;
    private ActivityController<MainActivity> screen;
    private ConnectivityManager connectivity;
    private MyNetVpnService vpnService;
    private MyNetTileService tileService;
    private Intent bind;
    private NotificationManager notifications;
    private Map<Integer, String> shown = new HashMap<>();
    private int startId;
    private long clock;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) throw new IllegalArgumentException("give the call file: -Dcalls=FILE");
        List<String> lines = Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8);
        app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's content providers at process start (WorkManager's start-up among them).
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        notifications = app.getSystemService(NotificationManager.class);
        AndroidKeyStoreStandIn.install();
        LoopbackTls.trust();
        vars.put("API_URL", ApiServer.start());
        vars.put("MIRROR_URL", RulesMirrorServer.start(new File(System.getProperty("mirror.dir", "src/main/assets/rules"))));
        UpdateDownloadServer download = UpdateDownloadServer.start();
        vars.put("DOWNLOAD_URL", download.url);
        vars.put("DOWNLOAD_SHA256", download.sha256);
        vars.forEach((k, v) -> print("server " + k + " = " + v));
        // No consent yet: the app must ask, and the user accepts (see pump).
        ShadowVpnService.setPrepareResult(consentIntent);

        // The phone is on a validated Wi-Fi network, and has a fingerprint enrolled.
        connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities("wifi"));
        Shadow.<ShadowBiometricManager>extract(app.getSystemService(BiometricManager.class)).setCanAuthenticate(true);

        vpnService = Robolectric.buildService(MyNetVpnService.class).create().get();
        bind = new Intent(app, MyNetVpnService.class).setAction(MyNetVpnService.ACTION_BIND_AIDL);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, MyNetVpnService.class), vpnService.onBind(bind));

        screen = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
        activity = screen.get();
        BinaryMessenger messenger = ((MainActivity) activity).getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.setDartListener((channel, method, arguments) -> print("event " + method + " " + show(arguments)));
        // Dart listens from the engine's start, so it hears what the app pushes as the launch resumes.
        screen.start().postCreate(null).resume().visible().topActivityResumed(true);
        clock = System.currentTimeMillis();
        pump(200);

        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            for (Map.Entry<String, String> v : vars.entrySet()) line = line.replace("${" + v.getKey() + "}", v.getValue());
            print("> " + line);
            JSONObject step = new JSONObject(line);
            if (step.has("system")) system(step);
            else call(messenger, step);
        }
        pump(1000);
    }

    private void call(BinaryMessenger messenger, JSONObject step) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        String keep = step.optString("as", null);
        messenger.sendFromDart(PlatformBridge.CHANNEL, step.getString("method"), dart(step.opt("args")), new MethodChannel.Result() {
            @Override public void success(Object result) {
                print("< " + show(result));
                if (keep != null) vars.put(keep, result instanceof String ? (String) result : show(result));
                done.set(true);
            }

            @Override public void error(String code, String message, Object details) {
                print("< error " + code + ": " + message + (details == null ? "" : " " + show(details)));
                done.set(true);
            }

            @Override public void notImplemented() {
                print("< notImplemented");
                done.set(true);
            }
        });
        long deadline = System.currentTimeMillis() + CALL_TIMEOUT_MS;
        while (!done.get() && System.currentTimeMillis() < deadline) pump(20);
        if (!done.get()) print("< no reply within " + CALL_TIMEOUT_MS + " ms");
    }

    private void system(JSONObject step) throws Exception {
        switch (step.getString("system")) {
            case "boot":
                // Each receiver gets a fresh instance whose onReceive runs at once on this thread
                // and is handed the Application itself; Android gives a manifest receiver a
                // restricted context, on which bindService and registerReceiver throw, so a
                // receiver that binds or registers would work here but fail on a device.
                deliverToManifestReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "tileClick":
                if (tileService == null) tileService = Robolectric.buildService(MyNetTileService.class).create().get();
                tileService.onStartListening();
                tileService.onClick();
                pump(500);
                Tile tile = tileService.getQsTile();
                if (tile != null) print("system tile: state=" + tile.getState() + " subtitle=" + tile.getSubtitle());
                break;
            case "periodicSync":
                periodicSync();
                break;
            case "screenOff":
            case "screenOn":
                boolean on = step.getString("system").equals("screenOn");
                print("system: screen " + (on ? "on" : "off"));
                // Android sets the interactive state, then broadcasts SCREEN_ON/SCREEN_OFF (only on a change).
                shadowOf(app.getSystemService(PowerManager.class)).turnScreenOn(on);
                break;
            case "idle":
                print("system: Doze " + (step.getBoolean("on") ? "entered" : "left"));
                // Sets the idle mode and broadcasts ACTION_DEVICE_IDLE_MODE_CHANGED once.
                shadowOf(app.getSystemService(PowerManager.class)).setIsDeviceIdleMode(step.getBoolean("on"));
                break;
            case "link":
                print("system: link handed to the running MainActivity (new intent)");
                screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(step.getString("uri"))).setClass(app, MainActivity.class));
                break;
            case "background":
                print("system: user leaves the app (paused, stopped)");
                screen.pause().stop();
                break;
            case "foreground":
                print("system: user comes back (restarted, started, resumed)");
                screen.restart().resume();
                break;
            case "trimMemory":
                print("system: trim memory level " + step.getInt("level") + " to the activity and the service");
                activity.onTrimMemory(step.getInt("level"));
                vpnService.onTrimMemory(step.getInt("level"));
                break;
            case "lowMemory":
                print("system: low memory to the activity and the service");
                activity.onLowMemory();
                vpnService.onLowMemory();
                break;
            case "network":
                network(step.getString("transport"), step.getString("iface"), step.getString("address"));
                break;
            case "restart":
                print("system: sticky restart of MyNetVpnService (null intent)");
                // On Android a sticky restart follows the death of the process, so a new service
                // object is created and gets onCreate before this null-intent onStartCommand; here
                // the same instance is reused with all its fields intact and only onStartCommand
                // is called.
                vpnService.onStartCommand(null, 0, ++startId);
                break;
            case "wait":
                break;
            default:
                print("system: unknown " + step.getString("system"));
        }
        pump(step.optLong("ms", 500));
    }

    /** A validated physical network's capabilities; Wi-Fi is unmetered. */
    private static NetworkCapabilities capabilities(String transport) {
        boolean wifi = transport.equals("wifi");
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        for (int c : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED}) {
            shadowOf(caps).addCapability(c);
        }
        if (wifi) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        return caps;
    }

    /** The default network changes its capabilities and link properties, and the registered callbacks are told. */
    private void network(String transport, String iface, String address) {
        print("system: default network now " + transport + " on " + iface + " " + address);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities caps = capabilities(transport);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName(iface);
        link.addLinkAddress(new LinkAddress(address));
        shadowOf(connectivity).setNetworkCapabilities(network, caps);
        shadowOf(connectivity).setLinkProperties(network, link);
        // Every registered callback is told, whatever NetworkRequest it was registered with, and
        // the same Network handle is reused; Android tells only the callbacks whose request
        // matches, and a switch from Wi-Fi to cellular normally comes as a new Network with
        // onAvailable, and onLost for the old one.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, caps);
            callback.onLinkPropertiesChanged(network, link);
        }
    }

    /** The system's delivery of a broadcast to the receivers the manifest declares for it. */
    private void deliverToManifestReceivers(Intent intent) throws Exception {
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            print("system: broadcast " + intent.getAction() + " to " + info.activityInfo.name);
            Class.forName(info.activityInfo.name).asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance().onReceive(app, intent);
        }
    }

    /** Runs the scheduled unique periodic rule sync once, the way WorkManager starts a due run. */
    private void periodicSync() throws Exception {
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        // Room refuses the main thread, so the schedule is read where WorkManager reads it: off it.
        WorkSpec spec = CompletableFuture.supplyAsync(() -> {
            // The first spec listed under the unique name is taken whatever its state, so a
            // cancelled or finished spec is run too; WorkManager only starts enqueued work.
            List<WorkSpec.IdAndState> ids = wm.getWorkDatabase().workSpecDao().getWorkSpecIdAndStatesForName(BackgroundSyncWorker.UNIQUE_WORK_NAME);
            return ids.isEmpty() ? null : wm.getWorkDatabase().workSpecDao().getWorkSpec(ids.get(0).id);
        }, wm.getWorkTaskExecutor().getSerialTaskExecutor()).get();
        if (spec == null) {
            print("system periodicSync: no work scheduled as " + BackgroundSyncWorker.UNIQUE_WORK_NAME);
            return;
        }
        Configuration conf = wm.getConfiguration();
        WorkerParameters params = new WorkerParameters(UUID.fromString(spec.id), spec.input, List.of(),
                new WorkerParameters.RuntimeExtras(), spec.runAttemptCount, spec.getGeneration(), conf.getExecutor(),
                wm.getWorkTaskExecutor(), conf.getWorkerFactory(),
                new WorkProgressUpdater(wm.getWorkDatabase(), wm.getWorkTaskExecutor()),
                new WorkForegroundUpdater(wm.getWorkDatabase(), wm.getProcessor(), wm.getWorkTaskExecutor()));
        ListenableWorker worker = conf.getWorkerFactory().createWorkerWithDefaultFallback(app, spec.workerClassName, params);
        // The worker is started directly: its constraints are not checked, its state is never set
        // to RUNNING, and its result is not written back, so the run attempt count and the next
        // periodic run time in the database stay as they were, unlike a run started by
        // WorkManager.
        var future = worker.startWork();
        long deadline = System.currentTimeMillis() + CALL_TIMEOUT_MS;
        while (!future.isDone() && System.currentTimeMillis() < deadline) pump(20);
        print("system periodicSync: " + (future.isDone() ? future.get() : "no result within " + CALL_TIMEOUT_MS + " ms"));
    }

    /**
     * Lets time pass on the main looper in step with the wall clock, and plays the system and the
     * user meanwhile: service starts reach the service, the VPN consent screen and the biometric prompt
     * are passed, installs from this app are allowed when its settings screen opens.
     */
    private void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
            clock = now;
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists each bindService among the started services; binds are answered already.
                if (started.filterEquals(bind)) continue;
                if (!MyNetVpnService.class.getName().equals(started.getComponent().getClassName())) {
                    print("system: no service here for " + started);
                    continue;
                }
                print("system: service start " + started.getAction() + " " + started.getExtras());
                // No check is made that a service started with startForegroundService calls
                // startForeground; Android stops the app if that call does not come within a few
                // seconds.
                vpnService.onStartCommand(started, 0, ++startId);
            }
            if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
                print("system: biometric prompt shown, user authenticates");
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            }
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                if (started.filterEquals(consentIntent)) {
                    print("system: VPN consent shown, user accepts");
                    ShadowVpnService.setPrepareResult(null);
                    shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
                } else if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
                    print("system: user allows installs from this app");
                    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                } else {
                    print("system: activity start " + started);
                }
            }
            Map<Integer, String> posted = new HashMap<>();
            for (StatusBarNotification n : shadowOf(notifications).getActiveNotifications()) {
                String title = String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
                posted.put(n.getId(), title);
                if (!title.equals(shown.get(n.getId()))) {
                    print("system: notification " + n.getId() + " " + title + ": " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            shown = posted;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** A JSON value as Dart's standard codec delivers it: Map, List, Integer/Long, Double, String, byte[] ({"$bytes":"base64"}). */
    private static Object dart(Object json) throws Exception {
        if (json == null || json == JSONObject.NULL) return null;
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(dart(((JSONArray) json).opt(i)));
            return list;
        }
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            if (o.length() == 1 && o.has("$bytes")) return Base64.getDecoder().decode(o.getString("$bytes"));
            Map<String, Object> map = new HashMap<>();
            for (java.util.Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String k = keys.next();
                map.put(k, dart(o.opt(k)));
            }
            return map;
        }
        return json;
    }

    private static String show(Object value) {
        if (value == null) return "null";
        Object wrapped = JSONObject.wrap(value);
        if (wrapped instanceof String) return JSONObject.quote((String) wrapped);
        return wrapped == null ? value.toString() : wrapped.toString();
    }

    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
