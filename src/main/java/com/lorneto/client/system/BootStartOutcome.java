/*
 * Lists the possible results of a boot-time start attempt: skip reasons, missing prerequisites, a
 * start, or a fallback notification.
 */
package com.lorneto.client.system;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum BootStartOutcome {
    IGNORED_ACTION,
    USER_LOCKED,
    DISABLED,
    PERMISSION_MISSING,
    VAULT_MISSING,
    STARTED,
    FALLBACK_NOTIFICATION;

    private static final EnumEntries<BootStartOutcome> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<BootStartOutcome> getEntries() {
        return ENTRIES;
    }
}
