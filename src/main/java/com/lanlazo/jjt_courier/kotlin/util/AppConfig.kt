/*
 * Groups app-wide constants into nested objects: relative server endpoint paths, network and
 * third-party settings, shared-preference names and broadcast action strings. Callers read them
 * directly, for example AppConfig.ApiPaths.loginPath. BaseActivity uses exitAction, and
 * BaseApplication uses timeout, both app ids and channelIdKey.
 */
package com.lanlazo.jjt_courier.kotlin.util

class AppConfig {

    /**
     * Paths begin with a slash and have no host, so callers must prefix a base URL.
     */
    object ApiPaths {
        val versionInfoPath = "/comm/api/getVersionInfo"

        val dictListPath = "/comm/api/dictList"

        val uploadImgPath = "/comm/api/upload-img"
        val feedBackPath = "/courier/api/user/feedBack"
        val updateCourierLogoPath = "/courier/api/user/updateCourierLogo"

        //用户账号认证相关
        val loginPath = "/courier/login"

        /**
         * Registration and the forget-password paths sit directly under /courier, outside the
         * /api/ segment used by most endpoints.
         */
        val regPath = "/courier/reg"

        val editPwdByForgetPath = "/courier/editPwdByForget"

        val editPwdPath = "/courier/api/user/editPwd"

        val sendSmsByForgetPath = "/courier/sendSmsByForget"

        val sendSmsByRegPath = "/courier/sendSmsByReg"

        val applyAuditPath = "/courier/api/user/applyAudit"

        //物流公司列表
        val logisticsListPath = "/comm/api/getLogisticsList"

        //总计接口
        val homeCountPath = "/courier/api/order/homeCount"

        //用户信息相关接口
        val userGetPath = "/courier/api/user/get"

        //取件相关接口
        val expressOrderListPath = "/courier/api/order/expressOrderList"

        val expressOrderListNoStatusPath = "/courier/api/order/expressOrderListNoStatus"

        val expressOrderDetailPath = "/courier/api/order/expressOrderDetail"

        //编辑订单
        val updateOrderInfoPath = "/courier/api/order/update-order-info"


        val postListPath = "/courier/api/post/get-post-list"

        val allPostListPath = "/courier/api/post/getAllPostList"

        //扫描相关接口
        val scanPageOrderListPath = "/courier/api/delivery/get-scan-page-order-list"

        val deliveryListPath = "/courier/api/delivery/get-delivery-list"

        val deliveryRevokePath = "/courier/api/delivery/delivery-revoke"

        val orderRevokePath = "/courier/api/delivery/order-revoke"

        val deliveryDetailListPath = "/courier/api/delivery/delivery-detail-list"

        val deliveryOrderPath = "/courier/api/delivery/delivery-order"

        val deleteOrdersByDeliveryIdPath = "/courier/api/order/delete-orders-by-delivery-id"

        //废弃相关接口
        private val deliveryScanPath = "/courier/api/delivery/delivery-scan"

        /**
         * Like deliveryScanPath above, this path and the next two are private, so no code outside
         * ApiPaths can reference them.
         */
        private val coverWaitDeliveryOrderPath = "/courier/api/delivery/cover-wait-delivery-order"

        private val scanPageUpdateOrderInfoPath = "/courier/api/order/scan-page-update-order-info"

        private val deleteOrdersByOrderIdPath = "/courier/api/order/delete-orders-by-order-id"

        //寄件相关接口
        val sendFetchCodePath = "/courier/api/order/sendFetchCode"

        val applyBackOrderPath = "/courier/api/back/applyBackOrder"

        val cancelBackOrderPath = "/courier/api/back/cancelBackOrder"

        val expenseListPath = "/courier/api/expense/list"

        val deliveryPricePath = "/courier/api/delivery/get-delivery-price"

        val orderInfoByPhoneNumPath = "/courier/api/order/getOrderInfoByPhoneNum"

        //支付接口
        val payCreatePath = "/courier/api/pay/ANDROID/payCreate"

        //消息作用
        val messageListPath = "/courier/api/message/get-message-list"

        /**
         * Device-token upload also sits outside /api/, next to login.
         */
        val setDeviceTokenPath = "/courier/setAndroidDeviceToken"

    }

    object AppSettings {

        /**
         * In milliseconds. BaseApplication passes it as both the connect and read timeout for
         * image downloads.
         */
        val timeout = 15000

        val typeCodeOne = "1"

        val typeCodeTwo = "2"

        /**
         * Read by AppRegister for SDK registration and by BaseApplication for share setup.
         */
        val wechatAppId = "YOUR_WECHAT_APP_ID"

        val qqAppId = "YOUR_QQ_APP_ID"
        /**
         * Evaluates to 60000. This value and the format strings below are private to AppSettings.
         */
        private val oneMinuteMillis = 1000 * 60

        private val charsetName = "UTF-8"

        private val dateTimeFormat = "yyyy-MM-dd HH:mm:ss"

        private val dateFormat = "yyyy-MM-dd"

        private val shortDateTimeFormat = "MM-dd HH:mm"
    }

    object PreferenceKeys {
        /**
         * Used as a preferences file name, not as an entry key. BaseApplication stores the push
         * device token in this file.
         */
        val channelIdKey = "com.jjc_courier.channelId"

        val accountCacheKey = "com.jjc_courier.jytAccountCache"

        val firstLoginKey = "com.jjc_courier.firstLogin"
    }

    object BroadcastActions {
        /**
         * Sent by exitOnDoubleBack and received by every BaseActivity, each of which registers for
         * it in onCreate.
         */
        val exitAction = "com.jjc_courier.activity.exit"

        val expressListAction = "com.jjc_courier.fragment.expresslist"

        /**
         * Unlike the app's own com.jjc_courier actions, this action and scanContextKey use outside
         * namespaces.
         */
        val scannerResultAction = "nlscan.action.SCANNER_RESULT"

        val scanContextKey = "com.android.scanservice.scancontext"

        val permissionExtraKey = "com.jjt.permission.extra_permission"
    }
}
