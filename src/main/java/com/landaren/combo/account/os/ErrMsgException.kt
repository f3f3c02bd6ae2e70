/*
 * A runtime exception that keeps errMsg separately; describe, which may be null, becomes its
 * message.
 */
package com.landaren.combo.account.os

class ErrMsgException(val errMsg: String, val describe: String?) : RuntimeException(describe)
