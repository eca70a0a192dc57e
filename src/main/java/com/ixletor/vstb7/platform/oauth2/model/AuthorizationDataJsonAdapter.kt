/*
 * Converts AuthorizationData to and from JSON objects keyed by its four property names. fromJson
 * accepts keys in any order, skips unknown ones and records in a bit mask which defaulted
 * parameters appeared. When both were present it calls the constructor directly; otherwise it uses
 * the Kotlin defaults constructor, looked up by reflection once and cached, so absent values take
 * their declared defaults. toJson writes all four fields every time, with scope written as null
 * when unset.
 */
package com.ixletor.vstb7.platform.oauth2.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

class AuthorizationDataJsonAdapter(moshi: Moshi) : JsonAdapter<AuthorizationData>() {
    /**
     * Volatile makes a cached constructor visible to other threads; if two threads race, both just
     * perform the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<AuthorizationData>? = null

    /**
     * The index of each name here is the value selectName returns, matching the when branches 0 to
     * 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("accessToken",
            "tokenExpiresInSeconds", "tokenType", "scope")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "accessToken")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
            emptySet(), "tokenExpiresInSeconds")
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter<String>(String::class.java, emptySet(), "scope")

    override fun toString(): String {
        return "GeneratedJsonAdapter(AuthorizationData)"
    }

    override fun fromJson(reader: JsonReader): AuthorizationData {
        var accessToken: String? = null
        // The 0 is only a placeholder: if the key is absent its mask bit stays set and the
        // defaults constructor supplies Int.MIN_VALUE instead.
        var tokenExpiresInSeconds: Int? = 0
        var tokenType: String? = null
        var scope: String? = null
        reader.beginObject()
        // Starts with all bits set; bit 0x2 is parameter 1 (tokenExpiresInSeconds) and bit 0x8 is
        // parameter 3 (scope), and each is cleared when that key is read.
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null throws unexpectedNull here, while a missing key is caught
                // later by missingProperty.
                0 -> accessToken = stringAdapter.fromJson(reader) ?: throw unexpectedNull(
                    "accessToken", "accessToken", reader)
                1 -> {
                    tokenExpiresInSeconds = intAdapter.fromJson(reader)
                        ?: throw unexpectedNull("tokenExpiresInSeconds",
                            "tokenExpiresInSeconds", reader)
                    mask = mask and 0x00000002.inv()
                }
                2 -> tokenType = stringAdapter.fromJson(reader) ?: throw unexpectedNull("tokenType",
                    "tokenType", reader)
                3 -> {
                    // A JSON null is accepted for scope and still counts as present, so the bit is
                    // cleared.
                    scope = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000008.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff5 is -1 with bits 0x2 and 0x8 cleared, meaning both optional keys were read;
        // JSON with only accessToken and tokenType leaves the mask at -1 and takes the else
        // branch.
        if (mask == 0xfffffff5.toInt()) {
            // All parameters present
            return AuthorizationData(
                accessToken = accessToken
                    ?: throw missingProperty("accessToken", "accessToken", reader),
                tokenExpiresInSeconds = tokenExpiresInSeconds!!,
                tokenType = tokenType ?:
                    throw missingProperty("tokenType", "tokenType", reader),
                scope = scope
            )
        } else {
            // The defaults constructor takes the four properties, then the int mask telling it
            // which defaults to apply, then a marker argument passed as null.
            @Suppress("UNCHECKED_CAST")
            val localConstructor =
                    (constructorRef ?:
                    AuthorizationData::class.java.getDeclaredConstructor(String::class.java,
                        Int::class.javaPrimitiveType, String::class.java, String::class.java,
                            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        constructorRef = it
                    })
            return localConstructor.newInstance(
                accessToken ?: throw missingProperty("accessToken", "accessToken", reader),
                tokenExpiresInSeconds!!,
                tokenType ?: throw missingProperty("tokenType", "tokenType", reader),
                scope,
                mask,
                null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: AuthorizationData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("accessToken")
        stringAdapter.toJson(writer, value_.accessToken)
        writer.name("tokenExpiresInSeconds")
        intAdapter.toJson(writer, value_.tokenExpiresInSeconds)
        writer.name("tokenType")
        stringAdapter.toJson(writer, value_.tokenType)
        writer.name("scope")
        nullableStringAdapter.toJson(writer, value_.scope)
        writer.endObject()
    }
}
