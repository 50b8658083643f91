package unnamed;

import kotlin.enums.EnumEntriesKt;

/** kotlin.enums.EnumEntriesKt.enumEntries(values()): the entries list an enum keeps in $ENTRIES. */
public final class EnumEntriesFactory {
    private EnumEntriesFactory() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <E extends Enum<E>> EnumEntryList entriesOf(E[] values) {
        return new EnumEntryList((java.util.List) EnumEntriesKt.enumEntries(values));
    }
}
