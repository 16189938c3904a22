package com.lanlazo.jjt_courier.kotlin.activity

import android.view.View
import com.lanlazo.jjt_courier.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartUpActivityTest {

    @Test
    fun launcherShowsSplashScreen() {
        val activity = Robolectric.buildActivity(StartUpActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.spalish_main).visibility)
    }
}
