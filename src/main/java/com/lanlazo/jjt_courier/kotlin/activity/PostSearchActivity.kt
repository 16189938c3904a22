/*
 * Lets the user pick one post from a list passed in as a JSON extra, and returns the choice to the
 * caller as a result. allPosts keeps the full parsed list, while visiblePosts holds the filtered
 * rows that the adapter displays. filterPosts rebuilds visiblePosts from allPosts on every
 * keystroke and on the send key. Tapping a row puts that row's map, serialized back to JSON, under
 * "postItem" with RESULT_OK and closes the screen.
 */
package com.lanlazo.jjt_courier.kotlin.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import com.lanlazo.jjt_courier.R
import com.lanlazo.jjt_courier.kotlin.adapter.DeliverItemAdapter
import com.lanlazo.jjt_courier.kotlin.base.BaseActivity
import com.lanlazo.jjt_courier.kotlin.util.CommonUtil
import com.lanlazo.jjt_courier.kotlin.util.JsonUtil
import com.lanlazo.jjt_courier.kotlin.util.MapValues
import com.lanlazo.jjt_courier.kotlin.util.PopupHelper
import com.lanlazo.jjt_courier.kotlin.view.RefreshListView

/**
 * 岗位选择页面
 */
class PostSearchActivity : BaseActivity() {

    private val hostActivity: Activity = this
    /**
     * These are the rows shown now. filterPosts clears and refills this same object, so the list
     * handed to the adapter in initViews is the one that changes.
     */
    private val visiblePosts: MutableList<Map<String, String>> = mutableListOf()
    /**
     * This is the unfiltered copy, filled only in initViews, so each filter starts from the full
     * set.
     */
    private val allPosts: MutableList<Map<String, String>> = mutableListOf()
    private lateinit var postAdapter: DeliverItemAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_express_search)

        initHeadView(findViewById(R.id.title_action_bar))

        initViews()
    }

    fun initViews() {
        if (titleText != null) {
            titleText!!.text = getString(R.string.stage_search)
        }

        findViewById<EditText>(R.id.edittext_express_search).hint = "管家名称"
        PopupHelper.bindClearIcon(
            findViewById(R.id.edittext_express_search),
            findViewById(R.id.imageview_express_search_clear)
        )

        // If the "postList" extra is blank or parses to an empty list, both lists stay empty and
        // no rows are shown.
        val posts = CommonUtil.getActivityExtra(hostActivity, "postList")
        if (!CommonUtil.isBlank(posts)) {
            val list = JsonUtil.parseList(posts)
            if (list.size > 0) {
                visiblePosts.addAll(list)
                allPosts.addAll(list)
            }
        }
        postAdapter = DeliverItemAdapter(hostActivity, visiblePosts)
        findViewById<RefreshListView>(R.id.refreshlistview_search_data).adapter = postAdapter
        findViewById<RefreshListView>(R.id.refreshlistview_search_data)
            .setOnItemClickListener { _, _, position, _ ->
                val intent = Intent()
                // The listener's position is reduced by one before lookup, so position 1 maps to
                // adapter item 0.
                intent.putExtra("postItem", JsonUtil.toJson(postAdapter.getItemMap(position - 1)))
                setResult(Activity.RESULT_OK, intent)
                finish()
            }

        findViewById<EditText>(R.id.edittext_express_search)
            .setOnEditorActionListener { _, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                    (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)
                ) {
                    // Pressing send or Enter filters by the typed text, as typing does.
                    filterPosts(findViewById<EditText>(R.id.edittext_express_search).text.toString())
                    // Returning true marks the action as handled; any other action returns false
                    // for default handling.
                    return@setOnEditorActionListener true
                }
                false
            }

        findViewById<EditText>(R.id.edittext_express_search)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Filtering on every change means deleting all the text restores the full
                    // list.
                    filterPosts(s.toString())
                }

                override fun afterTextChanged(s: Editable) {

                }

            })

    }

    fun filterPosts(searchKey: String) {
        val resultposts: MutableList<Map<String, String>> = mutableListOf()
        // Matching is a case-sensitive substring test on "postName": key "ab" keeps "cab" but not
        // "AB". A blank key keeps every post.
        if (!CommonUtil.isBlank(searchKey)) {
            for (post in allPosts) {
                if (MapValues.getString(post, "postName").contains(searchKey)) {
                    resultposts.add(post)
                }
            }
        } else {
            resultposts.addAll(allPosts)
        }

        visiblePosts.clear()
        visiblePosts.addAll(resultposts)
        postAdapter.notifyDataSetChanged()

        // The no-result panel appears only when zero rows remain, and hides again as soon as one
        // matches.
        if (visiblePosts.size == 0) {
            findViewById<LinearLayout>(R.id.linearlayout_search_noresult).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.linearlayout_search_noresult).visibility = View.GONE
        }
    }


}
