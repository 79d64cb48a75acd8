/*
 * Immutable record pairing a source domain with its name, url and tag.
 */
package com.sytevel.reader.api

data class RecommendedSource(val domain: String, val name: String, val url: String, val tag: String)
