/*
 * Collects a written suggestion plus up to five photos and posts them to the feedback API. The
 * shared picturePaths list drives everything: it backs the SuggestAdapter grid and, while fewer
 * than five photos are held, ends with one blank entry that acts as the add slot. Tapping the add
 * slot opens a popup that starts the camera or gallery. onActivityResult then hands the returned
 * image to compressAndAddPicture, which compresses it with Tiny and inserts the output path before
 * the slot. Tapping a photo opens a preview popup whose delete button removes it and restores the
 * slot, and submit sends the text and the list together.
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
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.adapter.SuggestAdapter
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.location.UserInfoStore
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.view.EmojiEditText
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.zxy.tiny.Tiny
import com.zxy.tiny.callback.FileCallback
import java.io.File

class SuggestActivity:BaseActivity() {
    private val activity: Activity = this@SuggestActivity
    private var adapter: SuggestAdapter? = null

    /**
     * Paths of compressed photos in grid order, at most five entries; the blank add-slot entry,
     * when present, is always last.
     */
    private var picturePaths: MutableList<String> = ArrayList()
    /**
     * Absolute folder where camera shots and compressed copies are written; set in initViews.
     */
    private var photoDir = ""
    /**
     * Name of the latest camera target or compressed output inside photoDir; handleCapturedPhoto
     * rebuilds the camera file path from it after capture.
     */
    private var photoName = ""
    /**
     * With userId "42", initViews formats this to suggest_pic_42-1.jpg; the backslash escapes the
     * dollar sign inside a Kotlin string.
     */
    private val photoNameFormat = "suggest_pic_%1\$s.jpg"
    /**
     * Request codes let onActivityResult tell a camera result from a gallery result.
     */
    private val cameraRequestCode = 10001
    private val galleryRequestCode = 10002


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_suggest)
        val titleActionBar = findViewById<View>(R.id.title_action_bar)
        initHeadView(titleActionBar)
        initViews()
    }

    private fun initViews() {
        titleText?.text = resources.getString(R.string.suggest)
        // Resolves to the app's folder under external storage, Android/data/<package>/files/photo;
        // it is created just before the camera is launched.
        photoDir = Environment.getExternalStorageDirectory().absolutePath + "/Android/data/" +this@SuggestActivity.getPackageName() + "/files/" + "photo"
        val userId = UserInfoStore.loadUserInfo(activity).userId
        photoName = String.format(photoNameFormat, userId + "-1")


        // Seeds the list with the blank add slot, so the grid shows one add cell before any photo
        // is picked.
        picturePaths.add("")
        adapter = SuggestAdapter(activity, picturePaths)
        val gridview = findViewById<GridView>(R.id.gridview_suggest_pic)
        gridview.adapter = adapter
        gridview.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Five entries means either five photos or four plus the add slot, so the blank
                // check decides; below five, the last cell is the add slot.
                if (picturePaths.size == 5) {
                    if (CommonUtil.isBlank(adapter!!.getItem(position))) {
                        showPhotoPopup()
                    } else {
                        showPictureDialog(adapter!!.getItem(position), position)
                    }
                } else {
                    if (position == findViewById<GridView>(R.id.gridview_suggest_pic).count - 1) {
                        showPhotoPopup()
                    } else {
                        showPictureDialog(adapter!!.getItem(position), position)
                    }
                }
            }
        }

        val tvSubmit = findViewById<TextView>(R.id.textview_suggest_submit)
        tvSubmit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val etSuggestCon = findViewById<EmojiEditText>(R.id.edittext_suggest_con)
                // Only non-blank text triggers submission; photos alone are not enough.
                if (!CommonUtil.isBlank(etSuggestCon.text.toString())) {
                    submitSuggestion()
                } else {
                    CommonUtil.showToast(activity, "请输入反馈内容");
                }
            }
        })
        adjustGridColumns()
    }



    /**
     * Measures one grid item's image at its natural size and fits as many columns as the screen
     * width minus 30dp allows. Example: on a 1080 px screen where dpToPx(30) gives 90 px, 990 px
     * remain, and a 198 px item yields 990 / 198 = 5 columns.
     */
    fun adjustGridColumns() {//根据屏幕宽度调整网格列数
        val gridView = findViewById<GridView>(R.id.gridview_suggest_pic)
        val w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val imageView = LayoutInflater.from(activity).inflate(R.layout.item_suggest, null).findViewById<ImageView>(R.id.suggest_item_iv_pic)
        imageView.measure(w, h)
        val width = imageView.measuredWidth

        val wm = windowManager
        val dm = DisplayMetrics()
        wm.defaultDisplay.getMetrics(dm)
        val columns = (dm.widthPixels - CommonUtil.dpToPx(30, activity)) / width
        // If not even one item fits, columns is 0 and the layout's own column setting is kept.
        if (columns > 0) {
            gridView.numColumns = columns
        }

    }

    /**
     * 提交建议
     */
    fun submitSuggestion() {
        // Sends the entered text with a fixed source tag of courier; the pictures travel
        // separately as file paths.
        val paramMap = mapOf<String, String>(
                "content" to findViewById<EmojiEditText>(R.id.edittext_suggest_con).text.toString(),
                "source" to "courier"
        )

        // Posts the fields with the files listed in picturePaths; the result message is shown
        // either way, and the screen closes only when result equals typeCodeOne.
        HttpUtils().executePostFilesProgress(activity, AppConfig.ApiPaths.feedBackPath,paramMap, picturePaths, object : ResultCallback {
            override fun onResult(result: ResultParams) {
                CommonUtil.showToast(activity, result.resultInfo)
                if (AppConfig.AppSettings.typeCodeOne==result.result){
                   finish()
                }
            }
        })
    }

    /**
     * Shows a full-screen chooser popup; each choice starts an activity for result and dismisses
     * the popup, and the answer comes back through onActivityResult.
     */
    private fun showPhotoPopup() {
        CommonUtil.hideKeyboard(activity)
        val contentView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_headimg, null, true)
        // Focusable, so the popup takes touches and the back key.
        val popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        val tvTakePhoto = contentView.findViewById<View>(R.id.head_img_tv_take_photo) as TextView
        val tvSelectPhoto = contentView.findViewById<View>(R.id.head_img_tv_select_photo) as TextView
        val tvCancel = contentView.findViewById<View>(R.id.head_img_tv_cancel) as TextView
        if (!popupWindow.isShowing) {
            popupWindow.isOutsideTouchable = true
            popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0)
        }
        tvTakePhoto.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // A fresh timestamped name per shot keeps earlier captures from being overwritten;
                // photoName must keep this value until the result arrives, since
                // handleCapturedPhoto rebuilds the path from it.
                photoName = UserInfoStore.loadUserInfo(activity).userId + System.currentTimeMillis()
                val file = File(photoDir)
                // Creates the target folder before the camera is asked to write into it.
                if (!file.exists()) {
                    file.mkdirs()
                }
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                intent.action = MediaStore.ACTION_IMAGE_CAPTURE
                // Asks the camera to save the full image at photoDir/photoName rather than return
                // it in the result intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(photoDir, photoName)))
                startActivityForResult(intent, cameraRequestCode)
                popupWindow.dismiss()
            }
        })

// 选择图片
        tvSelectPhoto.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // ACTION_PICK on the external images URI lets the user choose an existing picture,
                // whose URI comes back as the result data.
                intent.action = Intent.ACTION_PICK
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                startActivityForResult(intent, galleryRequestCode)
                popupWindow.dismiss()
            }
        })
        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                popupWindow.dismiss()
            }
        })
    }

    /**
     * Previews the tapped picture full-screen; position is the cell index captured at tap time and
     * is the entry deleted.
     */
    private fun showPictureDialog(path: String, position: Int) {
        CommonUtil.hideKeyboard(activity)
        val contentView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_picture, null, true)
        val popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        val ivPhoto = contentView.findViewById<View>(R.id.picture_iv_photo) as ImageView
        val tvCancel = contentView
                .findViewById<View>(R.id.picture_tv_cancel) as TextView
        val tvDelete = contentView.findViewById<View>(R.id.picture_tv_delete) as TextView
        if (!popupWindow.isShowing) {
            popupWindow.isOutsideTouchable = true
            popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0)
        }
        ImageLoader.getInstance().displayImage("file://" + path, ivPhoto, buildImageOptions())
        tvDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // With five photos and no add slot, removing one frees room, so a blank slot is
                // appended: [a,b,c,d,e] deleting index 1 gives [a,c,d,e,""]. Otherwise the slot
                // already exists and only the photo is removed.
                if (picturePaths.size == 5) {
                    if (!CommonUtil.isBlank(adapter!!.getItem(4))) {
                        picturePaths.removeAt(position)
                        picturePaths.add("")
                    } else {
                        picturePaths.removeAt(position)
                    }
                } else {
                    picturePaths.removeAt(position)
                }
                // Refreshes the grid from the same list instance the adapter was built with.
                adapter!!.notifyDataSetChanged()
                popupWindow.dismiss()
            }
        })
        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                popupWindow.dismiss()
            }
        })
    }
    /**
     * Every loading, empty and failure state shows the add icon, and nothing is cached in memory
     * or on disk, so each preview reads the file afresh.
     */
    private fun buildImageOptions(): DisplayImageOptions {// 图片显示选项
        val options = DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.list_icon_add)
                .showImageForEmptyUri(R.mipmap.list_icon_add)
                .showImageOnFail(R.mipmap.list_icon_add)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .build()
        return options
    }

    /**
     * Compresses the image at uri into a new timestamped file in photoDir and, on success, puts
     * its path before the add slot. This reassigns photoName, so callers must build any path from
     * the old name before calling.
     */
    fun compressAndAddPicture(uri: Uri) {
        val options = Tiny.FileCompressOptions()
        photoName = UserInfoStore.loadUserInfo(activity).userId + System.currentTimeMillis()
        options.outfile = photoDir + "/" + photoName
        Tiny.getInstance().source(uri).asFile().withOptions(options).compress(object : FileCallback{
            override fun callback(success: Boolean, outfile: String?) {
                if (success) {
                    // At five entries the last is the add slot, so the photo replaces it and the
                    // list is full; otherwise the slot moves behind the new photo, turning [a,""]
                    // into [a,b,""].
                    if (picturePaths.size == 5) {
                        picturePaths[picturePaths.size - 1] = outfile!!
                    } else {
                        picturePaths.removeAt(picturePaths.size - 1)
                        picturePaths.add(outfile!!)
                        picturePaths.add("")
                    }
                    adapter!!.notifyDataSetChanged()
                } else {
                    CommonUtil.showToast(activity, "图片执行出错，请重试")
                }
            }
        })
    }

    /**
     * Used when no URI comes back: the camera wrote to photoDir/photoName, so that file is
     * compressed instead. A blank photoName means nothing is done.
     */
    fun handleCapturedPhoto() {
        if (!CommonUtil.isBlank(photoName)) {
            val uri = Uri.fromFile(File(photoDir, photoName))
            if (uri!=null) {
                compressAndAddPicture(uri)
            }
        }
    }

    /**
     * Ignores cancelled or failed results. A camera result with its own data URI uses that,
     * otherwise the file written through EXTRA_OUTPUT; a gallery result uses the picked URI and
     * falls back to the same file lookup when no intent is returned.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == cameraRequestCode) {
                if (data != null && data.data != null) {
                    val uri = data.data

                    compressAndAddPicture(uri)
                } else {
                    handleCapturedPhoto()
                }
            } else if (requestCode == galleryRequestCode) {
                if (data != null) {
                    val uri = data.data
                    compressAndAddPicture(uri)
                } else {
                    handleCapturedPhoto()
                }
            }
        }
    }
}
