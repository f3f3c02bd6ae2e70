package com.torvinor.support.constants

/** Codes of the alarms the SDK raises in its H5 log stream. */
enum class KibanaAlarmCode(val code: Int) {
    CODE_GOODS_PLAT_REQUEST_FAILED(-2001),
    CODE_GOODS_PLAT_CREATE_ORDER_FAILED(-2002)
}
