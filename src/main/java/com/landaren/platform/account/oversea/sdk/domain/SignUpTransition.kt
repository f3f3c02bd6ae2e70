package com.landaren.platform.account.oversea.sdk.domain

import com.tinder.StateMachine

/** Steps of the email sign-up flow. */
enum class SignUpState { INPUT_EMAIL, VERIFY_EMAIL, SET_PASSWORD, AGE_VERIFY, DONE }

/** What moves the sign-up flow on. */
enum class SignUpEvent { EMAIL_SENT, EMAIL_VERIFIED, PASSWORD_SET, AGE_VERIFIED, CANCELLED }

/** Work a sign-up transition asks for. */
enum class SignUpSideEffect { SEND_CODE, REGISTER, SIGN_IN }

/** One transition of the sign-up state machine, as SignUpTransitionLogger logs it. */
typealias SignUpTransition = StateMachine.Transition<SignUpState, SignUpEvent, SignUpSideEffect>
