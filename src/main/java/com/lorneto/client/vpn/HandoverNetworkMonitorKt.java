/*
 * Classifies a path change: equal paths give NONE; the same non-null interface on both paths gives
 * RESET_SAME_INTERFACE; anything else, including a null old path or interface, gives
 * UPDATE_INTERFACE.
 */
package com.lorneto.client.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class HandoverNetworkMonitorKt {
    public static final HandoverNetworkMonitor.PathChange compareUnderlyingPaths(UnderlyingPath oldPath, UnderlyingPath newPath) {
        if (Intrinsics.areEqual(oldPath, newPath)) {
            return HandoverNetworkMonitor.PathChange.NONE;
        }
        HandoverNetworkMonitor.PhysicalInterface iface = oldPath == null ? null : oldPath.getIface();
        return (iface == null || !Intrinsics.areEqual(iface, newPath == null ? null : newPath.getIface())) ? HandoverNetworkMonitor.PathChange.UPDATE_INTERFACE : HandoverNetworkMonitor.PathChange.RESET_SAME_INTERFACE;
    }
}
