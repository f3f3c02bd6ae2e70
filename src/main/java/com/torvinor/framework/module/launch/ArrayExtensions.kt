package com.torvinor.framework.module.launch

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * True for a null or empty IntArray (the standard library has this for Array, not IntArray);
 * false tells the compiler the array is not null.
 */
@OptIn(ExperimentalContracts::class)
internal fun IntArray?.isNullOrEmpty(): Boolean {
    contract { returns(false) implies (this@isNullOrEmpty != null) }
    return this == null || this.isEmpty()
}
