package com.lanlazo.jjt_courier.javas.sortListView

/**
 * One company of the A-Z list: its name, the letter it is sorted and grouped under, and its code.
 */
class SortModel {
    var name: String = ""
    var sortLetters: String = ""
    var code: String = ""
}
