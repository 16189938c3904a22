/*
 * Tests the order search. list and noResult are getters, so each read sees the current views, and
 * search types text and sends the keyboard action. A whitespace-only query is refused. A receiver
 * phone finds its single order, which opens ExpressInfoActivity. A lowercase waybill number finds
 * SF1000000015, and a later search matching nothing clears the list and shows the no-result view.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.lanlazo.jjt_courier.Backend
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView
import com.lanlazo.jjt_courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExpressSearchActivityTest {
    private lateinit var activity: ExpressSearchActivity
    private val list get() = activity.findViewById<RefreshListView>(R.id.refreshlistview_search_data)
    private val noResult get() = activity.findViewById<View>(R.id.linearlayout_search_noresult).visibility

    @Before
    fun open() {
        Backend.reset()
        Backend.signIn(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(ExpressSearchActivity::class.java).setup().get()
    }

    private fun search(text: String) {
        val field = activity.findViewById<EditText>(R.id.edittext_express_search)
        field.setText(text)
        field.onEditorAction(EditorInfo.IME_ACTION_SEND)
    }

    @Test
    fun aBlankSearchIsRefusedAndAPhoneSearchListsItsOrderThatOpensTheDetail() {
        // Two spaces count as blank and are refused with a toast.
        search("  ")
        assertEquals("请输入搜索条件", ShadowToast.getTextOfLatestToast())
        search("13900000013")
        // orderRows leaves out the header and footer, so 1 means exactly one order.
        waitFor { orderRows(list) == 1 }
        assertEquals(View.GONE, noResult)
        list.performItemClick(null, 1, 0)
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(ExpressInfoActivity::class.java.name, detail.component!!.className)
        assertEquals("O013", detail.getStringExtra("orderId"))
    }

    @Test
    fun aWaybillSearchFindsAnyStatusAndANewSearchReplacesTheResults() {
        search("sf1000000015")
        waitFor { orderRows(list) == 1 }
        // Adapter position 1 is the first result after the header. The lowercase query matched the
        // uppercase waybill.
        assertEquals("SF1000000015", (list.adapter.getItem(1) as Map<*, *>)["orderNo"])
        // 777 matches nothing, and the earlier result must not remain.
        search("777")
        waitFor { noResult == View.VISIBLE }
        assertEquals(0, orderRows(list))
    }
}
