/*
 * Age-gate constants: state codes, account error codes and one combined error code, each nested in
 * its own object so callers write, for example, AgeConstant.State.PARENT_PENDING.
 */
package com.dalvivex.sdk.platform.module.other

class AgeConstant {

    object Time {
        const val DEFAULT_TIME_STRING = ""
    }

    object State {
        /**
         * The codes run 1 to 4, then jump to 10 and 11, so they are not a contiguous range.
         */
        const val BIRTHDAY_REQUIRED = 1
        const val BIRTHDAY_ALLOWED = 2
        const val PARENT_REQUIRED = 3
        const val PARENT_PENDING = 4
        const val REGISTER_NOT_ALLOWED = 10
        const val REGISTER_WITH_EMAIL = 11
    }

    object AccountErrorCode {
        const val INVALID_VERIFY = 4200

        // 当前账号生日已设置
        const val BIRTHDAY_ALREADY_SET = 4201

        // 当前账号不允许修改家长邮箱
        const val CHANGE_PARENT_EMAIL_NOT_ALLOWED = 4202

        // 内部错误
        const val INTERNAL_ERROR = 1500

        // 年龄分级邮箱无效
        const val INVALID_AGE_GATE_EMAIL = 4205

        // 参数无效
        const val INVALID_PARAMS = 3001

        // payload无效
        const val INVALID_PAYLOAD = 4209
    }

    object ComboErrorCode {
        /**
         * Negative, unlike every code in AccountErrorCode.
         */
        const val RET_CODE_THIRD_PARTY_REG = -703
    }

}
