/*
 * Runs a background job that checks each series the signed-in user follows, downloads episode
 * pages for offline reading and posts one summary notification. doWork reads the session token
 * from OfflineMangaStore, fetches the series list through YataApiClient, then refreshes and syncs
 * each series in turn, collecting one message per series that gained anything.
 * scheduleTwiceDailyCheck registers the job under a single unique name to run every 12 hours.
 */
package com.sytevel.reader.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.sytevel.reader.MainActivity
import com.sytevel.reader.R
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.data.OfflineMangaStore
import java.util.concurrent.TimeUnit

class EpisodeSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val store = OfflineMangaStore(applicationContext)
        val token = store.getSessionToken()
        // With no token there is no signed-in user, so the job reports success and WorkManager
        // does not schedule a retry.
        if (token.isBlank()) return Result.success()

        val apiClient = YataApiClient()
        val series = try {
            apiClient.getSeriesList(token)
        } catch (_: Exception) {
            // Only a failed series-list fetch asks for a retry; a failure on one series below is
            // skipped so the rest still sync.
            return Result.retry()
        }

        val notifications = mutableListOf<String>()

        for (s in series) {
            val refresh = try {
                apiClient.refreshSeries(token, s.id)
            } catch (_: Exception) {
                continue
            }

            // Fetch and download episode pages for offline reading
            val downloaded = try {
                // The download sync uses the series object returned by the refresh, not the list
                // entry s.
                store.syncSeriesDownloads(
                    apiClient = apiClient,
                    token = token,
                    series = refresh.series
                )
            } catch (_: Exception) {
                continue
            }

            if (refresh.newEpisodesCount > 0 || downloaded > 0) {
                // A positive new-episode count takes priority: 2 new and 5 downloaded yields "2
                // new episode(s) downloaded!", while 0 new and 3 downloaded yields the offline
                // message with 3.
                val message = if (refresh.newEpisodesCount > 0) {
                    "${s.title}: ${refresh.newEpisodesCount} new episode(s) downloaded!"
                } else {
                    "${s.title}: $downloaded episode(s) downloaded for offline reading"
                }
                notifications.add(message)
            }
        }

        if (notifications.isNotEmpty()) {
            sendPushNotification(notifications)
        }

        return Result.success()
    }

    private fun sendPushNotification(messages: List<String>) {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "yata_new_episodes"
        val channel = NotificationChannel(
            channelId,
            "New Manga Episodes",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Alerts when new manga episodes are detected and downloaded"
        }
        // Re-registering an existing channel ID does not add a second channel, so this runs on
        // every send.
        notificationManager.createNotificationChannel(channel)

        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Request code 0 and FLAG_UPDATE_CURRENT make every notification reuse one PendingIntent;
        // FLAG_IMMUTABLE is required on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The collapsed view shows only the first message; the expanded BigTextStyle lists all of
        // them, one per line.
        val notification = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Yata Reader • New Episodes Ready")
            .setContentText(messages.first())
            .setStyle(NotificationCompat.BigTextStyle().bigText(messages.joinToString("\n")))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // The ID comes from the clock modulo 100000, for example 1234567 % 100000 = 34567, so
        // separate runs usually post new notifications instead of replacing earlier ones.
        notificationManager.notify((System.currentTimeMillis() % 100000).toInt(), notification)
    }

    companion object {
        private const val WORK_NAME = "yata_twice_daily_episode_check"

        fun scheduleTwiceDailyCheck(context: Context, wifiOnly: Boolean) {
            val networkType = if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(networkType)
                .build()

            val request = PeriodicWorkRequestBuilder<EpisodeSyncWorker>(
                12, TimeUnit.HOURS
            )
                .setConstraints(constraints)
                .build()

            // UPDATE applies the new constraints to an already scheduled job of the same name
            // instead of adding a second one.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
        }
    }
}
