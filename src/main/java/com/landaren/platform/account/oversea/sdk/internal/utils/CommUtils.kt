/*
 * Static helpers: one reads a whole asset file into a string, giving an empty string on a null
 * context or IOException. The other pulls the first x.x.x number out of a version string, or logs
 * and returns null.
 */
package com.landaren.platform.account.oversea.sdk.internal.utils

import android.content.Context
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import java.io.IOException
import java.util.regex.Pattern

class CommUtils {

    companion object {
        fun getAssetString(context: Context?, name: String): String {
            if (context == null) {
                return ""
            }
            return try {
                val inputStream = context.assets.open(name)
                // The buffer is sized from available() and filled by a single read, then decoded
                // as UTF-8, which is Kotlin's default for String(ByteArray).
                val buffer = ByteArray(inputStream.available())
                inputStream.read(buffer)
                inputStream.close()
                String(buffer)
            } catch (exp: IOException) {
                exp.printStackTrace()
                ""
            }
        }

        @JvmStatic
        fun getExtractedSdkVersion(): String? {
            // With the fixed input "2.1.0", the whole string matches, so this returns "2.1.0".
            return extractVersion("2.1.0")
        }

        @JvmStatic
        fun extractVersion(version: String): String? {
            val pattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+)") // 正则表达式匹配 "x.x.x" 格式
            val matcher = pattern.matcher(version)

            // find() takes the first match anywhere, so "v10.2.3-beta" yields "10.2.3", while
            // "1.2" has too few parts and yields null.
            return if (matcher.find()) {
                matcher.group(1) // 返回第一个捕获组的内容，即 x.x.x 部分
            } else {
                LogUtils.e(
                    "Failed to extractVersionCode($version), return null",
                    logTag = "torvoVexNonUI/web/version",
                    module = Module.UI,
                )
                null
            }
        }
    }

}
