// Stand-in for xUtils 3 (org.xutils:xutils, not served here): get(...) downloads the URL to the save
// path on a background thread and reports to the callback on the main thread, as xUtils does.
package org.xutils.http

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.xutils.common.Callback
import org.xutils.x
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class HttpManager {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * This get returns nothing, but the xUtils get returns a Callback.Cancelable. A download here
     * cannot be cancelled, so onCancelled is never called.
     */
    fun get(params: RequestParams, callback: Callback.CommonCallback<File>) {
        val progress = callback as? Callback.ProgressCallback<File>
        if (progress != null) {
            mainHandler.post { progress.onWaiting() }
        }
        Thread {
            try {
                if (progress != null) {
                    mainHandler.post { progress.onStarted() }
                }
                val file = download(params, progress)
                mainHandler.post { callback.onSuccess(file) }
            } catch (e: Throwable) {
                // In this stub isOnCallback is always false. xUtils passes true when the error was
                // thrown inside the app's own callback.
                mainHandler.post { callback.onError(e, false) }
            } finally {
                mainHandler.post { callback.onFinished() }
            }
        }.start()
    }

    private fun download(params: RequestParams, progress: Callback.ProgressCallback<File>?): File {
        val file = File(params.saveFilePath ?: File(x.app!!.cacheDir, "download_" + params.uri.hashCode()).path)
        file.parentFile?.mkdirs()
        val saved = if (params.autoResume && file.exists()) file.length() else 0L
        val connection = URL(params.uri).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            if (saved > 0) {
                connection.setRequestProperty("Range", "bytes=$saved-")
            }
            val code = connection.responseCode
            if (code >= 300) {
                throw java.io.IOException("HTTP $code for ${params.uri}")
            }
            // Only a 206 answer continues the saved part; any other answer starts the file again.
            val resumed = saved > 0 && code == HttpURLConnection.HTTP_PARTIAL
            val length = connection.contentLength.toLong()
            val total = if (length < 0) -1L else if (resumed) saved + length else length
            var current = if (resumed) saved else 0L
            var lastReport = 0L
            connection.inputStream.use { input ->
                FileOutputStream(file, resumed).use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        current += read
                        val now = SystemClock.uptimeMillis()
                        if (progress != null && now - lastReport >= LOADING_SPAN_MS) {
                            lastReport = now
                            val done = current
                            mainHandler.post { progress.onLoading(total, done, true) }
                        }
                    }
                }
            }
            if (progress != null) {
                val done = current
                mainHandler.post { progress.onLoading(if (total < 0) done else total, done, true) }
            }
            return file
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val TIMEOUT_MS = 15000
        private const val LOADING_SPAN_MS = 300L
    }
}
