package com.lorneto.client.system;

import unnamed.EnumEntryList;
import unnamed.EnumEntriesFactory;

/**
 * Outcomes of handling a boot broadcast; declaration order fixes each ordinal.
 */
public enum BootStartOutcome {
    IGNORED_ACTION,
    USER_LOCKED,
    DISABLED,
    PERMISSION_MISSING,
    VAULT_MISSING,
    STARTED,
    FALLBACK_NOTIFICATION;

    private static final EnumEntryList $ENTRIES = EnumEntriesFactory.entriesOf(values());

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
