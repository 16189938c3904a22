package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.abs

/** Clicks a view of the popup window the screen showed last. */
internal fun choose(id: Int) {
    shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(id).performClick()
}

/**
 * Plays the device's media provider as far as a camera request needs it. For an app targeting below API 30,
 * starting an intent with a file:// EXTRA_OUTPUT makes the framework ask the provider to scan that file
 * (MediaStore.scanFile, call "scan_file") and send the content Uri it answers instead.
 */
internal class MediaProviderStandIn : ContentProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val uri = Uri.parse("content://media/external/file/${scanned.size + 1}")
        scanned[uri] = File(arg!!)
        return Bundle().apply { putParcelable(Intent.EXTRA_STREAM, uri) }
    }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /** The file behind each Uri answered. */
        val scanned = mutableMapOf<Uri, File>()

        fun register() {
            Robolectric.buildContentProvider(MediaProviderStandIn::class.java).create(MediaStore.AUTHORITY)
        }
    }
}

/**
 * Plays the camera or gallery app the screen asked for a photo: makes a one-colour image and hands it back,
 * into the EXTRA_OUTPUT Uri for the camera (with no data, as many cameras do), as a picked Uri for the gallery.
 */
internal fun answerPhotoRequest(activity: Activity, color: Int) {
    val request = shadowOf(activity).nextStartedActivityForResult
    val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(color)
    if (request.intent.action == MediaStore.ACTION_IMAGE_CAPTURE) {
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera writes through the media provider into the file behind the Uri (opening it through the
        // resolver needs reflection into java.io that Java 17 refuses here), so the image goes to that file.
        MediaProviderStandIn.scanned.getValue(output).outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // Like many camera apps, it answers with an Intent that carries no data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
    } else {
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        val picked = File.createTempFile("gallery", ".jpg")
        picked.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
    }
}

/** Whether the image view shows a picture of about this colour (the placeholders have other colours). */
internal fun showsColor(view: ImageView, color: Int): Boolean {
    val bitmap = (view.drawable as? BitmapDrawable)?.bitmap ?: return false
    val pixel = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    return abs(Color.red(pixel) - Color.red(color)) < 24 && abs(Color.green(pixel) - Color.green(color)) < 24 &&
            abs(Color.blue(pixel) - Color.blue(color)) < 24
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PersonalActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun showsCourierAndTakesNewHeadPhoto() {
        Backend.reset()
        Backend.signIn(app)
        MediaProviderStandIn.register()
        val activity = Robolectric.buildActivity(PersonalActivity::class.java).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        waitFor { text(R.id.personalinfo_tv_name) == "张师傅" }
        assertEquals("顺丰速运", text(R.id.personalinfo_tv_info))
        assertEquals(Backend.PHONE, text(R.id.personalinfo_tv_tel))
        assertEquals("￥100.00", text(R.id.personalinfo_tv_balance))
        assertEquals("已认证", text(R.id.personalinfo_tv_auth))

        val head = activity.findViewById<ImageView>(R.id.personalinfo_iv_head)
        head.performClick()
        choose(R.id.head_img_tv_take_photo)
        answerPhotoRequest(activity, HEAD)
        val courier = Backend.server.courier(Backend.PHONE)!!
        // The head now shows the image as served back from the URL saved to the courier.
        waitFor { (courier["photoUrl"] as String).isNotEmpty() && showsColor(head, HEAD) }
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rowsShareHotlineVerificationTagAndLogOut() {
        Backend.reset()
        Backend.signIn(app)
        val controller = Robolectric.buildActivity(PersonalActivity::class.java).setup()
        val activity = controller.get()
        val shadow = shadowOf(activity)
        val tag = activity.findViewById<TextView>(R.id.personalinfo_tv_auth)
        waitFor { tag.text == "已认证" }
        tag.performClick()
        assertNull(shadow.nextStartedActivity)
        Backend.server.courier(Backend.PHONE)!!["isAuth"] = "N"
        controller.pause().resume()
        waitFor { tag.text == "未通过" }
        tag.performClick()
        assertEquals(AuthActivity::class.java.name, shadow.nextStartedActivity.component!!.className)

        mapOf(R.id.personalinfo_rl_wallet to WalletActivity::class.java, R.id.personalinfo_rl_setting to SettingActivity::class.java,
                R.id.personalinfo_rl_message_list to MessageListActivity::class.java).forEach { (row, screen) ->
            activity.findViewById<View>(row).performClick()
            assertEquals(screen.name, shadow.nextStartedActivity.component!!.className)
        }

        activity.findViewById<View>(R.id.personalinfo_rl_service).performClick()
        val dial = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:" + activity.getString(R.string.service_phone_num), dial.dataString)

        // WeChat, Moments and QQ are answered by the share stand-in (app not installed): nothing opens.
        activity.findViewById<View>(R.id.personalinfo_rl_share).performClick()
        listOf(R.id.share_ll_wx, R.id.share_ll_wx_friends, R.id.share_ll_qq).forEach { choose(it) }
        assertNull(shadow.nextStartedActivity)
        choose(R.id.share_ll_message)
        val sms = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:", sms.dataString)
        assertTrue(sms.getStringExtra("sms_body")!!.endsWith(HttpUtils.HttpsUrl.SHARE_URI))

        activity.findViewById<View>(R.id.personalinfo_tv_exit).performClick()
        choose(R.id.base_popupwindow_tv_sure)
        val saved = app.getSharedPreferences(AppConfig.PreferenceKeys.accountCacheKey, Context.MODE_PRIVATE)
        assertEquals("", saved.getString("pwd", null))
        assertEquals(Backend.PHONE, saved.getString("account", null))
        assertEquals(LoginActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    private companion object {
        val HEAD = Color.rgb(200, 40, 160)
    }
}
