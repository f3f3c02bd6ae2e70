package com.dalvivex.sdk.platform.common.mvp

/** The data side of a screen: the requests its presenter makes (see ApiContract). */
interface BaseMvpModel
