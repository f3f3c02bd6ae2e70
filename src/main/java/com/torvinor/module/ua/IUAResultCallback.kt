package com.torvinor.module.ua

import com.landaren.combo.interf.IUAModule.IUACallback

/** An [IUACallback] that also hears how the user answered the page. */
interface IUAResultCallback : IUACallback {
    fun onAccept()

    fun onRefuse()
}
