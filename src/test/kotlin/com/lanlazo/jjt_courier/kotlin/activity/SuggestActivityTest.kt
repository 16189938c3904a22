/*
 * Tests the feedback screen SuggestActivity: its text field refusing emoji, the photo grid, and a
 * submit that sends text and photos to the Backend server. open resets Backend, signs in and
 * registers MediaProviderStandIn, then returns the activity with its grid. addPhoto taps the last
 * tile, picks camera or gallery through choose, and answers through answerPhotoRequest. It then
 * waits for the grid to change. The grid grows one tile per photo until five tiles, after which
 * the fifth tile becomes a photo.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.GridView
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.view.EmojiEditText
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SuggestActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    private fun open(): Pair<SuggestActivity, GridView> {
        Backend.reset()
        Backend.signIn(app)
        MediaProviderStandIn.register()
        val activity = Robolectric.buildActivity(SuggestActivity::class.java).setup().get()
        return Pair(activity, activity.findViewById(R.id.gridview_suggest_pic))
    }

    /** Taps the grid tile at this position and, when it is the add tile, answers the photo request. */
    private fun addPhoto(activity: SuggestActivity, grid: GridView, camera: Boolean) {
        val tiles = grid.count
        // Taps the last tile, which is the add tile while fewer than five photos are shown.
        grid.performItemClick(null, tiles - 1, 0)
        choose(if (camera) R.id.head_img_tv_take_photo else R.id.head_img_tv_select_photo)
        answerPhotoRequest(activity, Color.rgb(90, 90, 220))
        // Either change ends the wait. Below five tiles a photo adds a tile; with one tile the
        // wait is for two. At five tiles the count stays the same and item 4 stops being the empty
        // string.
        waitFor { grid.count == tiles + 1 || (tiles == 5 && grid.adapter.getItem(4) != "") }
    }

    @Test
    fun refusesEmojiAndSendsTextWithPhotos() {
        val (activity, grid) = open()
        val text = activity.findViewById<EmojiEditText>(R.id.edittext_suggest_con)
        text.setText("派件很快")
        text.text.append("\uD83D\uDC4D")
        // The appended emoji does not stay in the field, and a toast says emoji input is not
        // supported.
        assertEquals("不支持输入表情符号", ShadowToast.getTextOfLatestToast())
        assertEquals("派件很快", text.text.toString())

        addPhoto(activity, grid, camera = false)
        addPhoto(activity, grid, camera = true)
        // Two photos plus the add tile make three tiles.
        assertEquals(3, grid.count)
        grid.performItemClick(null, 0, 0)
        choose(R.id.picture_tv_delete)
        // Deleting the first photo from its preview leaves one photo and the add tile.
        assertEquals(2, grid.count)

        activity.findViewById<View>(R.id.textview_suggest_submit).performClick()
        waitFor { activity.isFinishing }
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast())
        val feedback = Backend.server.data.getValue("feedbacks").single()
        assertEquals("派件很快", feedback["content"])
        assertEquals("courier", feedback["source"])
        // Only the remaining photo is sent, and the server's single feedback record carries the
        // text with source courier.
        assertEquals(1, (feedback["photos"] as List<*>).size)
    }

    @Test
    fun fifthPhotoTakesTheAddTileAndDeletingOneBringsItBack() {
        val (activity, grid) = open()
        repeat(5) { addPhoto(activity, grid, camera = false) }
        assertEquals(5, grid.count)
        assertTrue((0 until 5).none { grid.adapter.getItem(it) == "" })
        // With five photos the last tile previews its photo instead of adding one.
        grid.performItemClick(null, 4, 0)
        choose(R.id.picture_tv_delete)
        assertEquals(5, grid.count)
        assertEquals("", grid.adapter.getItem(4))
    }
}
