package com.dalvivex.sdk.platform.module.bind

import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.pluginui.bindemail.BindEmailPluginModel

/** Requests of the bind-email screen: the same risk check, code, ticket and bind calls as its plugin form. */
class BindEmailModel(private val api: BindEmailPluginModel = BindEmailPluginModel()) :
    ApiContract.BindEmail by api, ApiContract.CreateTicket by api, ApiContract.RiskyCheck by api
