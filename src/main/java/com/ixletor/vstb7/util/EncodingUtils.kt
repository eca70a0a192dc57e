package com.ixletor.vstb7.util

import android.util.Base64
import java.nio.charset.Charset

/** android.util.Base64 flag for the URL and file name safe alphabet ('-' and '_'). */
const val BASE64_URL_SAFE = Base64.URL_SAFE

/**
 * Encodes on one line (no wrapping); noPadding drops the trailing '='.
 */
fun encodeBase64(bytes: ByteArray, flags: Int = Base64.DEFAULT, noPadding: Boolean = false): String =
    Base64.encodeToString(bytes, flags or Base64.NO_WRAP or if (noPadding) Base64.NO_PADDING else 0)

fun decodeBase64ToArray(string: String): ByteArray = Base64.decode(string, Base64.DEFAULT)

/**
 * Charset only affects the string-to-bytes step; "é" becomes two bytes in UTF-8.
 */
fun String.toBase64(charset: Charset = Charsets.UTF_8): String = encodeBase64(toByteArray(charset))

fun ByteArray.toBase64(): String = encodeBase64(this)

fun String.decodeBase64(): ByteArray = decodeBase64ToArray(this)
