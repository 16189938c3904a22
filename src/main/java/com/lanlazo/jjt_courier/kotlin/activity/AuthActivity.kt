/*
 * Collects a courier's company, branch and real name plus photos of both sides of the ID card,
 * then submits them for review. Tapping an ID image sets imageType and opens a popup offering the
 * camera or the gallery. The image returns in onActivityResult, is compressed by Tiny into that
 * side's file under photoDir, and is uploaded. The returned URL is stored in idCardFrontUrl or
 * idCardBackUrl and shown in that side's image view. imageType is the shared state that routes
 * each step to the front or the back. submitAuth posts nothing until both URLs are filled.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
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
import android.widget.PopupWindow
import android.widget.TextView

import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.location.UserInfoStore
import com.lanlazo.jjt_courier.kotlin.util.AppConfig.ApiPaths
import com.lanlazo.jjt_courier.kotlin.util.AppConfig.AppSettings
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.view.EmojiEditText
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.zxy.tiny.Tiny
import com.zxy.tiny.callback.FileCallback

import java.io.File

/**
 * 证件认证 - 控制器
 */
class AuthActivity : BaseActivity() {

    /**
     * Held so that listeners and callbacks inside anonymous objects can pass the activity as a
     * context.
     */
    private val activity: Activity = this
    /**
     * The front and back URLs stay empty until an upload succeeds, and submitAuth treats an empty
     * one as not yet uploaded.
     */
    private var idCardFrontUrl/* 证件照正面 */ = ""
    private var idCardBackUrl/* 证件照反面 */ = ""
    /**
     * Filled in initViews; every camera output and compressed file for this screen is written
     * under this directory.
     */
    private var photoDir/* 拍照保存路径 */ = ""
    /**
     * The file names are per user and fixed, so each new photo of a side overwrites the previous
     * one.
     */
    private var idCardFileName/* 身份证信息图片名称 */ = ""
    private var idCardBackFileName/* 身份证信息背面图片名称 */ = ""
    /**
     * Either "idCard" or "idCardBack"; every branch below treats any value other than "idCard" as
     * the back side.
     */
    private var imageType/* 上传图片类型 */ = "idCard"
    private val idCardFileFormat = "id_card_pic_%1\$s.jpg"
    private val idCardBackFileFormat = "id_card_pic_back_%1\$s.jpg"
    /**
     * These request codes tell the three launched activities apart when their results return to
     * onActivityResult.
     */
    private val requestCodeCamera = 10001
    private val requestCodeGallery = 10002
    private val requestCodeCompany = 10003


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        val title = findViewById<View>(R.id.title_action_bar)
        initHeadView(title)
        initViews()
    }

    /**
     * Sets the title, derives the storage directory and per-user file names, and wires the four
     * click handlers. It must run before any photo action, because those actions read photoDir and
     * the file names.
     */
    fun initViews() {
        titleText?.text = resources.getString(R.string.auth)
        //设置照片存储路径
        photoDir = Environment.getExternalStorageDirectory().absolutePath +
                "/Android/data/" + packageName + "/files/photo"
        //获取用户ID
        val userId = UserInfoStore.loadUserInfo(activity).userId
        // For user ID 42, the front name becomes id_card_pic_42-1.jpg and the back name
        // id_card_pic_back_42-1.jpg.
        idCardFileName = String.format(idCardFileFormat, "$userId-1")
        idCardBackFileName = String.format(idCardBackFileFormat, "$userId-1")
        //公司
        val textViewCompanyName = findViewById<TextView>(R.id.textview_auth_company_name)
        textViewCompanyName.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {/* 跳转到公司选择 */
                // The selected name comes back under the "companyName" extra and is written into
                // this same text view.
                var intent = Intent(activity, ExpressCompanyActivity::class.java)
                startActivityForResult(intent, requestCodeCompany)
            }
        })
        //证件照正面
        val imageViewIcCard = findViewById<ImageView>(R.id.imageview_auth_idcard)
        imageViewIcCard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The side is recorded before the popup opens, because every later step reads
                // imageType instead of receiving the side as an argument.
                imageType = "idCard"
                showPhotoPopup()/* 拍照或者相册 */
            }
        })
        //证件照背面
        val imageViewIcCardBack = findViewById<ImageView>(R.id.imageview_auth_idcard_back)
        imageViewIcCardBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                imageType = "idCardBack"
                showPhotoPopup()/* 拍照或者相册 */
            }
        })
        //提交
        val textViewSubmit = findViewById<TextView>(R.id.textview_auth_submit)
        textViewSubmit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                submitAuth()
            }
        })

    }

    /**
     * 拍照或者相册
     */
    private fun showPhotoPopup() {
        //键盘关闭
        CommonUtil.hideKeyboard(activity)
        // The layout supplies the three option buttons. The popup fills the screen and takes
        // focus, so it receives input ahead of the activity.
        val view = LayoutInflater.from(activity).inflate(R.layout.popupwindow_headimg, null, true)
        //PopupWindow创建一个宽高都是屏幕宽高并且获取焦点的弹窗
        val popCutChoice = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        //设置PopupWindow的背景为空
        popCutChoice.setBackgroundDrawable(BitmapDrawable())
        //获取视图
        val takePhoto = view.findViewById<View>(R.id.head_img_tv_take_photo) as TextView
        val choicePhoto = view.findViewById<View>(R.id.head_img_tv_select_photo) as TextView
        val cancel = view.findViewById<View>(R.id.head_img_tv_cancel) as TextView
        //是否显示
        if (!popCutChoice.isShowing) {
            popCutChoice.isOutsideTouchable = true
            popCutChoice.showAtLocation(view, Gravity.CENTER, 0, 0)
        }
        //拍照
        takePhoto.setOnClickListener { view ->
            //判断文件夹是否存在
            val d = File(photoDir)
            // The directory is created before launching the camera so the camera app can write to
            // the EXTRA_OUTPUT file.
            if (!d.exists()) {
                d.mkdirs()
            }
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.action = MediaStore.ACTION_IMAGE_CAPTURE
            //拍照后存放的全路径
            if ("idCard" == imageType) {
                // The camera writes the full-size photo straight to this side's fixed file;
                // onActivityResult reads it back from there when the result carries no URI.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(photoDir, idCardFileName)))
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(photoDir, idCardBackFileName)))
            }
            // The popup is dismissed after launching, so it is gone when the camera returns.
            startActivityForResult(intent, requestCodeCamera)
            popCutChoice.dismiss()
        }
        //从相册获取
        choicePhoto.setOnClickListener { view ->
            //打开图片资源
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The capture action set at construction is replaced here, so this launches a picker
            // over the external image store and the chosen item's URI returns as data.
            intent.action = Intent.ACTION_PICK
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            startActivityForResult(intent, requestCodeGallery)
            popCutChoice.dismiss()
        }
        //取消
        cancel.setOnClickListener(DismissOnClickListener(popCutChoice))
    }

    /**
     * 提交信息
     */
    fun submitAuth() {//证件信息提交
        //公司名称
        val textViewCompanyName = findViewById<TextView>(R.id.textview_auth_company_name).text.toString()
        //部门名称
        val textViewDepartmentName = findViewById<EmojiEditText>(R.id.textview_auth_department_name).text.toString()
        //真实姓名
        val textViewUserName = findViewById<EmojiEditText>(R.id.textview_auth_name).text.toString()

        // The checks run in this order and only the first blank field is reported; nothing is sent
        // until all five values are present.
        when {
            CommonUtil.isBlank(textViewCompanyName) -> CommonUtil.showToast(activity, "请输入公司名称")
            CommonUtil.isBlank(textViewDepartmentName) -> CommonUtil.showToast(activity, "请输入分部名称")
            CommonUtil.isBlank(textViewUserName) -> CommonUtil.showToast(activity, "请输入真实姓名")
            CommonUtil.isBlank(idCardFrontUrl) -> CommonUtil.showToast(activity, "请上传身份证照片正面")
            CommonUtil.isBlank(idCardBackUrl) -> CommonUtil.showToast(activity, "请上传身份证照片背面")
            else -> {
                // 提交信息
                val params = mapOf(
                        "companyName" to textViewCompanyName,
                        "companyBranch" to textViewDepartmentName,
                        "courierName" to textViewUserName,
                        "idcardPhotoFront" to idCardFrontUrl,
                        "idcardPhotoBack" to idCardBackUrl
                )

                //post请求
                HttpUtils().executePostByStream(this@AuthActivity, ApiPaths.applyAuditPath, params, object : ResultCallback {
                    override fun onResult(result: ResultParams) {
                        // typeCodeOne marks success, and the activity then closes. Otherwise the
                        // server's resultInfo is shown and the form stays open for another try.
                        if (AppSettings.typeCodeOne == result.result) {
                            //成功
                            CommonUtil.showToast(activity, "成功提交审核")
                            finish()
                        } else {
                            CommonUtil.showToast(activity, result.resultInfo)
                        }
                    }
                })
            }
        }
    }

    /**
     * 上传文件
     *
     * @param filePath 文件路径
     */
    fun uploadFile(filePath: String) {
        // Uploads the compressed file; the imgUrl in the response becomes the side's URL that
        // submitAuth later sends.
        HttpUtils().executePostFileProgress(activity, ApiPaths.uploadImgPath, filePath, object : ResultCallback {
            override fun onResult(result: ResultParams) {
                if (AppSettings.typeCodeOne == result.result) {
                    val map = result.rsMap
                    // imageType is read when the response arrives, and that value decides which
                    // side's URL and image view are updated.
                    if ("idCard" == imageType) {
                        idCardFrontUrl = map["imgUrl"].toString()
                        ImageLoader.getInstance().displayImage(idCardFrontUrl,
                                findViewById<ImageView>(R.id.imageview_auth_idcard), buildDisplayOptions(R.mipmap.list_icon_cam))
                    } else {
                        idCardBackUrl = map["imgUrl"].toString()
                        ImageLoader.getInstance().displayImage(idCardBackUrl,
                                findViewById<ImageView>(R.id.imageview_auth_idcard_back), buildDisplayOptions(R.mipmap.list_icon_cam2))
                    }
                } else {
                    CommonUtil.showToast(activity, result.resultInfo)
                }
            }
        })
    }

    /**
     * 图片显示配置信息
     */
    fun buildDisplayOptions(drawId: Int): DisplayImageOptions {
        // The same placeholder drawable is shown while loading, for an empty URI and on failure.
        // RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888.
        return DisplayImageOptions.Builder()
                .showImageOnLoading(drawId)
                .showImageForEmptyUri(drawId)
                .showImageOnFail(drawId)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .build()
    }

    /**
     * 待上传的信息处理
     */
    fun uploadImage(uri: Uri) {
        // Compresses the image at uri into the current side's fixed file and uploads the result. A
        // failed compression only shows a toast and leaves the stored URL unchanged.
        val options = Tiny.FileCompressOptions()
        if ("idCard" == imageType) {
            // options.outfile receives the fixed per-side path, the same file the camera writes to.
            options.outfile = photoDir + "/" + idCardFileName
        } else {
            options.outfile = photoDir + "/" + idCardBackFileName
        }
        Tiny.getInstance().source(uri).asFile().withOptions(options).compress(object : FileCallback {
            override fun callback(success: Boolean, outFile: String?) {
                if (success) {
                    // outFile is the path Tiny wrote, and it is taken as non-null once success is
                    // true.
                    uploadFile(outFile!!)
                } else {
                    CommonUtil.showToast(activity, "图片上传失败，请重试")
                }
            }
        })
    }

    /**
     * 上传图片处理
     */
    fun uploadPendingPhoto() {
        // Used when a camera result has no data URI: the photo is taken from the file the camera
        // was told to write, chosen by imageType.
        var uri: Uri?
        if ("idCard" == imageType) {
            if (!CommonUtil.isBlank(idCardFileName)) {
                uri = Uri.fromFile(File(photoDir, idCardFileName))
                if (uri != null) {
                    uploadImage(uri)
                }
            }
        } else {
            if (!CommonUtil.isBlank(idCardBackFileName)) {
                uri = Uri.fromFile(File(photoDir, idCardBackFileName))
                if (uri != null) {
                    uploadImage(uri)
                }
            }
        }
    }

    /**
     * Only RESULT_OK is handled; a cancelled camera, gallery or company pick leaves every field as
     * it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //判断返回值是否正确
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == requestCodeCamera) {/* 拍照返回 */
                // A camera result with a URI is compressed from that URI; without one,
                // uploadPendingPhoto uses the EXTRA_OUTPUT file.
                if (data != null && data.data != null) {
                    var uri = data.data
                    uploadImage(uri)
                } else {
                    uploadPendingPhoto()
                }
            } else if (requestCode == requestCodeGallery) {/* 相册选择 */
                if (data != null) {
                    // The picker returns the chosen image's URI in data.
                    var uri = data.data
                    uploadImage(uri)
                } else {
                    uploadPendingPhoto()
                }
            } else if (requestCode == requestCodeCompany) {/* 公司选择 */
                val textViewCompanyName = findViewById<TextView>(R.id.textview_auth_company_name)
                // On RESULT_OK, the company name from the returned intent's "companyName" extra
                // replaces the field text.
                textViewCompanyName.text = data!!.getStringExtra("companyName")
            }
        }
    }


    /**
     * 点击时关闭弹窗
     */
    private class DismissOnClickListener(private val window: PopupWindow) : View.OnClickListener {

        override fun onClick(view: View?) {
            // Used by the Cancel button to close the popup without launching anything.
            window.dismiss()
        }
    }
}
