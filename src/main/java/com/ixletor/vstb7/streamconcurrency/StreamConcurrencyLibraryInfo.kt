package com.ixletor.vstb7.streamconcurrency

/**
 * The library information on Stream Concurrency library.
 */
object StreamConcurrencyLibraryInfo {
  /**
   * Stream Concurrency Module Version.
   */
  const val VERSION = "7.0.14"
  /**
   * Keep in step with VERSION and VERSION_INT, which is 7 * 1000000 + 0 * 1000 + 14.
   */
  const val MAJOR_VERSION = 7
  const val MINOR_VERSION = 0
  const val PATCH_VERSION = 14
  /**
   * The numeric version of Stream Concurrency Module, without any special suffixes.
   */
  const val VERSION_INT = 7000014
  const val VERSION_SLASHY = "Streamconcurrency/7.0.14"
}
