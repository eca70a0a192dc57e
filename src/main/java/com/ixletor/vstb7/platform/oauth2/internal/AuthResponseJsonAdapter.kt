/*
 * Converts AuthResponse to and from JSON with Moshi. fromJson matches each name to an index in
 * options, reads the value with the string or int adapter, and clears that field's bit in a mask.
 * If every field was present, it calls the constructor directly. Otherwise it passes the mask to a
 * defaults-applying constructor, found by reflection and cached in constructorRef. toJson writes
 * the seven names in the same order as options.
 */
package com.ixletor.vstb7.platform.oauth2.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class AuthResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AuthResponse>() {
  /**
   * The positions here are the indexes selectName returns, so they must stay in step with the when
   * branches and mask bits: index n clears bit 1 shl n.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("error", "error_description", "error_uri",
      "access_token", "expires_in", "token_type", "scope")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "error")

  /**
   * This adapter is non-null, so an explicit null for expires_in is rejected below instead of
   * being read.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "tokenExpiresInSeconds")

  /**
   * The field is volatile so a constructor found by one thread is visible to others, and a race
   * only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<AuthResponse>? = null



  /**
   * Capacity 34 is the exact length of the built string, 21 + 12 + 1 characters.
   */
  override fun toString(): String = buildString(34) {
    append("GeneratedJsonAdapter(").append("AuthResponse").append(')')
  }

    override fun fromJson(reader: JsonReader): AuthResponse {
      reader.beginObject()

      // Each bit still set marks a field absent from the JSON, to be filled by its default value
      var mask0 = -1

      var error: String? = null
      var errorDescription: String? = null
      var errorUri: String? = null
      var accessToken: String? = null
      // This 0 is never kept when expires_in is absent, because its mask bit stays set and the
      // constructor substitutes Int.MIN_VALUE.
      var tokenExpiresInSeconds: Int? = 0
      var tokenType: String? = null
      var scope: String? = null
      while (reader.hasNext()) {
        when (reader.selectName(options)) {
          0 -> {
            error = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x01.inv()
          }

          1 -> {
            errorDescription = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x02.inv()
          }

          2 -> {
            errorUri = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x04.inv()
          }

          3 -> {
            accessToken = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x08.inv()
          }

          4 -> {
            // A JSON null here throws a JsonDataException naming both the property and its JSON
            // name.
            tokenExpiresInSeconds = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tokenExpiresInSeconds",
                "expires_in", reader)
            mask0 = mask0 and 0x10.inv()
          }

          5 -> {
            tokenType = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x20.inv()
          }

          6 -> {
            scope = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x40.inv()
          }

          -1 -> {
            // For a name outside options, both the name and the value are skipped, so extra server
            // fields are ignored.
            reader.skipName()
            reader.skipValue()
          }
        }
      }
      reader.endObject()
      // 0xffffff80 is -1 with the low seven bits cleared, meaning all seven keys appeared, so no
      // defaults are needed.
      if (mask0 == 0xffffff80.toInt()) {
        return AuthResponse(
            error = error,
            errorDescription = errorDescription,
            errorUri = errorUri,
            accessToken = accessToken,
            tokenExpiresInSeconds = tokenExpiresInSeconds!!,
            tokenType = tokenType,
            scope = scope)
      }
      // For example, a reply with only access_token and expires_in clears 0x08 and 0x10, leaving
      // 0xffffffe7, so the other five fields take their defaults.
      var localConstructorRef = constructorRef
      if (localConstructorRef == null) {
        // The signature is the seven property types plus an Int mask and a marker parameter, which
        // is the Kotlin constructor that applies defaults for set bits.
        localConstructorRef = AuthResponse::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, String::class.java, String::class.java, Int::class.java,
            String::class.java, String::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER)
        constructorRef = localConstructorRef
      }
      // The trailing null fills the marker parameter.
      return localConstructorRef.newInstance(error, errorDescription, errorUri, accessToken,
          tokenExpiresInSeconds, tokenType, scope, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: AuthResponse?) {
      if (value_ == null) {
        throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }

      // Every property name is written regardless of its value, in the same order as options.
      writer.beginObject()
      writer.name("error")
      nullableStringAdapter.toJson(writer, value_.error)
      writer.name("error_description")
      nullableStringAdapter.toJson(writer, value_.errorDescription)
      writer.name("error_uri")
      nullableStringAdapter.toJson(writer, value_.errorUri)
      writer.name("access_token")
      nullableStringAdapter.toJson(writer, value_.accessToken)
      writer.name("expires_in")
      intAdapter.toJson(writer, value_.tokenExpiresInSeconds)
      writer.name("token_type")
      nullableStringAdapter.toJson(writer, value_.tokenType)
      writer.name("scope")
      nullableStringAdapter.toJson(writer, value_.scope)
      writer.endObject()
    }

  }
