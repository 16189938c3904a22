// Stand-in for Anko Commons (org.jetbrains.anko:anko-commons, not served here): the helper behind
// startActivity<T>(), which starts the activity with each pair put as an intent extra.
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import java.io.Serializable

object AnkoInternals {

    @JvmStatic
    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
        val intent = Intent(ctx, activity)
        for ((key, value) in params) {
            when (value) {
                is String -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Parcelable -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value)
                null -> intent.putExtra(key, null as String?)
                else -> throw IllegalArgumentException("Intent extra $key has type ${value.javaClass.name}")
            }
        }
        ctx.startActivity(intent)
    }
}
