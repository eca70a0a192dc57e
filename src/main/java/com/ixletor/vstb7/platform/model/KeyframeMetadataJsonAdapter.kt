/*
 * Converts KeyframeMetadata to and from a JSON object with Moshi, mapping the short keys name, ia,
 * frequency, width, height, rows and columns onto its properties. The constructor resolves three
 * delegate adapters from the Moshi instance once, and fromJson and toJson reuse them on every
 * call. fromJson collects each field into a nullable local and rejects explicit nulls and absent
 * required keys. It then builds the object either directly or, when name was absent, through a
 * constructor found by reflection. toJson writes the same seven keys back in a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KeyframeMetadataJsonAdapter : JsonAdapter<KeyframeMetadata> {
  /**
   * The index selectName returns is a position in this list, so its order must stay in step with
   * the when branches in fromJson, where 0 is name and 6 is columns.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "ia", "frequency",
      "width", "height", "rows", "columns")

  private val nullableStringAdapter: JsonAdapter<String?>

  private val listOfStringAdapter: JsonAdapter<List<String>>

  /**
   * One Int adapter serves all five numeric fields, for both reading and writing.
   */
  private val intAdapter: JsonAdapter<Int>

  @Volatile
  private var constructorRef: Constructor<KeyframeMetadata>? = null

  public constructor(moshi: Moshi) : super() {
    this.nullableStringAdapter = moshi.adapter(String::class.java, emptySet(), "genericName")
    this.listOfStringAdapter = moshi.adapter(Types.newParameterizedType(List::class.java,
        String::class.java), emptySet(), "spriteSuffixes")
    this.intAdapter = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
        "thumbnailFrequency")
  }

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("KeyframeMetadata").append(')') }

  override fun fromJson(reader: JsonReader): KeyframeMetadata {
    reader.beginObject()
    var genericName: String? = null
    var spriteSuffixes: List<String>? = null
    var thumbnailFrequency: Int? = null
    var thumbnailWidth: Int? = null
    var thumbnailHeight: Int? = null
    var numberOfRows: Int? = null
    var numberOfColumns: Int? = null
    // Bits still set in mask0 mark parameters left to their default values.
    var mask0 = -1
    // Unknown keys are skipped along with their values. A repeated key overwrites the earlier
    // value, so the last one wins.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          genericName = nullableStringAdapter.fromJson(reader)
          // Clearing bit 0 records that name was given, even as an explicit JSON null, which then
          // yields a null genericName rather than the default.
          mask0 = mask0 and (0xfffffffe.toInt())
        }
        1 -> {
          // An explicit JSON null throws here at once, whereas an absent key is only caught after
          // the loop by missingProperty.
          spriteSuffixes = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "spriteSuffixes", "ia", reader)
        }
        2 -> {
          thumbnailFrequency = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "thumbnailFrequency", "frequency", reader)
        }
        3 -> {
          thumbnailWidth = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "thumbnailWidth", "width", reader)
        }
        4 -> {
          thumbnailHeight = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "thumbnailHeight", "height", reader)
        }
        5 -> {
          numberOfRows = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "numberOfRows", "rows", reader)
        }
        6 -> {
          numberOfColumns = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "numberOfColumns", "columns", reader)
        }
      }
    }
    reader.endObject()
    // With name present, mask0 is -1 with bit 0 cleared, that is 0xfffffffe, so the plain
    // constructor is called. With name absent, mask0 stays -1 and the reflective branch runs
    // instead.
    return if (mask0 == 0xfffffffe.toInt()) {
      @Suppress("UNCHECKED_CAST")
      KeyframeMetadata(
        genericName = genericName,
        spriteSuffixes = spriteSuffixes ?: throw Util.missingProperty("spriteSuffixes", "ia",
            reader),
        thumbnailFrequency = thumbnailFrequency ?: throw Util.missingProperty(
            "thumbnailFrequency", "frequency", reader),
        thumbnailWidth = thumbnailWidth ?: throw Util.missingProperty("thumbnailWidth", "width",
            reader),
        thumbnailHeight = thumbnailHeight ?: throw Util.missingProperty("thumbnailHeight",
            "height", reader),
        numberOfRows = numberOfRows ?: throw Util.missingProperty("numberOfRows", "rows",
            reader),
        numberOfColumns = numberOfColumns ?: throw Util.missingProperty("numberOfColumns",
            "columns", reader)
      )
    } else {
      var localConstructorRef = this.constructorRef
      if (localConstructorRef == null) {
        // The parameter types are genericName, the list, the five field ints, the mask int and the
        // marker type. If they do not match a declared constructor of KeyframeMetadata,
        // getDeclaredConstructor throws NoSuchMethodException.
        localConstructorRef =
            KeyframeMetadata::class.java.getDeclaredConstructor(String::class.java,
            List::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructorRef
      }
      // mask0 tells this constructor which parameters take their declared defaults, here only
      // parameter 0 when its bit is still set. The trailing null fills the marker slot.
      localConstructorRef.newInstance(
        genericName,
        spriteSuffixes ?: throw Util.missingProperty("spriteSuffixes", "ia", reader),
        thumbnailFrequency ?: throw Util.missingProperty("thumbnailFrequency", "frequency",
            reader),
        thumbnailWidth ?: throw Util.missingProperty("thumbnailWidth", "width", reader),
        thumbnailHeight ?: throw Util.missingProperty("thumbnailHeight", "height", reader),
        numberOfRows ?: throw Util.missingProperty("numberOfRows", "rows", reader),
        numberOfColumns ?: throw Util.missingProperty("numberOfColumns", "columns", reader),
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: KeyframeMetadata?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    // Keys are written in the same short form that fromJson reads, so output from this method can
    // be read back by this adapter.
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.genericName)
    writer.name("ia")
    listOfStringAdapter.toJson(writer, value_.spriteSuffixes)
    writer.name("frequency")
    intAdapter.toJson(writer, value_.thumbnailFrequency)
    writer.name("width")
    intAdapter.toJson(writer, value_.thumbnailWidth)
    writer.name("height")
    intAdapter.toJson(writer, value_.thumbnailHeight)
    writer.name("rows")
    intAdapter.toJson(writer, value_.numberOfRows)
    writer.name("columns")
    intAdapter.toJson(writer, value_.numberOfColumns)
    writer.endObject()
  }
}
