/*
 * Reports the device's Private DNS state as a PrivateDnsStatus and opens a system settings screen
 * where the user can change it. On API 28 and later, inspect prefers the active network's
 * LinkProperties. It falls back to the global private_dns_mode and private_dns_specifier settings
 * when those properties are null or the API level is lower. Each system call is wrapped so that an
 * exception becomes null instead of propagating.
 */
package com.lorneto.client.system;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.provider.Settings;

import java.util.Iterator;
import java.util.Locale;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class PrivateDnsDetector {
    private PrivateDnsDetector() {
    }

    /**
     * The mode is one of off, opportunistic, strict or unknown. The fourth constructor argument is
     * true exactly when the mode is strict, on both paths.
     */
    public static PrivateDnsStatus inspect(Context context) {
        String mode = "off";
        String hostname = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager manager = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
            Network activeNetwork = manager != null ? manager.getActiveNetwork() : null;
            LinkProperties properties = null;
            if (manager != null && activeNetwork != null) {
                Object linkResult;
                try {
                    linkResult = manager.getLinkProperties(activeNetwork);
                } catch (Throwable error) {
                    linkResult = ResultKt.createFailure(error);
                }
                properties = (LinkProperties) (linkResult instanceof Result.Failure ? null : linkResult);
            }
            if (properties != null) {
                boolean privateDnsActive = properties.isPrivateDnsActive();
                String serverName = properties.getPrivateDnsServerName();
                if (serverName != null && !StringsKt.isBlank(serverName)) {
                    hostname = serverName;
                }
                // Active with a server name counts as strict, and active without one as
                // opportunistic. For example, active with a blank name gives opportunistic and a
                // null hostname. Inactive stays off, but a reported name is still passed on.
                if (privateDnsActive && hostname != null) {
                    mode = "strict";
                } else if (privateDnsActive) {
                    mode = "opportunistic";
                }
                // Returns whenever link properties were read, so the settings below are used only
                // when they are null.
                return new PrivateDnsStatus(privateDnsActive, mode, hostname, mode.equals("strict"));
            }
        }
        // Fall back to the global settings when link properties are unavailable.
        Object modeResult;
        try {
            // Read by raw key name. A read that throws, for example when access is refused, gives
            // null.
            modeResult = Settings.Global.getString(context.getContentResolver(), "private_dns_mode");
        } catch (Throwable error) {
            modeResult = ResultKt.createFailure(error);
        }
        String settingsMode = (String) (modeResult instanceof Result.Failure ? null : modeResult);
        Object specifierResult;
        try {
            specifierResult = Settings.Global.getString(context.getContentResolver(), "private_dns_specifier");
        } catch (Throwable error) {
            specifierResult = ResultKt.createFailure(error);
        }
        String specifier = (String) (specifierResult instanceof Result.Failure ? null : specifierResult);
        if (specifier == null || StringsKt.isBlank(specifier)) {
            specifier = null;
        }
        // Lower-casing with Locale.ROOT keeps the match independent of the device language.
        // "hostname" maps to strict with the specifier, which may be null. A missing or
        // unrecognised value falls through to unknown.
        String normalizedMode = settingsMode != null ? settingsMode.toLowerCase(Locale.ROOT) : null;
        if (normalizedMode != null) {
            switch (normalizedMode) {
                case "off":
                    return new PrivateDnsStatus(false, "off", null, false);
                case "hostname":
                    return new PrivateDnsStatus(true, "strict", specifier, true);
                case "opportunistic":
                    return new PrivateDnsStatus(true, "opportunistic", null, false);
                default:
                    break;
            }
        }
        return new PrivateDnsStatus(false, "unknown", null, false);
    }

    /**
     * Tries the wireless settings screen, then the general settings screen. Returns true at the
     * first that starts without throwing, or false if both throw.
     */
    public static boolean openPrivateDnsSettings(Context context) {
        Iterator<Intent> iterator = CollectionsKt.listOf(new Intent(Settings.ACTION_WIRELESS_SETTINGS), new Intent(Settings.ACTION_SETTINGS)).iterator();
        while (iterator.hasNext()) {
            Intent intent = iterator.next();
            // Required when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Object launchResult;
            try {
                context.startActivity(intent);
                launchResult = Boolean.TRUE;
            } catch (Throwable error) {
                launchResult = ResultKt.createFailure(error);
            }
            // A launch exception, such as ActivityNotFoundException, counts as false, so the loop
            // moves on to the next intent.
            Object launched = launchResult instanceof Result.Failure ? Boolean.FALSE : launchResult;
            if (((Boolean) launched).booleanValue()) {
                return true;
            }
        }
        return false;
    }
}
