/*
 * Checks RequestUtils. createSign returns "t,r,hash": r is six alphanumerics, and hash is the md5
 * of a salted string built from t, r, the map as JSON and an empty query. createCookieHeader picks
 * cookie names by token kind, pairing a v2_-prefixed token with the mid and any other token with
 * the aid.
 */
package com.landaren.platform.account.oversea.sdk

import com.landaren.platform.account.oversea.sdk.domain.model.Token
import com.landaren.platform.account.oversea.sdk.internal.shared.crypto.md5
import com.landaren.platform.account.oversea.sdk.internal.utils.network.RequestUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestUtilsTest {

    @Test
    fun signIsTimeRandomAndMd5OfTheSaltedRecipe() {
        val sign = RequestUtils.createSign(mapOf("account" to "a"))
        // The sign is split on commas into exactly three parts; a sign with another number of
        // parts fails the destructuring.
        val (t, r, hash) = sign.split(",")
        assertTrue(r.matches(Regex("[A-Za-z0-9]{6}")))
        assertEquals(md5("salt=YOUR_SIGN_SALT&t=$t&r=$r&b={\"account\":\"a\"}&q="), hash)
    }

    @Test
    fun v1TokensPairWithTheAidAndV2TokensWithTheMid() {
        // Example: "s1" has no v2_ prefix, so it is paired with stuid=42, while "v2_s" is paired
        // with mid=m1.
        assertEquals("stoken=s1;stuid=42", RequestUtils.createCookieHeader(Token.SToken("s1"), "m1", "42")["Cookie"])
        assertEquals("stoken=v2_s;mid=m1", RequestUtils.createCookieHeader(Token.SToken("v2_s"), "m1", "42")["Cookie"])
        assertEquals("ltoken=l1;ltuid=42", RequestUtils.createCookieHeader(Token.LToken("l1"), "m1", "42")["Cookie"])
        // An empty mid falls back to the aid for a v2 token.
        assertEquals("cookie_token_v2=v2_c;account_mid_v2=42", RequestUtils.createCookieHeader(Token.CToken("v2_c"), "", "42")["Cookie"])
    }
}
