/*
 * Shows the courier's profile screen: it loads their company, name, phone, balance, verification
 * status and avatar from the server each time the screen resumes, and routes taps to other
 * screens, share sheets, the dialer or logout. Changing the avatar is a chain: the photo popup
 * launches the camera or gallery, onActivityResult hands the image to compressAndUpload, that
 * calls uploadHeadImage, and uploadHeadImage calls updateHeadImage to save the new URL on the
 * profile. The fields photoDir and photoFileName are set in initViews and name the one file that
 * the camera and the compressor both write. authStatus is filled by loadPersonalInfo and read by
 * onClick to decide whether the verification screen may open.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.RequestListener
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.location.UserInfoStore
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import com.lanlazo.jjt_courier.kotlin.util.PopupHelper
import com.lanlazo.jjt_courier.kotlin.view.CircleImageView
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.zxy.tiny.Tiny
import com.zxy.tiny.callback.FileCallback
import org.jetbrains.anko.startActivity
import java.io.File

/**
 * Listens for clicks on every tappable profile row itself, so each view registered in initViews is
 * dispatched by id in onClick.
 */
class PersonalActivity : BaseActivity(), View.OnClickListener {
    //上下文实例
    private val activity: Activity = this@PersonalActivity

    //头像url
    private var uploadedPhotoUrl = ""
    //头像路径
    private var photoDir = ""
    //头像名称
    private var photoFileName = ""
    //认证状态
    private var authStatus = ""

    /**
     * Filled with the user id plus "-1"; for user id 42 the file name becomes head_pic_42-1.jpg.
     */
    private val headPicFormat = "head_pic_%1\$s.jpg"
    //相机请求码
    private val cameraRequestCode = 10001
    //图库请求码
    private val pickRequestCode = 10002
    //分享监听
    private val shareListener = ShareListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal)
        // Sets photoDir and photoFileName before any click can reach the photo popup that needs
        // them.
        initViews()
    }

    private fun initViews() {
        // Builds the app's own folder on external storage, which is where the camera output and
        // the compressed copy are written.
        photoDir = Environment.getExternalStorageDirectory().absolutePath + "/Android/data/" + this.packageName + "/files/photo"
        val userId = UserInfoStore.loadUserInfo(activity).userId
        // The name depends only on the user id, so each new photo overwrites the previous file for
        // that user.
        photoFileName = String.format(headPicFormat, userId + "-1")
        (findViewById(R.id.action_function_iv_return) as ImageView).setOnClickListener(this)
        (findViewById(R.id.personalinfo_iv_head) as CircleImageView).setOnClickListener(this)
        (findViewById(R.id.personalinfo_rl_setting) as RelativeLayout).setOnClickListener(this)
        (findViewById(R.id.personalinfo_rl_share) as RelativeLayout).setOnClickListener(this)
        (findViewById(R.id.personalinfo_rl_service) as RelativeLayout).setOnClickListener(this)
        (findViewById(R.id.personalinfo_rl_wallet) as RelativeLayout).setOnClickListener(this)
        (findViewById(R.id.personalinfo_rl_message_list) as RelativeLayout).setOnClickListener(this)
        (findViewById(R.id.personalinfo_tv_exit) as TextView).setOnClickListener(this)
        (findViewById(R.id.personalinfo_tv_auth) as TextView).setOnClickListener(this)
    }

    //获取个人信息
    fun loadPersonalInfo() {
        val httpUtils = HttpUtils()
        // Sends no parameters; the server knows the user from the session that HttpUtils sends.
        // The result is only applied when its code equals typeCodeOne.
        httpUtils.executePostByStream(activity, AppConfig.ApiPaths.userGetPath, emptyMap(), object : ResultCallback {
            override fun onResult(result: ResultParams) {
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    val rsMap = result.rsMap
                    if (rsMap != null) {
                        //公司名称
                        (findViewById(R.id.personalinfo_tv_info) as TextView).text = MapValues.getString(rsMap, "companyName")
                        //骑手名称
                        (findViewById(R.id.personalinfo_tv_name) as TextView).text = MapValues.getString(rsMap, "courierName")
                        //骑手电话
                        (findViewById(R.id.personalinfo_tv_tel) as TextView).text = MapValues.getString(rsMap, "phone")
                        //骑手余额
                        (findViewById(R.id.personalinfo_tv_balance) as TextView).text = "￥${MapValues.getString(rsMap, "totalBalance")}"
                        //判断骑手认证状态
                        authStatus = MapValues.getString(rsMap, "isAuth")
                        // W shows the in-review label and Y shows the verified label in yellow. N
                        // shows the rejected label, and any other value, including an empty one,
                        // shows the not-verified label.
                        if ("W" == authStatus) {
                            (findViewById(R.id.personalinfo_tv_auth) as TextView).text = "认证中"
                        } else if ("Y" == authStatus) {
                            (findViewById(R.id.personalinfo_tv_auth) as TextView).text = "已认证"
                            (findViewById(R.id.personalinfo_tv_auth) as TextView).setTextColor(resources.getColor(R.color.yellow_f8e81c))
                            (findViewById(R.id.personalinfo_tv_auth) as TextView).setBackgroundResource(R.drawable.text_yellow_frame_style)
                        } else if ("N" == authStatus) {
                            (findViewById(R.id.personalinfo_tv_auth) as TextView).text = "未通过"
                        } else {
                            (findViewById(R.id.personalinfo_tv_auth) as TextView).text = "未认证"
                        }
                        //头像url
                        ImageLoader.getInstance().displayImage(MapValues.getString(rsMap, "userPhoto"), (findViewById(R.id.personalinfo_iv_head) as CircleImageView), buildDisplayOptions())
                    }
                } else {
                    // Shows the server's own message when the request is not accepted.
                    CommonUtil.showToast(activity, result.resultInfo)
                }
            }
        })
    }

    //上传图片
    fun uploadHeadImage(filePath: String) {
        val httpUtils = HttpUtils()
        httpUtils.executePostFileProgress(activity, AppConfig.ApiPaths.uploadImgPath, filePath, object : ResultCallback {
            override fun onResult(result: ResultParams) {
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    val rsMap = result.rsMap
                    // Kept in a field because updateHeadImage takes no argument and reads the URL
                    // from here.
                    uploadedPhotoUrl = rsMap["imgUrl"].toString()
                    // The uploaded file only gets a URL here; this second request is what saves
                    // that URL as the profile photo.
                    updateHeadImage()
                } else {
                    CommonUtil.showToast(activity, result.resultInfo)
                }
            }
        })
    }

    //修改头像
    fun updateHeadImage() {
        // Sends the URL that uploadHeadImage stored, so this must run after a successful upload.
        val paramsMap = mapOf("userPhoto" to uploadedPhotoUrl)
        val httpUtils = HttpUtils()
        httpUtils.executePostByStream(activity, AppConfig.ApiPaths.updateCourierLogoPath, paramsMap, object : ResultCallback {
            override fun onResult(result: ResultParams) {
                if (AppConfig.AppSettings.typeCodeOne == result.result) {
                    CommonUtil.showToast(activity, "修改成功")
                    // Shows the new avatar straight from the uploaded URL instead of reloading the
                    // whole profile.
                    ImageLoader.getInstance().displayImage(uploadedPhotoUrl, (findViewById(R.id.personalinfo_iv_head) as CircleImageView), buildDisplayOptions())
                } else {
                    CommonUtil.showToast(activity, result.resultInfo)
                }
            }
        })
    }

    //压缩上传拍照保存的图片
    fun handleCameraResult() {
        // Reads the same file that the take-photo action told the camera to write to.
        if (!CommonUtil.isBlank(photoFileName)) {
            val imageUri = Uri.fromFile(File(photoDir, photoFileName))
            if (imageUri != null)
                compressAndUpload(imageUri)
        }
    }

    //点击头像后提示弹窗
    private fun showPhotoPopup() {
        val popupView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_headimg, null, true)
        // The popup fills the screen and is focusable, so it takes key and touch input while open.
        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        // A background drawable is set so that touches outside the popup and the back key can
        // dismiss it.
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        val takePhotoText = popupView.findViewById(R.id.head_img_tv_take_photo) as TextView
        val selectPhotoText = popupView.findViewById(R.id.head_img_tv_select_photo) as TextView
        val cancelText = popupView.findViewById(R.id.head_img_tv_cancel) as TextView
        if (!popupWindow.isShowing) {
            popupWindow.isOutsideTouchable = true
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)
        }

        takePhotoText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The camera app can only save into a folder that exists, so the folder is created
                // first.
                val targetFolder = File(photoDir)
                if (!targetFolder.exists()) {
                    targetFolder.mkdirs()
                }
                val photoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                photoIntent.action = MediaStore.ACTION_IMAGE_CAPTURE
                // With EXTRA_OUTPUT the camera writes the full image to this file and may return
                // no data Intent; onActivityResult then falls back to handleCameraResult.
                photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(photoDir, photoFileName)))
                startActivityForResult(photoIntent, this@PersonalActivity.cameraRequestCode)
                popupWindow.dismiss()
            }
        })

        selectPhotoText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The action is replaced with ACTION_PICK, so this opens a gallery picker and its
                // result carries the chosen image's content URI in data.
                intent.action = Intent.ACTION_PICK
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                startActivityForResult(intent, this@PersonalActivity.pickRequestCode)
                popupWindow.dismiss()
            }
        })

        cancelText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                popupWindow.dismiss()
            }
        })
    }

    //分享
    private fun showSharePopup() {
        // Built the same way as the photo popup: full screen, focusable, and dismissable from
        // outside.
        val popupView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_share, null, true)
        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        val shareWxLayout = popupView.findViewById(R.id.share_ll_wx) as LinearLayout
        val shareWxFriendsLayout = popupView.findViewById(R.id.share_ll_wx_friends) as LinearLayout
        val shareQQLayout = popupView.findViewById(R.id.share_ll_qq) as LinearLayout
        val shareMessageLayout = popupView.findViewById(R.id.share_ll_message) as LinearLayout
        val cancelShareText = popupView.findViewById(R.id.share_tv_cancel) as TextView
        if (!popupWindow.isShowing) {
            popupWindow.isOutsideTouchable = true
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)
        }

        shareWxLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The share popup stays open after a target is chosen; only cancel dismisses it.
                this@PersonalActivity.shareTo(SHARE_MEDIA.WEIXIN)
            }
        })

        shareWxFriendsLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@PersonalActivity.shareTo(SHARE_MEDIA.WEIXIN_CIRCLE)
            }
        })

        shareQQLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@PersonalActivity.shareTo(SHARE_MEDIA.QQ)
            }
        })

        shareMessageLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@PersonalActivity.shareBySms()
            }
        })

        cancelShareText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                popupWindow.dismiss()
            }
        })
    }

    //发起分享
    fun shareTo(type: SHARE_MEDIA) {
        // Every platform gets the same link card: the SHARE_URI link with the share title,
        // description and app logo as thumbnail.
        val web = UMWeb(HttpUtils.HttpsUrl.SHARE_URI) //连接地址
        web.title = resources.getString(R.string.share_text_title)//标题
        web.description = resources.getString(R.string.share_text_info)//描述
        web.setThumb(UMImage(activity, R.mipmap.ic_logo))  //本地缩略图
        ShareAction(activity).withMedia(web)
                .setPlatform(type)
                .setCallback(shareListener)
                .share()
    }

    //通过短信分享
    private fun shareBySms() {
        // An smsto URI with no number lets the user pick the recipient in the messaging app, and
        // sms_body prefills the text.
        val uri = Uri.parse("smsto:")
        val sendIntent = Intent(Intent.ACTION_SENDTO, uri)
        sendIntent.putExtra("sms_body", resources.getString(R.string.share_text_title) + "\n"
                + resources.getString(R.string.share_text_info)
                + "\n下载地址：${HttpUtils.HttpsUrl.SHARE_URI}")
        startActivity(sendIntent)
    }

    //头像加载配置
    private fun buildDisplayOptions(): DisplayImageOptions {
        // The same placeholder is shown while loading, for an empty URL and on failure. RGB_565
        // uses 2 bytes per pixel instead of 4, so a 200x200 avatar takes 80,000 bytes rather than
        // 160,000.
        return DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.porfile_img_logo)
                .showImageForEmptyUri(R.mipmap.porfile_img_logo)
                .showImageOnFail(R.mipmap.porfile_img_logo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .build()
    }


    //压缩并上传图片
    fun compressAndUpload(uri: Uri) {
        val options = Tiny.FileCompressOptions()
        // The compressed image is written to the camera's file path, replacing the original on
        // disk before the upload.
        options.outfile = this.photoDir + "/" + this.photoFileName
        // Compression runs asynchronously; the upload starts only from this callback, once the
        // output file exists.
        Tiny.getInstance().source(uri).asFile().withOptions(options).compress(FileCallback { isSuccess, outFile ->
            if (isSuccess) {
                // outFile is the compressed file to upload. The !! throws if it is null.
                this@PersonalActivity.uploadHeadImage(outFile!!)
            } else {
                // The toast appears when compression fails, before any upload is attempted.
                CommonUtil.showToast(activity, "图片上传失败，请重试")
            }
        })
    }

    /**
     * Passed as the callback of every ShareAction built in shareTo; all four handlers are empty,
     * so share start, success, error and cancel show nothing here.
     */
    class ShareListener : UMShareListener {
        override fun onStart(platform: SHARE_MEDIA) {

        }

        override fun onResult(platform: SHARE_MEDIA) {

        }

        override fun onError(platform: SHARE_MEDIA, t: Throwable) {

        }

        override fun onCancel(platform: SHARE_MEDIA) {

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded to the share SDK so that it can finish flows that came back
        // through this activity.
        UMShareAPI.get(activity).onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed pickers and cameras are ignored, and the current avatar stays.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == cameraRequestCode) {
                // Some camera apps return a URI in data; others return none because the image went
                // to the EXTRA_OUTPUT file, which handleCameraResult reads instead.
                if (data != null && data.data != null) {
                    val uri = data.data
                    compressAndUpload(uri)
                } else {
                    handleCameraResult()
                }
            } else if (requestCode == pickRequestCode) {
                if (data != null) {
                    val imageUri = data.data
                    compressAndUpload(imageUri)
                } else {
                    // If the picker returns no Intent, the file last written for the camera is
                    // uploaded instead.
                    handleCameraResult()
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.action_function_iv_return -> {
                finish()
            }
            R.id.personalinfo_iv_head -> {
                showPhotoPopup()
            }
            R.id.personalinfo_tv_auth -> {
                // The verification screen opens only when the status is not Y or W, that is, when
                // it is N, empty or any other value.
                if ("Y" != authStatus && "W" != authStatus) {
                    startActivity<AuthActivity>()
                }
            }
            R.id.personalinfo_rl_wallet -> {
                startActivity<WalletActivity>()
            }
            R.id.personalinfo_rl_setting -> {
                startActivity<SettingActivity>()
            }
            R.id.personalinfo_rl_share -> {
                showSharePopup()
            }
            R.id.personalinfo_rl_service -> {
                // ACTION_DIAL opens the dialer with the service number filled in; the user still
                // places the call.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + resources.getString(R.string.service_phone_num)))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
            R.id.personalinfo_rl_message_list -> {
                startActivity<MessageListActivity>()
            }
            R.id.personalinfo_tv_exit -> {
                PopupHelper.showConfirmPopup(activity, "是否退出登录？", object : RequestListener {
                    override fun onStart() {
                        // Rewrites the saved account and phone and blanks the password, so the
                        // login screen can prefill the user but not sign in again by itself.
                        val sharedPreferences = activity.getSharedPreferences(AppConfig.PreferenceKeys.accountCacheKey, Context.MODE_PRIVATE)
                        val editor = sharedPreferences.edit()
                        editor?.putString("account", sharedPreferences.getString("account", ""))
                        editor?.putString("tel", sharedPreferences.getString("tel", ""))
                        editor?.putString("pwd", "")
                        // commit writes synchronously, so the password is cleared before the login
                        // screen starts.
                        editor?.commit()
                        // Lets any screen registered for exitAction close itself during logout.
                        val intent = Intent(AppConfig.BroadcastActions.exitAction)
                        activity.sendBroadcast(intent)

                        startActivity(Intent(activity, LoginActivity::class.java))
                        activity.finish()
                    }

                    override fun onFinish() {

                    }

                })
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the status, balance and avatar refresh after returning from the
        // verification, wallet or settings screens.
        loadPersonalInfo()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the share SDK instance obtained for this activity.
        UMShareAPI.get(activity).release()
    }
}
