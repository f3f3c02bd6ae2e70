package com.landaren.combo.devicefingerprint

/**
 * The device-fingerprint service, if the host plugs one in ([install]); without one
 * [getInstance] answers null and callers send no fingerprint.
 */
object DeviceFPProxy {

    fun interface IDeviceFP {
        fun obtain(): String?
    }

    @Volatile
    private var instance: IDeviceFP? = null

    fun install(fp: IDeviceFP?) {
        instance = fp
    }

    @JvmStatic
    fun getInstance(): IDeviceFP? = instance
}
