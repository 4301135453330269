/*
 * Converts strings to and from unpadded, URL-safe Base64 over UTF-8 bytes. The output contains no
 * "/", so it can serve as a file name.
 */
package com.belrevan.wallpaper.utils

import android.util.Base64

class Base64Utils {

    fun base64Encode(content: String): String {
        return Base64.encodeToString(content.toByteArray(charset("UTF-8")), Base64.URL_SAFE or Base64.NO_PADDING)
    }

    fun base64Decode(content: String): String {
        return String(Base64.decode(content.toByteArray(charset("UTF-8")), Base64.URL_SAFE or Base64.NO_PADDING), charset("UTF-8"))
    }

}
