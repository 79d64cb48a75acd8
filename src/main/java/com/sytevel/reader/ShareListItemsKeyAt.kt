/*
 * Turns an item-to-key function into a lookup by list index.
 */
package com.sytevel.reader

internal class ShareListItemsKeyAt(
    val key: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must be within items, or the list lookup throws.
        return key(items[index])
    }
}
