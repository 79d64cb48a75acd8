package com.sytevel.reader

// Default content type for the share-list items: always null.
internal object ShareListItemsNullKey : (Any?) -> Any? {
    /**
     * A null content type for every item, the same as LazyList's default.
     */
    override fun invoke(item: Any?): Nothing? = null
}
