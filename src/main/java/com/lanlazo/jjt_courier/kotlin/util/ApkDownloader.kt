/*
 * Downloads an APK from the given URL with xUtils, shows the progress in a horizontal
 * ProgressDialog and opens the system installer when the download succeeds. start() first posts
 * the message that creates the dialog. It then runs DownloadRunnable on a new thread, which
 * prepares a Looper, queues the request and loops until onFinished quits that Looper. The request
 * callbacks report through sendMessage to the handler, which owns the dialog, so message 0 must
 * reach it before messages 1 to 3. filePath is shared between the success callback and the
 * thread's final log line.
 */
package com.lanlazo.jjt_courier.kotlin.util

import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

import java.io.File

import org.xutils.common.Callback
import org.xutils.http.RequestParams
import org.xutils.x

/**
 * context is used both to build the dialog and to start the installer activity; path is the
 * download URL.
 */
class ApkDownloader(val context: Context, val path: String) {
    private var notificationManager: NotificationManager? = null
    private var progressDialog: ProgressDialog? = null
    private var filePath: String = ""
    private val notificationId = 19172439

    /**
     * Message 0 is queued on the handler before the thread starts, so the dialog exists before any
     * progress message arrives behind it.
     */
    fun start() {
        sendMessage(0, 0)
        Thread(DownloadRunnable()).start()
    }

    private inner class DownloadRunnable : Runnable {

        override fun run() {
            // Without prepare, Looper.myLooper() in download would return null and Looper.loop()
            // would throw.
            Looper.prepare()
            Log.i("DownApkUtil", "download apk start ====>> path = " + path)
            download(path)
            // Runs until the download has finished and quit this thread's looper.
            Looper.loop()
            Log.i("DownApkUtil", "download apk end ====>> filePath = " + filePath)
        }
    }

    private fun installApk(file: File) {
        Log.d("info", "download apk start ====>> path = " + path)
        val uri = Uri.fromFile(file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        context.startActivity(intent)
    }

    // what: 0 = start, 1 = progress (arg1 in percent), 2 = finished, 3 = error
    private val handler = object : Handler() {
        // The no-argument Handler binds to the Looper of the thread that constructs ApkDownloader,
        // so all dialog work runs on that thread.
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> {
                    progressDialog = ProgressDialog(context)
                    progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                    progressDialog!!.setMessage("正在下载中...")
                    progressDialog!!.setProgress(0)
                    progressDialog!!.setMax(100)
                    progressDialog!!.setCanceledOnTouchOutside(false)
                    progressDialog!!.show()
                }
                1 -> progressDialog!!.progress = msg.arg1
                2 -> {
                    notificationManager?.cancel(notificationId)
                    progressDialog!!.setMessage("下载完成")
                    if (progressDialog != null) {
                        if (progressDialog!!.isShowing) {
                            progressDialog!!.dismiss()
                        }
                    }
                }
                3 -> {
                    progressDialog!!.setMessage("下载出错")
                    if (progressDialog != null) {
                        if (progressDialog!!.isShowing) {
                            progressDialog!!.dismiss()
                        }
                    }
                }
            }
        }
    }

    private fun download(url: String): String {
        val looper = Looper.myLooper()
        val params = RequestParams(url)
        params.setAutoResume(true)
        // The file is saved as Carrier.apk in the external storage root. With auto-resume on, a
        // partial file there can be continued instead of restarted.
        params.setSaveFilePath(Environment.getExternalStorageDirectory().path + "/Carrier.apk")
        x.http().get(params, object : Callback.ProgressCallback<File> {

            override fun onCancelled(cause: Callback.CancelledException) {
                Log.d("info", "DownApkUtil***onCancelled**$cause")
            }

            override fun onError(throwable: Throwable, f: Boolean) {
                sendMessage(3, 0)
                Log.d("info", "DownApkUtil***onError**$throwable")
            }

            override fun onFinished() {
                Log.d("info", "DownApkUtil***onFinished**")
                // Quitting the download thread's Looper ends Looper.loop() in
                // DownloadRunnable.run, so the thread can finish.
                looper?.quit()
            }

            override fun onSuccess(file: File) {
                // Stored before message 2 so the log line after the loop can print it.
                filePath = file.absolutePath
                sendMessage(2, 0)
                installApk(file)
            }

            override fun onLoading(total: Long, current: Long, b: Boolean) {
                // The percent is computed in double: current 500000 of total 2000000 gives 0.25 *
                // 100 = 25. A total of 0 gives NaN or Infinity, which toInt turns into 0 or
                // Int.MAX_VALUE.
                sendMessage(1, (current.toDouble() / total * 100).toInt())
            }

            override fun onStarted() {
                Log.d("info", "DownApkUtil***开始下载**")
            }

            override fun onWaiting() {
                Log.d("info", "DownApkUtil***onWaiting**")
            }
        })
        // Returns whatever filePath holds at this moment; DownloadRunnable ignores the value.
        return filePath
    }

    /**
     * Each call builds a fresh Message carrying the state code in what and the percent in arg1.
     */
    private fun sendMessage(what: Int, i: Int) {
        val message = Message()
        message.what = what
        message.arg1 = i
        this.handler.sendMessage(message)
    }
}
