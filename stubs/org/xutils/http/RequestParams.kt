// Stand-in for xUtils 3 (org.xutils:xutils, not served here): the URL of a request, where a download
// is saved, and whether it resumes a partly saved file.
package org.xutils.http

class RequestParams(val uri: String) {

    internal var autoResume = false
        private set
    internal var saveFilePath: String? = null
        private set

    fun setAutoResume(autoResume: Boolean) {
        this.autoResume = autoResume
    }

    fun setSaveFilePath(saveFilePath: String) {
        this.saveFilePath = saveFilePath
    }
}
