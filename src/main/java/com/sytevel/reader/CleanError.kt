package com.sytevel.reader

import com.sytevel.reader.api.YataApiClient

/** A failure's message as the user may see it: hosts masked, network errors in plain words. */
internal fun cleanError(e: Throwable): String = YataApiClient.sanitizeError(e.message ?: e.toString())
