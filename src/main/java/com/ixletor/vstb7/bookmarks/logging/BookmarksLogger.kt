package com.ixletor.vstb7.bookmarks.logging

import com.ixletor.vstb7.bookmarks.remote.BookmarksClients
import com.ixletor.vstb7.logging.Logger

/**
 * The bookmarks logger (tag BOOKMARKS), the same one the remote service uses.
 */
internal val logger: Logger
    get() = BookmarksClients.getLogger()
