/*
 * Records VPN lifecycle events as timestamped lines in per-hour segment files, and reads back
 * recent ones from a rolling 24-hour window as formatted rows. record stamps each event with the
 * injected clock and then writes it either directly or through an optional executor. writeRecord
 * is synchronized, so writes are serialized. It appends to "<hour>.log" and rolls that file to
 * "<hour>.prev" once it reaches 32 KiB, so each hour keeps at most those two segments. segments
 * lists the files inside the window; when pruning, it also deletes hour-numbered files outside it,
 * and writeRecord calls it that way once per hour change. recent walks the retained segments
 * newest first, then returns the matches oldest first.
 */
package com.lorneto.client.vpn;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class VpnRuntimeLog {
    public static final String DIRECTORY = "vpn-runtime-history";
    public static final int DISPLAY_LIMIT = 4000;

    /**
     * Events whose time is at or before now minus this (86,400,000 ms) are skipped on read, and
     * their hour files become eligible for pruning.
     */
    private static final long RETENTION_MS = 24L * 60L * 60L * 1000L;
    private static final long HOUR_MS = 60L * 60L * 1000L;
    private static final long MAX_SEGMENT_BYTES = 32L * 1024L;

    /**
     * A single worker thread runs writes in the order they were submitted; as a daemon it does not
     * keep the JVM alive.
     */
    public static Executor newAsyncWriterExecutor() {
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "AcmeVpnRuntimeLog");
            thread.setDaemon(true);
            return thread;
        });
    }

    private final File directory;
    private final Executor writeExecutor;
    /**
     * One clock supplies both the recorded timestamps and the retention window, so tests can
     * control both together.
     */
    private final Function0<Long> clockMs;
    /**
     * Hour index (ms / HOUR_MS) of the last prune; Long.MIN_VALUE guarantees the first write
     * prunes.
     */
    private long lastPrunedHour;

    public VpnRuntimeLog(File directory) {
        this(directory, null);
    }

    public VpnRuntimeLog(File directory, Executor writeExecutor) {
        this(directory, writeExecutor, System::currentTimeMillis);
    }

    public VpnRuntimeLog(File directory, Executor writeExecutor, Function0<Long> clockMs) {
        this.directory = directory;
        this.writeExecutor = writeExecutor;
        this.clockMs = clockMs;
        this.lastPrunedHour = Long.MIN_VALUE;
    }

    public void record(Event event) {
        // The time is captured on the caller's thread before handoff, so a queued write keeps the
        // moment of the event, not of the write.
        long timeMs = clockMs.invoke();
        if (writeExecutor != null) {
            writeExecutor.execute(() -> writeRecord(timeMs, event));
            return;
        }
        writeRecord(timeMs, event);
    }

    /**
     * Returns at most limit rows, oldest first, or an empty list when limit is zero or negative.
     */
    public List<String> recent(int limit) {
        if (limit <= 0) {
            return Collections.emptyList();
        }
        long now = clockMs.invoke();
        // Lines whose name is not a current Event constant are dropped by the lookup below.
        Map<String, Event> eventsByName = new HashMap<>();
        for (Event event : Event.values()) {
            eventsByName.put(event.name(), event);
        }
        List<File> files = segments(now, false);
        // Newest hour first; within the same hour the current ".log" segment precedes ".prev".
        files.sort(Comparator.comparingLong((File file) -> {
                    Long hour = parseLongOrNull(FilesKt.getNameWithoutExtension(file));
                    return hour == null ? 0L : hour;
                })
                .reversed()
                .thenComparing(file -> FilesKt.getExtension(file).equals("log") ? 0 : 1));

        // The initial capacity is capped at 256, so a huge limit does not preallocate a huge list.
        List<Pair<Long, Event>> matches = new ArrayList<>(Math.min(limit, 256));
        for (File file : files) {
            List<String> lines = readLines(file);
            // Lines are appended, so walk each segment from its newest line backwards.
            for (int index = lines.size() - 1; index >= 0; index--) {
                LineRecord parsed = parseLine(lines.get(index));
                // The accepted window is (now - 24h, now]; lines stamped later than now, as after
                // the clock moves back, are ignored too.
                if (parsed == null || parsed.timeMs <= now - RETENTION_MS || parsed.timeMs > now) {
                    continue;
                }
                Event event = eventsByName.get(parsed.eventName);
                if (event == null) {
                    continue;
                }
                matches.add(new Pair<>(parsed.timeMs, event));
                if (matches.size() >= limit) {
                    break;
                }
            }
            if (matches.size() >= limit) {
                break;
            }
        }

        // Matches were collected newest first across segments, so they are re-sorted ascending by
        // time for chronological output.
        matches.sort(Comparator.<Pair<Long, Event>, Long>comparing(
                Pair::getFirst,
                Comparator.nullsFirst(Comparator.<Long>naturalOrder())
        ));
        List<Pair<Long, Event>> displayMatches = CollectionsKt.takeLast(matches, limit);

        // The offset pattern prints the JVM default zone, e.g. "+02:00"; a new formatter per call
        // avoids sharing a SimpleDateFormat across threads.
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS XXX",
                Locale.ROOT
        );
        List<String> rows = new ArrayList<>(displayMatches.size());
        for (Pair<Long, Event> match : displayMatches) {
            rows.add(formatter.format(new Date(match.getFirst())) + " VPN " + match.getSecond().name());
        }
        return rows;
    }

    private synchronized void writeRecord(long timeMs, Event event) {
        try {
            // Example: timeMs 7,200,000 gives hour 2, so the segment is "2.log".
            long currentHour = timeMs / HOUR_MS;
            // If the directory cannot be created, the record is silently dropped.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return;
            }
            if (lastPrunedHour != currentHour) {
                segments(timeMs, true);
                lastPrunedHour = currentHour;
            }

            File current = new File(directory, currentHour + ".log");
            // The size is checked only before appending, so a segment can end slightly over 32
            // KiB. If the old ".prev" cannot be deleted or the rename fails, this record is
            // dropped.
            if (current.length() >= MAX_SEGMENT_BYTES) {
                File previous = new File(directory, currentHour + ".prev");
                if (previous.exists() && !previous.delete()) {
                    return;
                }
                if (!current.renameTo(previous)) {
                    return;
                }
            }
            // The line format "<ms>\t<NAME>" is what parseLine splits on the first tab.
            FilesKt.appendText(current, timeMs + "\t" + event.name() + "\n", Charsets.UTF_8);
        } catch (Exception ignored) {
            // Best-effort: write failures are ignored.
        }
    }

    private List<File> segments(long nowMs, boolean prune) {
        // Example: nowMs 90,000,000 gives oldestHour (90,000,000 - 86,400,000) / 3,600,000 = 1 and
        // newestHour 25. Hours 1 through 25 are kept, so hour 1 can still hold lines that recent
        // filters out individually.
        long oldestHour = (nowMs - RETENTION_MS) / HOUR_MS;
        long newestHour = nowMs / HOUR_MS;
        // listFiles returns null when the directory is missing or unreadable; that is treated as
        // no files.
        File[] entries = directory.listFiles();
        if (entries == null) {
            entries = new File[0];
        }
        List<File> active = new ArrayList<>();
        for (File entry : entries) {
            Long hour = parseLongOrNull(FilesKt.getNameWithoutExtension(entry));
            // Kept only with a numeric stem, a "log" or "prev" extension, and an hour inside the
            // window, inclusive at both ends. Numeric files with any other extension are deleted
            // when pruning.
            boolean retained = hour != null
                    && SetsKt.setOf("log", "prev").contains(FilesKt.getExtension(entry))
                    && oldestHour <= hour
                    && hour <= newestHour;
            // Files whose name is not an hour number are left untouched.
            if (prune && hour != null && !retained) {
                //noinspection ResultOfMethodCallIgnored
                entry.delete();
            }
            if (retained) {
                active.add(entry);
            }
        }
        return active;
    }

    private static Long parseLongOrNull(String value) {
        return StringsKt.toLongOrNull(value);
    }

    /**
     * An unreadable segment yields no lines instead of aborting the whole read.
     */
    private static List<String> readLines(File file) {
        try {
            return FilesKt.readLines(file, Charsets.UTF_8);
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Returns null when the tab is missing or is the first character, or when the prefix is not a
     * long. Example: "1700\tCONNECTED" becomes (1700, "CONNECTED").
     */
    private static LineRecord parseLine(String line) {
        int separator = line.indexOf('\t');
        if (separator <= 0) {
            return null;
        }
        Long timeMs = parseLongOrNull(line.substring(0, separator));
        if (timeMs == null) {
            return null;
        }
        return new LineRecord(timeMs, line.substring(separator + 1));
    }

    /**
     * Each constant's name() is what gets written to disk and matched on read.
     */
    public enum Event {
        SERVICE_CREATED,
        SERVICE_DESTROYED,
        RESTART_ARMED,
        RESTART_REGISTRATION_FAILED,
        SYSTEM_START,
        RESTART_ATTEMPT,
        RESTART_FAILED,
        APP_STOP_REQUEST,
        SYSTEM_STOP,
        PERMISSION_REVOKED,
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        DISCONNECTED,
        FAILED,
        CORE_STOPPED,
        SCREEN_ON,
        SCREEN_OFF,
        DEVICE_UNLOCKED,
        NETWORK_WIFI,
        NETWORK_CELLULAR,
        NETWORK_ETHERNET,
        NETWORK_OTHER,
        NETWORK_UNAVAILABLE,
        WATCHDOG_RECOVERY,
        SERVICE_HEARTBEAT
    }

    private static final class LineRecord {
        final long timeMs;
        final String eventName;

        LineRecord(long timeMs, String eventName) {
            this.timeMs = timeMs;
            this.eventName = eventName;
        }
    }
}
