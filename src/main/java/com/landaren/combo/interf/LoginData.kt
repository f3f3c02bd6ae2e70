package com.landaren.combo.interf

/**
 * The signed-in account's login result as the channel reported it: [data] is its JSON text.
 */
class LoginData(val data: String?)
