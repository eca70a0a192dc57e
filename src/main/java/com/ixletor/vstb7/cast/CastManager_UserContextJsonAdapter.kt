/*
 * Reads and writes CastManager.UserContext as a JSON object holding an auth token string and two
 * nested PlatformClientData objects. Moshi supplies the adapter for the nested objects, so each of
 * them is read and written by that adapter's own rules. On read, all three keys must be present
 * and non-null; toJson writes them in declaration order.
 */
package com.ixletor.vstb7.cast

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * [Moshi] generated [JsonAdapter] for [UserContext]
 *
 */
class CastManager_UserContextJsonAdapter(moshi: Moshi) : JsonAdapter<CastManager.UserContext>() {
    /**
     * Index 0 is userAuthToken, 1 is platformClient and 2 is platformProxyClient, matching the
     * when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "userAuthToken",
        "platformClient", "platformProxyClient"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "userAuthToken")

    /**
     * A single adapter serves both platformClient and platformProxyClient.
     */
    private val platformClientDataAdapter: JsonAdapter<CastManager.PlatformClientData> =
        moshi.adapter(CastManager.PlatformClientData::class.java, emptySet(), "platformClient")

    override fun toString(): String {
        return StringBuilder(45).append("GeneratedJsonAdapter(").append("CastManager.UserContext")
            .append(')').toString()
    }

    /**
     * Unknown keys are skipped and a repeated key keeps its last value; an explicit null fails
     * immediately, while an absent key is only detected after endObject.
     */
    override fun fromJson(reader: JsonReader): CastManager.UserContext {
        reader.beginObject()
        var userAuthToken: String? = null
        var platformClient: CastManager.PlatformClientData? = null
        var platformProxyClient: CastManager.PlatformClientData? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    userAuthToken = stringAdapter.fromJson(reader)
                    if (userAuthToken == null) {
                        throw Util.unexpectedNull("userAuthToken", "userAuthToken", reader)
                    }
                }
                1 -> {
                    platformClient = platformClientDataAdapter.fromJson(reader)
                    if (platformClient == null) {
                        throw Util.unexpectedNull("platformClient", "platformClient", reader)
                    }
                }
                2 -> {
                    platformProxyClient = platformClientDataAdapter.fromJson(reader)
                    if (platformProxyClient == null) {
                        throw Util.unexpectedNull("platformProxyClient", "platformProxyClient", reader)
                    }
                }
            }
        }
        reader.endObject()
        // Checks run in field order, so when several keys are missing only the first is reported;
        // an empty object, for example, fails on userAuthToken.
        if (userAuthToken == null) {
            throw Util.missingProperty("userAuthToken", "userAuthToken", reader)
        }
        if (platformClient == null) {
            throw Util.missingProperty("platformClient", "platformClient", reader)
        }
        if (platformProxyClient == null) {
            throw Util.missingProperty("platformProxyClient", "platformProxyClient", reader)
        }
        return CastManager.UserContext(
            userAuthToken = userAuthToken,
            platformClient = platformClient,
            platformProxyClient = platformProxyClient
        )
    }

    /**
     * Nested objects are written inline through the shared adapter; a null UserContext throws
     * instead of writing null.
     */
    override fun toJson(writer: JsonWriter, value_: CastManager.UserContext?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("userAuthToken")
        stringAdapter.toJson(writer, value_.userAuthToken)
        writer.name("platformClient")
        platformClientDataAdapter.toJson(writer, value_.platformClient)
        writer.name("platformProxyClient")
        platformClientDataAdapter.toJson(writer, value_.platformProxyClient)
        writer.endObject()
    }
}
