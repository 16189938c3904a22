/*
 * Shows the logged-in courier's profile screen with company, courier name and phone, and avatar,
 * plus entries to change the password, dial the service line and log out. The layout is inflated
 * once and reused whenever the view is recreated: it is detached from any old parent, its views
 * are bound again and click listeners are attached. Every onResume calls loadUserInfo, which posts
 * to the user endpoint and fills the views from the result map, or shows a toast with the result
 * info. Logout asks for confirmation, blanks the stored password, broadcasts the exit action and
 * returns to LoginActivity.
 */
package com.lanlazo.jjt_courier.kotlin.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.activity.EditPasswordActivity
import com.lanlazo.jjt_courier.kotlin.activity.LoginActivity
import com.lanlazo.jjt_courier.kotlin.callback.RequestListener
import com.lanlazo.jjt_courier.kotlin.callback.ResultCallback
import com.lanlazo.jjt_courier.kotlin.http.HttpUtils
import com.lanlazo.jjt_courier.kotlin.pojo.ResultParams
import com.lanlazo.jjt_courier.kotlin.util.AppConfig
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import com.lanlazo.jjt_courier.kotlin.util.PopupHelper
import com.lanlazo.jjt_courier.kotlin.view.CircleImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

/**
 * 个人信息界面
 */
class SettingFragment : Fragment(), View.OnClickListener {

    private var changePasswordLayout: RelativeLayout? = null
    private var servicePhoneLayout: RelativeLayout? = null
    private var companyNameView: TextView? = null
    private var courierInfoView: TextView? = null
    private var logoutButton: TextView? = null
    /**
     * Holds the inflated layout across view recreation, so the same view tree is returned each
     * time.
     */
    private var rootView: View? = null
    private var avatarImage: CircleImageView? = null
    private var cache: HashMap<*, *>? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflation happens only once; if inflater is null, rootView stays null and the non-null
        // assertion below throws.
        if (rootView == null) {
            rootView = inflater?.inflate(R.layout.activity_personal, container, false)
        }
        // A reused view may still be attached to the previous container, and a view with a parent
        // cannot be added again, so it is detached first.
        val parent = rootView?.parent as? ViewGroup
        parent?.removeView(rootView)
        bindViews(rootView!!)
        setClickListeners()
        return rootView!!
    }

    /**
     * Each id must exist in activity_personal with the matching view type, otherwise the cast
     * throws.
     */
    private fun bindViews(view: View) {
        changePasswordLayout = view.findViewById(R.id.rl_personal_password) as RelativeLayout
        servicePhoneLayout = view.findViewById(R.id.rl_personal_hotline) as RelativeLayout
        companyNameView = view.findViewById(R.id.tv_personal_corporation) as TextView
        courierInfoView = view.findViewById(R.id.tv_personal_message) as TextView
        logoutButton = view.findViewById(R.id.textview_logout) as TextView
        avatarImage = view.findViewById(R.id.imageview_avatar) as CircleImageView
    }

    /**
     * Must run after bindViews, because the fields are dereferenced with non-null assertions; all
     * three views route to onClick.
     */
    private fun setClickListeners() {
        changePasswordLayout!!.setOnClickListener(this)
        servicePhoneLayout!!.setOnClickListener(this)
        logoutButton!!.setOnClickListener(this)
    }

    /**
     * 加载用户信息
     */
    fun loadUserInfo() {
        // Posts an empty parameter map; the response is handled in the callback below.
        val httpUtils = HttpUtils()
        httpUtils.executePostByStream(activity, AppConfig.ApiPaths.userGetPath, mapOf(),
                object : ResultCallback {
                    override fun onResult(result: ResultParams) {
                        // Only a result code equal to typeCodeOne counts as success; any other
                        // code shows resultInfo as a toast.
                        if (AppConfig.AppSettings.typeCodeOne == result.result) {
                            val rsMap = result.rsMap
                            // A success result without a map leaves the views as they were.
                            if (rsMap != null) {
                                // 公司显示
                                companyNameView!!.text = MapValues.getString(rsMap, "companyName") + "  " + MapValues.getString(rsMap, "companyName")
                                // 快递员显示
                                courierInfoView!!.text = MapValues.getString(rsMap, "courierName") + "  " + MapValues.getString(rsMap, "phone")
                                // The avatar URL comes from userPhoto; an empty URL or a failed
                                // load shows the placeholder from createImageOptions.
                                val utils = ImageLoader.getInstance()
                                utils.displayImage(MapValues.getString(rsMap, "userPhoto"), avatarImage, createImageOptions())
                            }
                        } else {
                            CommonUtil.showToast(activity, result.resultInfo)
                        }
                    }
                })
    }

    /**
     * 头像图片的显示配置
     */
    private fun createImageOptions(): DisplayImageOptions {
        // One placeholder covers loading, empty URI and failure; memory and disk caching let
        // repeated resumes reuse the image, and RGB_565 stores 2 bytes per pixel with no alpha.
        return DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.porfile_img_logo)
                .showImageForEmptyUri(R.mipmap.porfile_img_logo)
                .showImageOnFail(R.mipmap.porfile_img_logo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.rl_personal_password -> startActivity(Intent(activity, EditPasswordActivity::class.java))
            R.id.rl_personal_hotline -> {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + resources.getString(R.string.service_phone_num)))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
            // The logout steps run in onStart of the confirm listener; onFinish does nothing.
            R.id.textview_logout -> PopupHelper.showConfirmPopup(activity, "是否退出登录？", object : RequestListener {
                override fun onFinish() {}

                override fun onStart() {
                    //存储数据
                    val sharedPreferences = activity.getSharedPreferences(AppConfig.PreferenceKeys.accountCacheKey, Context.MODE_PRIVATE)
                    // Account and tel are written back with their current values, with an empty
                    // string when a key is missing, so only the password is cleared; commit writes
                    // synchronously before the broadcast.
                    val editor: SharedPreferences.Editor? = sharedPreferences.edit()
                    editor?.putString("account", sharedPreferences.getString("account", ""))
                    editor?.putString("tel", sharedPreferences.getString("tel", ""))
                    editor?.putString("pwd", "")
                    editor?.commit()
                    // The exit broadcast reaches receivers of this action; the login screen is
                    // started before this activity finishes.
                    val exitIntent = Intent(AppConfig.BroadcastActions.exitAction)
                    activity.sendBroadcast(exitIntent)
                    startActivity(Intent(activity, LoginActivity::class.java))
                    activity.finish()
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so the profile is fetched again after returning from another
        // screen.
        loadUserInfo()
    }

    /**
     * 清空缓存
     */
    fun clearCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
