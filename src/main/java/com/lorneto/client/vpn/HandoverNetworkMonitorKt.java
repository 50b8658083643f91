package com.lorneto.client.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class HandoverNetworkMonitorKt {
    /**
     * Equal paths, including both null, give NONE. A non-null old interface equal to the new one
     * gives RESET_SAME_INTERFACE; anything else, including a null old interface, gives
     * UPDATE_INTERFACE.
     */
    public static final HandoverNetworkMonitor.PathChange compareUnderlyingPaths(UnderlyingPath underlyingPath, UnderlyingPath underlyingPath2) {
        if (Intrinsics.areEqual(underlyingPath, underlyingPath2)) {
            return HandoverNetworkMonitor.PathChange.NONE;
        }
        HandoverNetworkMonitor.PhysicalInterface iface = underlyingPath == null ? null : underlyingPath.getIface();
        return (iface == null || !Intrinsics.areEqual(underlyingPath.getIface(), underlyingPath2 == null ? null : underlyingPath2.getIface())) ? HandoverNetworkMonitor.PathChange.UPDATE_INTERFACE : HandoverNetworkMonitor.PathChange.RESET_SAME_INTERFACE;
    }
}
