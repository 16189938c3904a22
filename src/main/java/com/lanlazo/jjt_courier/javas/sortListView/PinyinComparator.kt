package com.lanlazo.jjt_courier.javas.sortListView

/**
 * Orders SortModels by their sort letter, A to Z, with the "#" group last.
 */
class PinyinComparator : Comparator<SortModel> {
    override fun compare(o1: SortModel, o2: SortModel): Int {
        if (o1.sortLetters == "#" && o2.sortLetters != "#") {
            return 1
        }
        if (o1.sortLetters != "#" && o2.sortLetters == "#") {
            return -1
        }
        return o1.sortLetters.compareTo(o2.sortLetters)
    }
}
