/*
 * Bundles an updated series with the count and titles of its newly found episodes.
 */
package com.sytevel.reader.api

data class RefreshResult(
    val newEpisodesCount: Int,
    val newEpisodeTitles: List<String>,
    val series: MangaSeries
)
