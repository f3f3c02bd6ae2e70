package com.landaRen.sdk.inner

/**
 * The stages of an activity page opened inside the app, in the order they happen; a stage's
 * ordinal is the code it is tracked with.
 */
enum class ActivityInnerOpenStage {
    STAGE_BEFORE_INNER_OPEN,
    STAGE_USE_INNER_OPEN,
    STAGE_USE_INNER_OPEN_SUCCESS,
    STAGE_ACT_PAGE_CLOSE
}
