/*
 * Describes one saved article as a serializable record of its URLs and optional metadata, which
 * kotlinx.serialization can encode and decode.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

/**
 * Only id and url lack defaults, so decoding fails when either key is missing. Any other absent
 * key falls back to null, to false, or to an empty toc list.
 */
@Serializable data class Article(
    val id: String,
    val url: String,
    val canonicalUrl: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val byline: String? = null,
    val excerpt: String? = null,
    val siteName: String? = null,
    val leadImageUrl: String? = null,
    val publishedAt: String? = null,
    val wordCount: Int? = null,
    val readingTime: Int? = null,
    val notes: String? = null,
    val archived: Boolean = false,
    val isFavorite: Boolean = false,
    val snapshotKey: String? = null,
    val kind: String? = null,
    val pageCount: Int? = null,
    val readingProgress: Double? = null,
    val readingAnchor: String? = null,
    val toc: List<TocEntry> = emptyList(),
    val fileSize: Long? = null,
    val scrapedAt: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
