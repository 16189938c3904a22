// Stand-in for xUtils 3 (org.xutils:xutils, not served here): the callback interfaces that
// x.http().get(...) reports to.
package org.xutils.common

interface Callback {

    interface CommonCallback<ResultType> : Callback {
        fun onSuccess(result: ResultType)

        fun onError(ex: Throwable, isOnCallback: Boolean)

        fun onCancelled(cex: CancelledException)

        fun onFinished()
    }

    interface ProgressCallback<ResultType> : CommonCallback<ResultType> {
        fun onWaiting()

        fun onStarted()

        fun onLoading(total: Long, current: Long, isDownloading: Boolean)
    }

    class CancelledException(detailMessage: String) : RuntimeException(detailMessage)
}
