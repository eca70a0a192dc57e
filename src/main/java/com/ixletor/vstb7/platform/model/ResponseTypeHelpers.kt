package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Types
import java.lang.reflect.Type

/**
 * Helper function to be used to create a generic type for Deserializing SingleDataObjects
 * Used to resolve that a SingleDataResponse is Generics for Moshi to be able to deserialize correctly
 * @sample
 *```
 * val responseType = singleValueResponseType<GetGroupInfoData>()
 * ```
 */
inline fun <reified T> singleValueResponseType(): Type = Types.newParameterizedType(SingleDataResponse::class.java, T::class.java)

/**
 * Helper function to be used to create a generic type for Deserializing List of SingleDataObjects
 * Used to resolve that a MultiDataResponse is of Generics for Moshi to be able to deserialize correctly
 * @sample
 *```
 * val responseType = multiValueResponseType<GetGroupInfoData>()
 * ```
 *
 */
inline fun <reified T> multiValueResponseType(): Type = Types.newParameterizedType(MultiDataResponse::class.java, T::class.java)
