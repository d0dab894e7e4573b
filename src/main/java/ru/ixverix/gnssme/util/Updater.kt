/*
 * Runs an update check as a WorkManager worker. It sends the device ID, firmware version and app
 * version 52 to an update server, then compares the returned version with 52. On a forced check, a
 * newer version is handed to the app as message 4. On a background check, the APK is downloaded to
 * the cache and announced by a notification that opens UpdateActivity. The shared flag LOCKED
 * allows one check at a time. Errors reach the app as message 255 only when notify is set.
 */
package ru.ixverix.gnssme.util

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Consumer

import okhttp3.OkHttpClient
import okhttp3.Request

import ru.ixverix.gnssme.GNSSmeApplication
import ru.ixverix.gnssme.R
import ru.ixverix.gnssme.UpdateActivity
import ru.ixverix.gnssme.constants.MessageType

class Updater(
    context: Context,
    parameters: WorkerParameters
): Worker(context, parameters) {

    override fun doWork(): Result {
        Log.i(TAG, "update check called")
        val input = this.inputData
        val context = this.applicationContext as GNSSmeApplication
        // A missing key, or a value that is not a Boolean, counts as false for both flags.
        val force = (input.keyValueMap["force"] as? Boolean) ?: false
        val notify = (input.keyValueMap["notify"] as? Boolean) ?: false
        // getAndSet returns the previous value, so true means another check holds the lock.
        // Success is returned so WorkManager does not retry this work. The lock is left set,
        // because only its holder clears it in the finally block.
        if(LOCKED.getAndSet(true)) {
            Log.d(TAG, "update check already in process")
            if(notify) context.sendMessage(
                255,
                MessageType.Error(context.getString(R.string.warn_update_already_started), 0)
            )
            return Result.success()
        }
        try {
            Log.d(TAG, "starting update check")
            val jsonCodec = HTTPClient.JSON_CODEC
            // The base URL comes from the system property, or the default when the property is
            // absent. The app version is fixed at 52, the same number the returned version is
            // compared with.
            val requestUrl = String.format(
                "%s/get_params/app.php?guid=%s&fw_ver=%s&app_ver=%d",
                System.getProperty("gnssme.updates", "https://app-updates.example"),
                context.deviceID.get(),
                context.deviceVersion.get(),
                52
            )
            // A forced check passes null in place of CHECK_CLIENT, leaving the choice of client to
            // HTTPClient. A background check uses the 30-second client.
            val httpClients = arrayOf(if(force) null else CHECK_CLIENT)
            val result = HTTPClient.ClientHolder.INSTANCE.get(
                requestUrl, Response::class.java, *httpClients
            )
            // A failed result or a null body skips the whole success branch and ends in failure
            // below.
            val response = result.data as Response?
            if(result.success && response != null) {
                Log.d(TAG, "update version response ${response.version}")
                // Example: a server version of 53 starts an update. A version of 52, or the
                // default 0, reports "not available", but only when notify is set.
                if(response.version > 52) {
                    // A forced check only passes the response to the app and downloads nothing, so
                    // outputFile stays null there.
                    if(force) context.sendMessage(
                        4, response
                    )
                    else if(
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                        ContextCompat.checkSelfPermission(
                            context, Manifest.permission.POST_NOTIFICATIONS
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // Reached below API 33, or from API 33 when POST_NOTIFICATIONS is granted.
                        // Otherwise the check still ends in success, with no download. A null
                        // handler means no progress reporting. A failed download throws
                        // UpdateException, which the catch below handles.
                        response.outputFile = downloadUpdate(
                            context, response.url, null
                        )
                        // Null when a successful download response had no body, in which case no
                        // notification is posted.
                        if(response.outputFile != null) {
                            // The channel ID must match the one given to the builder below. The
                            // channel is created before notify because from API 26 a notification
                            // is posted to a channel.
                            val updateChannel = NotificationChannel(
                                "ru.ixverix.gnssme.updater",
                                context.getString(
                                    R.string.text_update_channel
                                ),
                                NotificationManager.IMPORTANCE_HIGH
                            )
                            updateChannel.lockscreenVisibility =
                                Notification.VISIBILITY_PUBLIC
                            val notificationManager = context.getSystemService(
                                Context.NOTIFICATION_SERVICE
                            ) as NotificationManager
                            notificationManager.createNotificationChannel(
                                updateChannel
                            )
                            // A fixed ID of 1 means a later update notification replaces an
                            // earlier one.
                            notificationManager.notify(
                                1,
                                NotificationCompat.Builder(
                                    context, "ru.ixverix.gnssme.updater"
                                ).apply {
                                    setSmallIcon(R.drawable.icon_update)
                                    priority = NotificationCompat.PRIORITY_HIGH
                                    setCategory(NotificationCompat.CATEGORY_REMINDER)
                                    setContentTitle(
                                        context.getString(
                                            R.string.text_update_available
                                        )
                                    )
                                    // FLAG_ONE_SHOT lets the notification's intent be sent once.
                                    // The intent carries the downloaded file's Uri as its data.
                                    setContentIntent(
                                        PendingIntent.getActivity(
                                            context, 0,
                                            createUpdateIntent(context, response),
                                            PendingIntent.FLAG_ONE_SHOT or
                                                    PendingIntent.FLAG_IMMUTABLE
                                        )
                                    )
                                }.build()
                            )
                        }
                    }
                } else if(notify) context.sendMessage(
                    255,
                    MessageType.Error(context.getString(
                        R.string.warn_update_not_available
                    ), 0)
                )
                Log.d(TAG, "update finished")
                return Result.success()
            }
            // Reached when the request failed or returned no parsable body. The message is built
            // from that result.
            if(notify) context.sendMessage(
                255,
                MessageType.Error(result.getErrorString(context), 0)
            )
            return Result.failure()
        } catch(exception: Exception) {
            Log.e(TAG, "update failed", exception)
            if(notify) context.sendMessage(
                255,
                MessageType.Error(if(exception is UpdateException) {
                        exception.result
                    } else {
                        HTTPClient.parseException(exception)
                    }.getErrorString(context),
                    0
                )
            )
            return Result.failure()
        } finally {
            // Runs on every path after the lock was taken, including exceptions, so the next check
            // can start.
            LOCKED.set(false)
        }
    }

    /**
     * Filled from the server's JSON. version defaults to 0, so a reply without it never exceeds
     * 52.
     */
    class Response {

        @JsonProperty("version")
        var version = 0

        @JsonProperty("change_log")
        var changes : String? = null

        @JsonProperty("url")
        var url : String? = null

        /**
         * Excluded from JSON. Set locally after a download and passed on as the intent data.
         */
        @JsonIgnore
        var outputFile : Uri? = null

    }

    /**
     * Thrown by downloadUpdate so doWork can report that HTTP result instead of a generic
     * exception.
     */
    class UpdateException(
        val result: HTTPClient.Result
    ): Exception()

    companion object {

        val TAG: String = Updater::class.java.name
        val UPDATE_PERIOD: Duration = Duration.ofDays(1L)
        val DELAY: Duration = Duration.ofHours(1L)
        /**
         * A 30-second call and read limit for the short parameter request.
         */
        val CHECK_CLIENT = OkHttpClient.Builder().apply {
            val checkTimeout = Duration.ofSeconds(30L)
            callTimeout(checkTimeout)
            readTimeout(checkTimeout.toMillis(), TimeUnit.MILLISECONDS)
            followSslRedirects(true)
        }.build()
        /**
         * A one-hour limit, because the same timeouts cover streaming the whole APK.
         */
        val DOWNLOAD_CLIENT = OkHttpClient.Builder().apply {
            val downloadTimeout = Duration.ofHours(1L)
            callTimeout(downloadTimeout)
            readTimeout(downloadTimeout.toMillis(), TimeUnit.MILLISECONDS)
            followSslRedirects(true)
        }.build()
        /**
         * Shared by every Updater instance in the process.
         */
        val LOCKED = AtomicBoolean()

        /**
         * Unique work named "TAG.force" with KEEP, so a forced request made while one is pending
         * or running is dropped. force is always true here.
         */
        fun run(context: Context, notify: Boolean) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "$TAG.force", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.Builder(
                    Updater::class.java
                ).setInputData(
                    Data(
                        mapOf<String, Any>(
                            "force" to true,
                            "notify" to notify
                        )
                    )
                ).build()
            )
            Log.d(TAG, "forced update scheduled")
        }

        /**
         * On the forced path outputFile is null, so the intent then has no data.
         */
        fun createUpdateIntent(
            context: Context,
            response: Response
        ) = Intent(
            context, UpdateActivity::class.java
        ).apply {
            putExtra("newVersion", response.version)
            putExtra("changes", response.changes)
            putExtra("url", response.url)
            setData(response.outputFile)
        }

        /**
         * Returns a content Uri for the downloaded APK, or null when a successful response has no
         * body. Any failure is thrown as UpdateException: a non-2xx status, or an exception
         * (including a null source) converted by parseException.
         */
        fun downloadUpdate(
            context: GNSSmeApplication,
            source: String?,
            progressHandler: Consumer<Int>?
        ): Uri? {
            val result = try {
                val response = DOWNLOAD_CLIENT.newCall(
                    Request.Builder().apply { url(source!!); get() }.build()
                ).execute()
                response.use {
                    val result = HTTPClient.Result()
                    result.status = response.code
                    // Only 200 to 299 counts as success. The body is then not read, and the status
                    // is kept for the error message.
                    result.success = result.status in 200 until 300
                    if(!result.success)
                        return@use result
                    // a successful response without a body yields no file
                    val body = response.body ?: return@use result
                    // A fixed name, so each download overwrites the previous APK in the cache.
                    val updateFile = File(
                        context.cacheDir, "update.apk"
                    )
                    // OkHttp gives -1 when the length is unknown. The loop then reports -1 on
                    // every chunk.
                    val length = body.contentLength()
                    updateFile.outputStream().use { stream ->
                        body.source().inputStream().use {
                            var readAmount = 0L
                            val buffer = ByteArray(512)
                            var amount: Int
                            while(it.read(buffer).also { amount = it } != -1) {
                                stream.write(buffer, 0, amount)
                                // progress in percent, -1 when the length is unknown
                                progressHandler?.accept(
                                    if(length > 0L) {
                                        // readAmount grows only when the length is known. Example:
                                        // 512 of 2048 bytes gives 25.
                                        readAmount += amount
                                        ((readAmount.toFloat() / length) * 100.0f).toInt()
                                    } else {
                                        -1
                                    }
                                )
                            }
                        }
                    }
                    // The authority has to match the FileProvider declared for the app, or
                    // getUriForFile fails and the exception becomes an UpdateException.
                    result.data = FileProvider.getUriForFile(context, "ru.ixverix.gnssme.fileprovider", updateFile)
                    return@use result
                }
            } catch(exception: Exception) {
                HTTPClient.parseException(exception)
            }
            // Converts failure into an exception, so callers only ever receive a Uri or null.
            if(!result.success) throw UpdateException(result)
            return result.data as Uri?
        }

    }

}
