/*
 * Converts HeartbeatResponse to and from a JSON object with seven keys, all of nullable types.
 * toJson writes every key in declaration order. fromJson accepts keys in any order, skips unknown
 * ones and clears one bit of mask0 for each key it sees. When all seven were seen, the primary
 * constructor is called; otherwise a cached reflective defaults constructor receives the mask, so
 * absent properties take their declared defaults, which HeartbeatResponse sets to null.
 */
package com.ixletor.vstb7.heartbeat.model

import com.ixletor.vstb7.player.event.BlackoutAction
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSON Serializer and Deserializer for object [HeartbeatResponse]
 */
public class HeartbeatResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<HeartbeatResponse>() {
    /**
     * selectName returns indices 0 to 6 in this order, and both the when branches and the bit each
     * branch clears depend on it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("heartbeatToken",
        "blackoutUrl", "blackoutAction", "liveStartTime", "liveEndTime", "livePlaybackMode",
        "heartbeatAction")

    /**
     * This one String adapter serves heartbeatToken, blackoutUrl, liveStartTime and liveEndTime.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "heartbeatToken")

    private val nullableBlackoutActionAdapter: JsonAdapter<BlackoutAction?> =
        moshi.adapter(BlackoutAction::class.java, emptySet(), "blackoutAction")

    private val nullablePlaybackModeAdapter: JsonAdapter<PlaybackMode?> =
        moshi.adapter(PlaybackMode::class.java, emptySet(), "livePlaybackMode")

    private val nullableHeartbeatActionAdapter: JsonAdapter<HeartbeatAction?> =
        moshi.adapter(HeartbeatAction::class.java, emptySet(), "heartbeatAction")

    /**
     * Filled on the first read that is missing any key and reused afterwards; concurrent first
     * reads may each look it up.
     */
    @Volatile
    private var constructorRef: Constructor<HeartbeatResponse>? = null

    override fun toJson(writer: JsonWriter, value_: HeartbeatResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("heartbeatToken")
        nullableStringAdapter.toJson(writer, value_.heartbeatToken)
        writer.name("blackoutUrl")
        nullableStringAdapter.toJson(writer, value_.blackoutUrl)
        writer.name("blackoutAction")
        nullableBlackoutActionAdapter.toJson(writer, value_.blackoutAction)
        writer.name("liveStartTime")
        nullableStringAdapter.toJson(writer, value_.liveStartTime)
        writer.name("liveEndTime")
        nullableStringAdapter.toJson(writer, value_.liveEndTime)
        writer.name("livePlaybackMode")
        nullablePlaybackModeAdapter.toJson(writer, value_.livePlaybackMode)
        writer.name("heartbeatAction")
        nullableHeartbeatActionAdapter.toJson(writer, value_.heartbeatAction)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): HeartbeatResponse {
        var heartbeatToken: String? = null
        var blackoutUrl: String? = null
        var blackoutAction: BlackoutAction? = null
        var liveStartTime: String? = null
        var liveEndTime: String? = null
        var livePlaybackMode: PlaybackMode? = null
        var heartbeatAction: HeartbeatAction? = null
        // Bit i stands for option index i. It starts set and is cleared when that key is read,
        // whether its value is a string, an enum or JSON null.
        var mask0: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A duplicate key overwrites the earlier value, and its bit is already cleared, so the
            // last value wins.
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    heartbeatToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFE.toInt()
                }
                1 -> {
                    blackoutUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }
                2 -> {
                    blackoutAction = nullableBlackoutActionAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    liveStartTime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFF7.toInt()
                }
                4 -> {
                    liveEndTime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFEF.toInt()
                }
                5 -> {
                    livePlaybackMode = nullablePlaybackModeAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFDF.toInt()
                }
                6 -> {
                    heartbeatAction = nullableHeartbeatActionAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFBF.toInt()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFF80 has bits 0 to 6 cleared, so this path runs only when all seven keys appeared.
        // Example: a body with just heartbeatToken and heartbeatAction clears bits 0 and 6,
        // leaving mask0 at 0xFFFFFFBE, so it falls to the reflective branch.
        if (mask0 == 0xFFFFFF80.toInt()) {
            return HeartbeatResponse(
                heartbeatToken = heartbeatToken,
                blackoutUrl = blackoutUrl,
                blackoutAction = blackoutAction,
                liveStartTime = liveStartTime,
                liveEndTime = liveEndTime,
                livePlaybackMode = livePlaybackMode,
                heartbeatAction = heartbeatAction)
        } else {
            // The parameter list must match the seven properties in order, followed by the int
            // mask and the marker type. newInstance then gets null for the marker.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<HeartbeatResponse> = this.constructorRef
                ?: HeartbeatResponse::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java, BlackoutAction::class.java, String::class.java,
                    String::class.java,
                    PlaybackMode::class.java, HeartbeatAction::class.java, Integer.TYPE,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(heartbeatToken,
                blackoutUrl, blackoutAction, liveStartTime, liveEndTime, livePlaybackMode,
                heartbeatAction, mask0, null)
        }
    }

    override fun toString(): String {
        // Capacity 39 equals the length of GeneratedJsonAdapter(HeartbeatResponse): 21 + 17 + 1.
        val sb = StringBuilder(39)
        sb.append("GeneratedJsonAdapter(").append("HeartbeatResponse").append(')')
        return sb.toString()
    }
}
