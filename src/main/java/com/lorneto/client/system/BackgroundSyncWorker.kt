/*
 * Runs a ruleset sync from a mirror URL as periodic WorkManager work and reports the outcome as
 * worker output data. schedule enqueues a unique periodic request that carries the mirror URL as
 * input. Each run reads that URL back in doWork, calls SrsRulesetManager.syncFromMirror, and maps
 * its result to success, retry or failure.
 */
package com.lorneto.client.system

import android.content.Context

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

/**
 * Periodic SRS ruleset sync.
 * Default interval is 6 h, requires a connected network, and retries a failed
 * sync until [MAX_RETRIES] attempts have been made.
 */
class BackgroundSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing or blank input falls back to DEFAULT_MIRROR_URL.
        val mirror = inputData.getString(KEY_MIRROR_URL)?.takeIf { it.isNotBlank() }
            ?: DEFAULT_MIRROR_URL

        val manager = SrsRulesetManager(applicationContext)
        val result = manager.syncFromMirror(mirror, forceFull = false)

        // A null error counts as success; the updated flag, version and verifiedFiles count are
        // copied into the output data.
        return when {
            result.error == null -> Result.success(
                Data.Builder()
                    .putBoolean("updated", result.updated)
                    .putString("version", result.version)
                    .putInt("verifiedFiles", result.verifiedFiles)
                    .build(),
            )
            // runAttemptCount starts at 0, so the runs counted 0, 1 and 2 retry, and the run
            // counted 3 fails with the error in its output.
            runAttemptCount < MAX_RETRIES -> Result.retry()
            else -> Result.failure(
                Data.Builder().putString("error", result.error).build(),
            )
        }
    }

    companion object {
        const val UNIQUE_WORK_NAME = "mynet_6h_sync"
        const val KEY_MIRROR_URL = "mirror_url"
        private const val DEFAULT_MIRROR_URL = "https://mirror.example/rules"
        const val DEFAULT_INTERVAL_HOURS = 6L
        private const val MAX_RETRIES = 3

        /** Schedules the periodic sync; an already scheduled one is kept (KEEP). */
        fun schedule(context: Context, intervalHours: Long = DEFAULT_INTERVAL_HOURS, mirrorUrl: String = DEFAULT_MIRROR_URL) {
            // The interval is clamped to 1..24 hours, so 0 becomes 1 and 48 becomes 24.
            val hours = intervalHours.coerceIn(1, 24)
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = PeriodicWorkRequestBuilder<BackgroundSyncWorker>(hours, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInputData(Data.Builder().putString(KEY_MIRROR_URL, mirrorUrl).build())
                .build()
            // Under KEEP, a call made while work with this name is already enqueued leaves the
            // existing interval and mirror URL in place.
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
