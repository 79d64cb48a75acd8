/*
 * Suspends until the lazy list has animated back to item zero.
 */
package com.sytevel.reader

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
