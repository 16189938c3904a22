/*
 * Drives the verification screen end to end under Robolectric against the in-process Backend.
 * Submit is pressed with each required field still empty, so its toast names the next missing one,
 * and that field is then filled. The company comes back as an activity result from
 * ExpressCompanyActivity, and the two ID photos come through the photo chooser. The submission is
 * checked on the courier map held by Backend.server. PersonalActivity is then built on the same
 * state to show the pending tag and to check that a tap on it starts nothing.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AuthActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun submitsVerificationWithCompanyAndBothIdPhotos() {
        Backend.reset()
        val courier = Backend.server.courier(Backend.PHONE)!!
        // The courier starts as not verified before sign-in, so the screen loads a courier that
        // still needs to submit.
        courier["isAuth"] = "N"
        Backend.signIn(app)
        MediaProviderStandIn.register()
        val activity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        val submit = activity.findViewById<View>(R.id.textview_auth_submit)
        // Taps submit and returns the newest toast. Each refusal names the first field still
        // missing, so the asserts below follow the screen's own check order.
        fun refusal(): String? {
            submit.performClick()
            return ShadowToast.getTextOfLatestToast()
        }
        assertEquals("请输入公司名称", refusal())

        activity.findViewById<View>(R.id.textview_auth_company_name).performClick()
        // The company field opens ExpressCompanyActivity for a result. Answering it with RESULT_OK
        // and a companyName extra is what fills the field.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ExpressCompanyActivity::class.java.name, pick.intent.component!!.className)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("companyName", "中通快递"))
        assertEquals("中通快递", activity.findViewById<TextView>(R.id.textview_auth_company_name).text.toString())
        assertEquals("请输入分部名称", refusal())
        activity.findViewById<EditText>(R.id.textview_auth_department_name).setText("朝阳分部")
        assertEquals("请输入真实姓名", refusal())
        activity.findViewById<EditText>(R.id.textview_auth_name).setText("李四")
        assertEquals("请上传身份证照片正面", refusal())

        val front = activity.findViewById<ImageView>(R.id.imageview_auth_idcard)
        front.performClick()
        // The take-photo entry of the chooser is used for the front. The request is answered with
        // an image in the FRONT colour, and the test waits because the image reaches the view
        // asynchronously.
        choose(R.id.head_img_tv_take_photo)
        answerPhotoRequest(activity, FRONT)
        waitFor { showsColor(front, FRONT) }
        assertEquals("请上传身份证照片背面", refusal())
        val back = activity.findViewById<ImageView>(R.id.imageview_auth_idcard_back)
        back.performClick()
        // The back goes through the select-photo entry instead, so both chooser routes are
        // exercised.
        choose(R.id.head_img_tv_select_photo)
        answerPhotoRequest(activity, BACK)
        waitFor { showsColor(back, BACK) }
        // Loading the back photo must not have replaced the front one.
        assertTrue(showsColor(front, FRONT))

        submit.performClick()
        // Submission goes through the server asynchronously, and the screen finishes once it is
        // accepted.
        waitFor { activity.isFinishing }
        assertEquals("成功提交审核", ShadowToast.getTextOfLatestToast())
        assertEquals("中通快递", courier["companyName"])
        assertEquals("朝阳分部", courier["companyBranch"])
        assertEquals("李四", courier["courierName"])
        // The two uploads are stored under different values, so the back did not overwrite the
        // front.
        assertTrue(courier["idcardPhotoFront"] != courier["idcardPhotoBack"])

        // The personal centre now reads pending, and its tag no longer opens verification.
        val personal = Robolectric.buildActivity(PersonalActivity::class.java).setup().get()
        val tag = personal.findViewById<TextView>(R.id.personalinfo_tv_auth)
        waitFor { tag.text == "认证中" }
        shadowOf(personal).clearNextStartedActivities() // the requests above stay on the started list
        tag.performClick()
        assertEquals(null, shadowOf(personal).nextStartedActivity)
    }

    private companion object {
        /**
         * Two clearly different colours let each ImageView be matched to the image it was given.
         */
        val FRONT = Color.rgb(30, 160, 70)
        val BACK = Color.rgb(230, 120, 20)
    }
}
