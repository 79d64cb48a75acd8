/*
 * Turns an item-to-content-type function into a lookup by list index.
 */
package com.sytevel.reader

internal class ShareListItemsContentTypeAt(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must be within items, or the list lookup throws.
        return contentType(items[index])
    }
}
