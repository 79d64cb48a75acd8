package com.sytevel.reader.api

/** The server refused a chapter link; [suggestedUrl] is the series link to use instead (may be blank). */
class ChapterUrlException(message: String, val suggestedUrl: String) : Exception(message)
