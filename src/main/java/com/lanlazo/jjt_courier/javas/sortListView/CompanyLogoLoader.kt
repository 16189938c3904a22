package com.lanlazo.jjt_courier.javas.sortListView

import android.content.Context
import android.graphics.drawable.Drawable
import net.sourceforge.pinyin4j.PinyinHelper

object CompanyLogoLoader {

    /**
     * The sort letter of a name: the upper-case first letter of its first character's pinyin (or of
     * the character itself when it is a Latin letter), and "#" for anything else.
     */
    fun getSortLetter(name: String): String {
        if (name.isEmpty()) {
            return "#"
        }
        val first = name[0]
        val letter = if (first in 'a'..'z' || first in 'A'..'Z') {
            first
        } else {
            // null for characters that are not Chinese
            val pinyins = PinyinHelper.toHanyuPinyinStringArray(first)
            if (pinyins == null || pinyins.isEmpty() || pinyins[0].isEmpty()) '#' else pinyins[0][0]
        }
        val upper = letter.uppercaseChar()
        return if (upper in 'A'..'Z') upper.toString() else "#"
    }

    /**
     * The logo of a company, the mipmap or drawable named "logo_" + its code in lower case, or null
     * when the app has none.
     */
    fun getLogo(context: Context, code: String): Drawable? {
        val name = "logo_" + code.lowercase()
        var id = context.resources.getIdentifier(name, "mipmap", context.packageName)
        if (id == 0) {
            id = context.resources.getIdentifier(name, "drawable", context.packageName)
        }
        return if (id == 0) null else context.resources.getDrawable(id)
    }
}
