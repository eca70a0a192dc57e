/*
 * Converts ResponseHeader to and from JSON, reading three required fields and two optional ones
 * whose Kotlin defaults must apply when the JSON omits them. fromJson records in a bit mask which
 * optional fields were seen. If both were seen, it calls the primary constructor directly;
 * otherwise it calls the Kotlin-generated defaults constructor by reflection and passes the mask
 * so the runtime fills in the defaults. The reflected constructor is looked up once and cached in
 * constructorRef. toJson always writes all five fields, so a header read without system_time is
 * written back with -1.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
public class ResponseHeaderJsonAdapter(moshi: Moshi) : JsonAdapter<ResponseHeader>() {
    /**
     * Index order must match the when branches in fromJson: 0 source, 1 code, 2 message, 3
     * system_time, 4 errors.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("source", "code", "message",
            "system_time", "errors")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "source")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "code")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
            "systemTime")

    private val listOfResponseErrorAdapter: JsonAdapter<List<ResponseError>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, ResponseError::class.java)
            , emptySet(), "subErrors")

    /**
     * Holds the reflected defaults constructor; concurrent first calls may each look it up, and
     * whichever is written last is kept.
     */
    @Volatile
    private var constructorRef: Constructor<ResponseHeader>? = null

    public override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("ResponseHeader").append(')') }

    @Suppress("unchecked")
    public override fun fromJson(reader: JsonReader): ResponseHeader {
        // Starts at 0L rather than null; when system_time is absent this placeholder is passed to
        // the defaults constructor, which ignores it because bit 3 of mask0 is still set.
        var systemTime: Long? = 0L
        reader.beginObject()
        // Each set bit marks a defaulted parameter whose value was not read: bit 3 (0x8) for
        // systemTime and bit 4 (0x10) for subErrors. The bits for the required parameters are
        // never cleared.
        var mask0 = -1
        var source: String? = null
        var code: Int? = null
        var message: String? = null
        var subErrors: List<ResponseError>? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> source = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("source",
                        "source", reader)
                1 -> code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code"
                    , reader)
                2 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "message", "message", reader)
                3 -> {
                    systemTime = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "systemTime", "system_time", reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    subErrors = listOfResponseErrorAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("subErrors", "errors", reader)
                    mask0 = mask0 and 0x10.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All defaulted properties were present, so the primary constructor can be used directly
        if (mask0 == 0xffffffe7.toInt()) {
            return ResponseHeader(
                source = source ?: throw Util.missingProperty("source", "source", reader),
                code = code ?: throw Util.missingProperty("code", "code", reader),
                message = message ?: throw Util.missingProperty("message", "message", reader),
                systemTime = systemTime ?: throw Util.missingProperty("systemTime", "system_time",
                    reader),
                subErrors = subErrors as List<ResponseError>
            )
        } else {
            @Suppress("unchecked_cast")
            val localConstructor = this.constructorRef ?:
                    ResponseHeader::class.java.getDeclaredConstructor(String::class.java, Int::class.java,
                    String::class.java, Long::class.java, List::class.java, Int::class.java,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments follow the declared parameter order, then the mask and a null marker that
            // matches the synthetic constructor's extra parameter.
            return localConstructor.newInstance(
                 source ?: throw Util.missingProperty("source", "source", reader),
                 code ?: throw Util.missingProperty("code", "code", reader),
                 message ?: throw Util.missingProperty("message", "message", reader),
                 systemTime,
                 subErrors,
                 mask0,
                 null)
        }
    }

    public override fun toJson(writer: JsonWriter, value_: ResponseHeader?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("source")
        stringAdapter.toJson(writer, value_.source)
        writer.name("code")
        intAdapter.toJson(writer, value_.code)
        writer.name("message")
        stringAdapter.toJson(writer, value_.message)
        writer.name("system_time")
        longAdapter.toJson(writer, value_.systemTime)
        writer.name("errors")
        listOfResponseErrorAdapter.toJson(writer, value_.subErrors)
        writer.endObject()
    }
}
