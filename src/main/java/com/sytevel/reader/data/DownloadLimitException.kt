/*
 * A plain Exception subclass that carries only a message and no other state.
 */
package com.sytevel.reader.data

class DownloadLimitException(message: String) : Exception(message)
