/*
 * Shares one Moshi instance, built with no extra adapters, across this module.
 */
@file:JvmName("_ContentAuthInternals")

package com.ixletor.vstb7.platform.internal

import com.squareup.moshi.Moshi

internal val moshi: Moshi = Moshi.Builder().build()
