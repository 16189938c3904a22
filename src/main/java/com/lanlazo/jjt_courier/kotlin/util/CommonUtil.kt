/*
 * Groups small Android helpers for text and intent-extra checks, network and permission state,
 * hashing, app version lookup, unit conversion, soft-keyboard control and a coordinate shift. The
 * only shared state is the cached Toast, so every showToast call reuses one instance. Several
 * lookups catch their failures and return a fallback such as EMPTY or -1 instead of throwing.
 */
package com.lanlazo.jjt_courier.kotlin.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import java.io.File
import java.nio.charset.Charset
import java.security.MessageDigest

object CommonUtil {
    private var toast: Toast? = null;

    /**
     * Returns true for null or for a string that trims to empty, e.g. "  " becomes "" and gives
     * true.
     */
    fun isBlank(str: String?): Boolean {
        if (str == null) return true
        return EMPTY == str.trim()
    }

    private const val EMPTY = ""
    /**
     * Falls back to EMPTY when the extra is missing or reading the intent throws.
     */
    fun getActivityExtra(activity: Activity, key: String): String {
        return try {
            activity.intent.getStringExtra(key) ?: EMPTY
        } catch (ex: Exception) {
            ex.printStackTrace()
            EMPTY
        }
    }

    /**
     * Returns true at the first network in CONNECTED state. A null or empty array, or no connected
     * entry, ends in false.
     */
    fun isNetworkConnected(context: Context) :Boolean{
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        manager.allNetworkInfo?.let { networkInfoArray ->
            for ((index, networkInfo) in networkInfoArray.withIndex()) {
                if (networkInfo.state == NetworkInfo.State.CONNECTED) {
                    return true
                } else {
                    if (index == networkInfoArray.size - 1) return false
                }
            }
        }
        return false
    }

    /**
     * A null context does nothing. The first non-null context is kept inside the cached Toast, and
     * later calls only change its text, so one toast is re-centred and shown each time.
     */
    fun showToast(context: Context?, info: String) {
        context?.let {
            if (toast == null) {
                toast = Toast.makeText(context, info, Toast.LENGTH_SHORT)
            } else {
                toast!!.setText(info)
            }
            toast!!.setGravity(Gravity.CENTER, 0, 0)
            toast!!.show()
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string's UTF-8 bytes, 32 characters long, or EMPTY if
     * hashing throws.
     */
    fun md5(string: String): String {
        return try {
            val instance = MessageDigest.getInstance("MD5")
            val digest = instance.digest(string.toByteArray(Charset.forName("UTF-8")))
            val result = StringBuffer()
            for (i in digest.indices) {
                // Masking with 0xFF turns a negative byte into the range 0..255, e.g. -1 becomes
                // 255 and then "ff". A byte 0x0A gives "a", which is padded to "0a" below so each
                // byte stays two characters.
                var hexString = Integer.toHexString(0xFF and digest[i].toInt())
                if (hexString.length < 2) hexString = "0$hexString"
                result.append(hexString)
            }
            result.toString()
        } catch (ex: Exception) {
            ex.printStackTrace()
            EMPTY;
        }
    }

    fun isAppInstalled(packageName: String): Boolean {
        // This only checks whether a directory exists at that package's data path.
        return File("/data/data/$packageName").exists()
    }

    fun dipToPx(dip: Int, context: Context): Int {
        // Floors the pixel value: 3 dip at density 1.5 is 4.5, giving 4, while dpToPx below rounds
        // the same input to 5.
        return Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip.toFloat(), context.resources.displayMetrics).toDouble()).toInt()
    }

    fun dpToPx(dp: Int, context: Context): Int {
        // Adding 0.5 before truncation rounds to the nearest pixel: 3 * 1.5 + 0.5 = 5.0, giving 5.
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    fun pxToSp(px: Float, context: Context): Int {
        // Divides by scaledDensity, which includes the user's font scale, and rounds: 30px at 2.0
        // gives 15.5, which becomes 15.
        return (px / context.resources.displayMetrics.scaledDensity + 0.5f).toInt()
    }

    /**
     * Returns -1 if the package manager cannot find this app's own package.
     */
    fun getVersionCode(context: Context): Int {
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return packageInfo.versionCode
        } catch (ignored: PackageManager.NameNotFoundException) {
            return -1
        }

    }

    fun getVersionName(context: Context): String {
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return packageInfo.versionName
        } catch (ignored: PackageManager.NameNotFoundException) {
            return EMPTY
        }

    }

    /**
     * toggleSoftInput flips the keyboard state, so both this method and hideKeyboard check
     * isKeyboardShowing first and toggle only in the wanted direction.
     */
    fun showKeyboard(activity: Activity) {
        if (!isKeyboardShowing(activity)) {
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    fun hideKeyboard(activity: Activity) {
        if (isKeyboardShowing(activity)) {
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    fun isKeyboardShowing(activity: Activity): Boolean {
        // Example: a decor height of 2000 and a visible bottom of 1200 leave 800 hidden pixels,
        // more than 300, so the keyboard counts as showing.
        val screenHeight = activity.window.decorView.height
        val rect = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(rect)
        // A navigation bar also lies below the visible frame; only a keyboard takes more than
        // 15% of the screen.
        return screenHeight - rect.bottom > screenHeight * 0.15
    }

    // true as soon as one of the permissions is not granted
    fun hasAnyPermission(context: Context, permissions: Array<String>): Boolean {
        // An empty array gives false.
        for (permission in permissions) {
            if (isPermissionDenied(context, permission)) return true
        }
        return false
    }

    fun isPermissionDenied(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED
    }

    private val EARTH_RADIUS = 6378.137

    /**
     * Shifts the point in polar form: radius z and angle theta each get a small sinusoidal offset,
     * then fixed offsets are added to the Cartesian result. Returns a map with the keys "lng" and
     * "lat".
     */
    fun gcj02ToBd09(lng: Double, lat: Double): Map<String, Double> {
        val xPi = 3.14159265358979324 * 3000.0 / 180.0
        val x = lng
        val y = lat
        val z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * xPi)
        val theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * xPi)
        val bdLng = z * Math.cos(theta) + 0.0065
        val bdLat = z * Math.sin(theta) + 0.006
        return mapOf("lng" to bdLng, "lat" to bdLat)
    }
}
