/*
 * Converts GeoLocation to and from a JSON object using Moshi's streaming reader and writer. Three
 * value adapters, one each for strings, doubles and booleans, are built once from the Moshi
 * instance and reused for every field of their type. Reading matches each key against a fixed name
 * table and fills local variables, then builds the object in one step at the end. Writing emits
 * all sixteen keys in a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GeoLocationJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GeoLocation>() {
  /**
   * The position of each name here is its case number in fromJson, so reordering or inserting a
   * name shifts every branch that follows it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("continent", "continentName",
      "country", "countryName", "region", "regionName", "city", "district", "zip", "lat", "lon",
      "timeZone", "isp", "mobile", "proxy", "hosting")

  /**
   * This one adapter serves all eleven string fields, not only continent.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "continent")

  /**
   * The boxed Double type yields an adapter that accepts JSON null, which a primitive double
   * adapter would reject; it is used for lat and lon.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "lat")

  /**
   * Boxed Boolean for the same reason as the coordinates: mobile, proxy and hosting may each be
   * null.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "mobile")

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("GeoLocation").append(')') }

  override fun fromJson(reader: JsonReader): GeoLocation {
    var continent: String? = null
    var continentName: String? = null
    var country: String? = null
    var countryName: String? = null
    var region: String? = null
    var regionName: String? = null
    var city: String? = null
    var district: String? = null
    var zip: String? = null
    var lat: Double? = null
    var lon: Double? = null
    var timeZone: String? = null
    var isp: String? = null
    var mobile: Boolean? = null
    var proxy: Boolean? = null
    var hosting: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index of a known key in options, or -1 for any other key. A
      // repeated key overwrites the earlier value, so {"lat":1.5,"lat":2.0} leaves lat at 2.0.
      // Keys that never appear keep their initial null.
      when (reader.selectName(options)) {
        0 -> continent = nullableStringAdapter.fromJson(reader)
        1 -> continentName = nullableStringAdapter.fromJson(reader)
        2 -> country = nullableStringAdapter.fromJson(reader)
        3 -> countryName = nullableStringAdapter.fromJson(reader)
        4 -> region = nullableStringAdapter.fromJson(reader)
        5 -> regionName = nullableStringAdapter.fromJson(reader)
        6 -> city = nullableStringAdapter.fromJson(reader)
        7 -> district = nullableStringAdapter.fromJson(reader)
        8 -> zip = nullableStringAdapter.fromJson(reader)
        9 -> lat = nullableDoubleAdapter.fromJson(reader)
        10 -> lon = nullableDoubleAdapter.fromJson(reader)
        11 -> timeZone = nullableStringAdapter.fromJson(reader)
        12 -> isp = nullableStringAdapter.fromJson(reader)
        13 -> mobile = nullableBooleanAdapter.fromJson(reader)
        14 -> proxy = nullableBooleanAdapter.fromJson(reader)
        15 -> hosting = nullableBooleanAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and its value must be consumed so the reader stays positioned on the
          // next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An empty object {} yields a GeoLocation with all sixteen fields null.
    return GeoLocation(
        continent = continent,
        continentName = continentName,
        country = country,
        countryName = countryName,
        region = region,
        regionName = regionName,
        city = city,
        district = district,
        zip = zip,
        lat = lat,
        lon = lon,
        timeZone = timeZone,
        isp = isp,
        mobile = mobile,
        proxy = proxy,
        hosting = hosting
    )
  }

  override fun toJson(writer: JsonWriter, value_: GeoLocation?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every key is written even when its value is null; whether those nulls reach the output
    // depends on the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("continent")
    nullableStringAdapter.toJson(writer, value_.continent)
    writer.name("continentName")
    nullableStringAdapter.toJson(writer, value_.continentName)
    writer.name("country")
    nullableStringAdapter.toJson(writer, value_.country)
    writer.name("countryName")
    nullableStringAdapter.toJson(writer, value_.countryName)
    writer.name("region")
    nullableStringAdapter.toJson(writer, value_.region)
    writer.name("regionName")
    nullableStringAdapter.toJson(writer, value_.regionName)
    writer.name("city")
    nullableStringAdapter.toJson(writer, value_.city)
    writer.name("district")
    nullableStringAdapter.toJson(writer, value_.district)
    writer.name("zip")
    nullableStringAdapter.toJson(writer, value_.zip)
    writer.name("lat")
    nullableDoubleAdapter.toJson(writer, value_.lat)
    writer.name("lon")
    nullableDoubleAdapter.toJson(writer, value_.lon)
    writer.name("timeZone")
    nullableStringAdapter.toJson(writer, value_.timeZone)
    writer.name("isp")
    nullableStringAdapter.toJson(writer, value_.isp)
    writer.name("mobile")
    nullableBooleanAdapter.toJson(writer, value_.mobile)
    writer.name("proxy")
    nullableBooleanAdapter.toJson(writer, value_.proxy)
    writer.name("hosting")
    nullableBooleanAdapter.toJson(writer, value_.hosting)
    writer.endObject()
  }
}
