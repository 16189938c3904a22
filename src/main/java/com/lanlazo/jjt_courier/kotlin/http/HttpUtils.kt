/*
 * Sends form, query-string and multipart file requests to a configurable server with OkHttp and
 * hands each outcome to a ResultCallback as a ResultParams. Every request method stores the
 * callback in a shared field, builds its request and a fresh client with 15-second timeouts, and
 * enqueues the call. OkHttp's background callback reads the body and posts a Message to the
 * handler, with code 0, 1 or 2 in what and the body text in obj. The handler turns that message
 * into a ResultParams on its own thread and passes it to the stored callback, so results go to
 * whichever callback was set last on this instance.
 */
package com.lanlazo.jjt_courier.kotlin.http

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.Log
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.location.UserInfoStore
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.JsonUtil
import com.lanlazo.ui.loading.LoadingDialogHelper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Each call builds its own OkHttpClient and reads the token again, so requests share only the
 * handler and the callback fields.
 */
class HttpUtils {
    /**
     * Read once per instance from the "courier.server" system property, with a fixed default. Each
     * path is appended straight after it, so paths carry their own leading slash.
     */
    val BASE_URI: String = System.getProperty("courier.server", "https://api.courier-app.example")
    /**
     * Used in seconds for the connect, write and read timeouts of every client built here.
     */
    private val TIME_OUT: Long = 15

    /**
     * Each execute method overwrites this, and the handler reads it only when a message arrives,
     * so a second request started before the first returns sends both results to the second
     * callback.
     */
    private var callBack: ResultCallback? = null

    /**
     * Holds the last result given to the callback. It is overwritten on every message.
     */
    private var hResult: ResultParams? = null

    // 0: successful response, 1: unsuccessful response, 2: request failure
    private val handler: Handler = object : Handler() {
        // The no-argument Handler binds to the Looper of the thread that creates this instance, so
        // the callback runs on that thread and not on OkHttp's worker thread.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                // Only a successful response is parsed. Its body string comes through msg.obj.
                0 -> try {
                    hResult = JsonUtil.parseResult(msg.obj.toString())
                    callBack!!.onResult(hResult!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A body that fails to parse still reaches the callback, as a typeCodeTwo
                    // result with a fixed text and an empty Object payload.
                    hResult = ResultParams(AppConfig.AppSettings.typeCodeTwo, "解析异常。", Object())
                    callBack!!.onResult(hResult!!)
                }
                // A non-2xx response ends here. Its body is in msg.obj but is not read, and the
                // caller gets a fixed error text.
                1 -> {
                    hResult = ResultParams(AppConfig.AppSettings.typeCodeTwo, "连接超时", Object())
                    callBack!!.onResult(hResult!!)
                }
                // Transport failures come from sendEmptyMessage, so msg.obj is null in this case.
                2 -> {
                    hResult = ResultParams(AppConfig.AppSettings.typeCodeTwo, "连接超时或网络异常", Object())
                    callBack!!.onResult(hResult!!)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Posts the map as a URL-encoded form body, with the stored user token in the Authorization
     * header.
     */
    fun executePostByStream(context: Context, path: String, map: Map<String, String>?, callBack: ResultCallback) {
        this.callBack = callBack
        val builder: FormBody.Builder = FormBody.Builder()
        // A null map throws here, on the calling thread, before any request is built or the
        // handler is reached.
        val postData: Map<String, String> = map!!
        // Used only for the log line. Each pair is written as key=value followed by a comma, so
        // {a=1} logs as "a=1,".
        val sBuffer = StringBuffer()
        for (entry: Map.Entry<String, String> in postData.entries) {
            builder.add(entry.key, entry.value)
            sBuffer.append(entry.key + "=" + entry.value + ",")
        }
        val requestBody: RequestBody = builder.build()
        // A blank stored token is sent as an empty Authorization value.
        var token: String? = if (CommonUtil.isBlank(UserInfoStore.loadUserInfo(context).token)) "" else UserInfoStore.loadUserInfo(context).token
        val request: Request = Request.Builder().url(BASE_URI + path).post(requestBody).header("Authorization", token).build()
        val httpClient: OkHttpClient = OkHttpClient.Builder().connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT, TimeUnit.SECONDS).readTimeout(TIME_OUT, TimeUnit.SECONDS).build()
        Log.d("info", "请求接口=" + path + "请求参数*****" + sBuffer.toString())
        // Both callbacks run on an OkHttp worker thread, so they only post to the handler and
        // never call the ResultCallback directly.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call?, response: Response?) {
                val res: ResponseBody = response!!.body()!!
                // string() reads the whole body into memory and closes it, so the body is read
                // only once, before the message is built.
                val returnData: String = res.string()
                Log.d("info", "请求结果*****" + returnData)
                val message: Message = Message()
                message.obj = returnData
                // isSuccessful covers status codes 200 to 299, which map to code 0. Any other
                // status maps to 1.
                if (response!!.isSuccessful) {
                    message.what = 0
                } else {
                    message.what = 1
                }
                handler.sendMessage(message)
            }

            // Network errors, timeouts and cancellations reach this method as an IOException,
            // which is sent as code 2.
            override fun onFailure(call: Call?, e: IOException?) {
                Log.d("info", "请求结果*****" + e)
                handler.sendEmptyMessage(2)
            }
        })
    }

    /**
     * Sends the map as a query string on a GET request, with the same token header and result
     * routing as the form POST.
     */
    fun executeGetByStream(context: Context, path: String, map: Map<String, String>?, callBack: ResultCallback) {
        this.callBack = callBack
        // A null map throws here, as in the form POST. An empty map is allowed.
        val postData: Map<String, String> = map!!
        val sBuffer = StringBuffer()
        for (entry: Map.Entry<String, String> in postData.entries) {
            // Each pair ends with "&". URLEncoder uses form encoding, so a space becomes "+"
            // rather than "%20".
            var keyValue: String = String.format("%s=%s&", entry.key, URLEncoder.encode(entry.value, "utf-8"))
            sBuffer.append(keyValue)
        }
        // The path is appended as it is, with its leading slash, as in the POST methods. Only values
        // are URL-encoded, and keys go in as they are.
        var URL: String = String.format("%s%s?%s", BASE_URI, path, sBuffer.toString())
        var token: String? = if (CommonUtil.isBlank(UserInfoStore.loadUserInfo(context).token)) "" else UserInfoStore.loadUserInfo(context).token
        // Dropping the last character removes the trailing "&", or the lone "?" when the map is
        // empty. For example, path "/orders" with {a=1, b="x y"} becomes ".../orders?a=1&b=x+y". An
        // empty map gives ".../orders".
        val request: Request = Request.Builder().url(URL.substring(0, URL.length - 1)).get().header("Authorization", token).build()

        val httpClient: OkHttpClient = OkHttpClient.Builder().connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT, TimeUnit.SECONDS).readTimeout(TIME_OUT, TimeUnit.SECONDS).build()
        // The logged URL includes every encoded parameter value.
        Log.d("info", "请求参数*****" + URL.substring(0, URL.length - 1))
        httpClient.newCall(request).enqueue(object : Callback {

            override fun onResponse(call: Call?, response: Response?) {
                var res: ResponseBody = response!!.body()!!
                val string: String = res.string()
                Log.d("info", "请求结果*****" + string)
                val message: Message = Message()
                message.obj = string
                if (response!!.isSuccessful) {
                    message.what = 0
                } else {
                    message.what = 1
                }
                handler.sendMessage(message)
            }

            override fun onFailure(call: Call?, e: IOException?) {
                Log.d("info", "请求结果*****" + e)
                handler.sendEmptyMessage(2)
            }
        })
    }

    /**
     * Uploads one file as the multipart part "file". It takes no Context, so it sends no
     * Authorization header.
     */
    fun executePostByStreamFile(path: String, filePath: String, callBack: ResultCallback) {
        this.callBack = callBack
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

        val file: File = File(filePath)
        builder.addFormDataPart("file", file.getName(),
                RequestBody.create(MediaType.parse("image/*"), file))

        val requestBody: RequestBody = builder.build()
        var request: Request = Request.Builder().url(BASE_URI + path).post(requestBody).build()

        // The default client is only the base for newBuilder. The timeouts are set on the copy
        // that is actually used.
        var httpClient: OkHttpClient = OkHttpClient()
        httpClient = httpClient.newBuilder().connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT, TimeUnit.SECONDS).readTimeout(TIME_OUT, TimeUnit.SECONDS).build()
        Log.d("info", "请求接口=" + path)
        httpClient.newCall(request).enqueue(object : Callback {

            override fun onResponse(call: Call?, response: Response?) {
                val res: ResponseBody = response!!.body()!!
                val returnData: String = res.string()
                Log.d("info", "请求结果*****" + returnData)
                val message: Message = Message()
                message.obj = returnData
                if (response!!.isSuccessful) {
                    message.what = 0
                } else {
                    message.what = 1
                }
                handler.sendMessage(message)
            }

            override fun onFailure(call: Call?, e: IOException?) {
                Log.d("info", "请求结果*****" + e)
                handler.sendEmptyMessage(2)
            }
        })
    }

    /**
     * Same single-file upload as the method above, without a token, but it shows a loading dialog
     * from the app's loading string while the call runs.
     */
    fun executePostFileProgress(context: Context, path: String, filePath: String, callBack: ResultCallback) {
        this.callBack = callBack
        val mLoadingText: String = context.getResources().getString(R.string.loading)
        // The dialog is created and shown before the call is enqueued, so this method must be
        // called where the Context can show a dialog.
        val dialog: Dialog = LoadingDialogHelper.createDialog(context, mLoadingText)
        dialog.show()
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        val file: File = File(filePath)
        builder.addFormDataPart(
                "file", file.getName(),
                RequestBody.create(MediaType.parse("image/*"), file))
        val requestBody: RequestBody = builder.build()
        var request: Request = Request.Builder().url(BASE_URI + path).post(requestBody).build()

        var httpClient: OkHttpClient = OkHttpClient()
        httpClient = httpClient.newBuilder().connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT, TimeUnit.SECONDS).readTimeout(TIME_OUT, TimeUnit.SECONDS).build()
        Log.d("info", "请求接口=" + path)
        httpClient.newCall(request).enqueue(object : Callback {

            override fun onResponse(call: Call?, response: Response?) {
                val res: ResponseBody = response!!.body()!!
                val returnData: String = res.string()
                Log.d("info", "请求结果*****" + returnData)
                // The dialog is dismissed before the message is posted in both the response path
                // and the failure path, and only if it is still showing.
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                val message: Message = Message()
                message.obj = returnData
                if (response!!.isSuccessful) {
                    message.what = 0
                } else {
                    message.what = 1
                }
                handler.sendMessage(message)
            }

            override fun onFailure(call: Call?, e: IOException?) {
                Log.d("info", "请求结果*****" + e)
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                handler.sendEmptyMessage(2)
            }
        })
    }

    /**
     * Uploads text fields and several files in one multipart form with the Authorization token,
     * and shows the same loading dialog as the single-file upload.
     */
    fun executePostFilesProgress(context: Context, path: String, map: Map<String, String>?, filePaths: List<String>, callBack: ResultCallback) {
        this.callBack = callBack
        val mLoadingText: String = context.getResources().getString(R.string.loading)
        val dialog: Dialog = LoadingDialogHelper.createDialog(context, mLoadingText)
        dialog.show()
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // 设置其他参数
        for (entry: Map.Entry<String, String> in map!!) {
            // Each map entry becomes a plain text form part. A null map throws before any part is
            // added, after the dialog is already showing.
            builder.addFormDataPart(entry.key, entry.value)
        }
        // 设置文件
        for (fp: String in filePaths) {
            // Blank paths are skipped. Every other file is added under the same part name "file",
            // so ["a.jpg", "", "b.jpg"] gives two "file" parts, and an empty list sends only the
            // text fields.
            if (!CommonUtil.isBlank(fp)) {
                val file: File = File(fp)
                builder.addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("image/*"), file))
            }
        }

        val requestBody: RequestBody = builder.build()

        // The token is read after the body is built, in the same way as the other token-bearing
        // requests.
        var token: String? = if (CommonUtil.isBlank(UserInfoStore.loadUserInfo(context).token)) "" else UserInfoStore.loadUserInfo(context).token
        val request: Request = Request.Builder().url(BASE_URI + path).post(requestBody).header("Authorization", token).build()

        var httpClient: OkHttpClient = OkHttpClient()
        httpClient = httpClient.newBuilder().connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT, TimeUnit.SECONDS).readTimeout(TIME_OUT, TimeUnit.SECONDS).build()
        Log.d("info", "请求接口=" + path)
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.d("info", "请求结果*****" + e)
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                handler.sendEmptyMessage(2)
            }

            override fun onResponse(call: Call?, response: Response?) {
                val res: ResponseBody = response!!.body()!!
                val returnData: String = res.string()
                Log.d("info", "请求结果*****" + returnData)
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                val message: Message = Message()
                message.obj = returnData
                if (response!!.isSuccessful) {
                    message.what = 0
                } else {
                    message.what = 1
                }
                handler.sendMessage(message)
            }
        })
    }


    /**
     * Holds page addresses that are not used by the request methods in this class.
     */
    object HttpsUrl {
        val ABOUT_URI: String = System.getProperty("courier.server", "http://web.courier-app.example") + "/page/about-courier.html"
        /**
         * 应用的下载地址
         */
        val SHARE_URI: String = "http://a.app.qq.com/o/simple.jsp?pkgname=com.example.courier"
    }
}
