// Stand-in for the app's backend: a small working replacement used by the run command and the tests.
package pocketserver

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.safety.Safelist
import java.net.URI

/** The client-facing JSON for an article: absent (null) fields are omitted, [Article.text] never leaves. */
fun Article.toJson(): JsonObject = buildJsonObject {
    put("id", id)
    put("url", url)
    putOpt("canonicalUrl", canonicalUrl)
    putOpt("title", title)
    putOpt("subtitle", subtitle)
    putOpt("byline", byline)
    putOpt("excerpt", excerpt)
    putOpt("siteName", siteName)
    putOpt("leadImageUrl", leadImageUrl)
    putOpt("publishedAt", publishedAt)
    putOpt("wordCount", wordCount)
    putOpt("readingTime", readingTime)
    putOpt("notes", notes)
    putOpt("snapshotKey", snapshotKey)
    putOpt("kind", kind)
    putOpt("pageCount", pageCount)
    putOpt("readingProgress", readingProgress)
    putOpt("readingAnchor", readingAnchor)
    putOpt("fileSize", fileSize)
    putOpt("scrapedAt", scrapedAt?.stamp())
    putOpt("createdAt", createdAt.stamp())
    putOpt("updatedAt", updatedAt.stamp())
    put("archived", archived)
    put("isFavorite", isFavorite)
    put("toc", buildJsonArray {
        for (entry in toc) add(buildJsonObject {
            put("title", entry.title)
            putOpt("anchor", entry.anchor)
            putOpt("page", entry.page)
            put("depth", entry.depth)
        })
    })
}

/** Helpers for the URLs users save. */
object Urls {
    private val videoHosts = setOf("youtube.com", "youtu.be", "vimeo.com")
    private val trackingParams = Regex("^(utm_.*|fbclid|gclid|mc_cid|mc_eid)$", RegexOption.IGNORE_CASE)

    /** Parses [raw] as an absolute http(s) URL with a host, or returns null. */
    fun parseHttp(raw: String?): URI? {
        val uri = runCatching { URI(raw?.trim() ?: return null) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()
        return uri.takeIf { (scheme == "http" || scheme == "https") && !it.host.isNullOrEmpty() }
    }

    /**
     * A comparison key so that trivially different spellings of one page (case of the host,
     * default port, fragment, trailing slash, tracking parameters) count as the same article.
     */
    fun normalise(uri: URI): String {
        val scheme = uri.scheme.lowercase()
        val host = uri.host.lowercase()
        val port = uri.port.takeUnless { it == -1 || (scheme == "http" && it == 80) || (scheme == "https" && it == 443) }
        val path = (uri.rawPath ?: "").trimEnd('/')
        val query = uri.rawQuery?.split('&')
            ?.filter { it.isNotEmpty() && !trackingParams.matches(it.substringBefore('=')) }
            ?.joinToString("&")?.takeIf { it.isNotEmpty() }
        return buildString {
            append(scheme).append("://").append(host)
            if (port != null) append(':').append(port)
            append(path)
            if (query != null) append('?').append(query)
        }
    }

    fun kindFor(uri: URI): String {
        val host = uri.host.lowercase().removePrefix("www.").removePrefix("m.")
        return if (videoHosts.any { host == it || host.endsWith(".$it") }) "video" else "article"
    }

    /** "host/path" without a trailing slash: the title of an article we could not read. */
    fun fallbackTitle(uri: URI): String = (uri.host + (uri.rawPath ?: "")).trimEnd('/')
}

/** What [Extractor.extract] reads from a page's HTML. */
data class Extracted(
    val title: String?,
    val siteName: String?,
    val byline: String?,
    val excerpt: String?,
    val leadImageUrl: String?,
    val publishedAt: String?,
    val canonicalUrl: String?,
    val text: String,
    val wordCount: Int,
    val toc: List<TocEntry>,
    val contentHtml: String,
)

/**
 * A deliberately simple readability pass with jsoup: metadata from the usual meta tags,
 * content from the `<article>` element (or the whole body), chrome such as nav/aside/footer
 * and scripts removed, headings given ids so the reader can jump to them.
 */
object Extractor {
    private const val EXCERPT_MAX = 300
    private const val JUNK = "script, style, noscript, template, nav, aside, footer, form, button, input, " +
        "select, textarea, iframe, object, embed, svg, canvas, link, meta"

    // What survives into the stored snapshot; ids are kept so toc anchors resolve.
    private val safelist = Safelist.relaxed()
        .addTags("figure", "figcaption", "section", "article", "header", "hr", "mark", "time", "abbr", "s", "del", "ins")
        .addAttributes(":all", "id")
        .addAttributes("time", "datetime")
        // extract() makes links absolute itself, so that in-page anchors can stay relative.
        .preserveRelativeLinks(true)

    fun extract(html: String, url: URI, givenTitle: String?): Extracted {
        val doc = Jsoup.parse(html, url.toString())
        val root = (doc.selectFirst("article") ?: doc.body()).also { it.select(JUNK).remove() }
        val title = givenTitle?.trim()?.ifEmpty { null }
            ?: doc.meta("og:title")
            ?: doc.title().trim().ifEmpty { null }
            ?: root.selectFirst("h1")?.text()?.trim()?.ifEmpty { null }
            ?: Urls.fallbackTitle(url)
        // The reader shows the title as its own headline: a page's leading heading that repeats it goes.
        root.select("*").drop(1).firstOrNull { it.isHeading() || it.ownText().isNotBlank() }
            ?.takeIf { it.isHeading() && it.text().trim().equals(title, ignoreCase = true) }?.remove()
        val text = root.text().trim()
        val toc = buildToc(doc, root)
        val firstParagraph = root.select("p").asSequence().map { it.text().trim() }.firstOrNull { it.isNotEmpty() }

        return Extracted(
            title = title,
            siteName = doc.meta("og:site_name") ?: url.host,
            byline = doc.meta("author") ?: doc.meta("article:author"),
            excerpt = (doc.meta("description") ?: doc.meta("og:description") ?: firstParagraph)?.let(::shorten),
            leadImageUrl = doc.selectFirst("meta[property=\"og:image\"], meta[name=\"og:image\"]")?.absUrl("content")
                ?.ifEmpty { null },
            publishedAt = doc.meta("article:published_time"),
            canonicalUrl = doc.selectFirst("link[rel=canonical]")?.absUrl("href")?.ifEmpty { null },
            text = text,
            wordCount = text.split(Regex("\\s+")).count { it.isNotEmpty() },
            toc = toc,
            contentHtml = cleanHtml(root, url),
        )
    }

    /**
     * The snapshot HTML: only safe tags and attributes survive. Links and images are made
     * absolute so the snapshot works away from its page, except `#anchor` links, which must
     * stay relative so the reader scrolls within the snapshot instead of opening the site.
     */
    private fun cleanHtml(root: Element, url: URI): String {
        root.select("a[href]").forEach { a -> if (!a.attr("href").startsWith("#")) a.attr("href", a.absUrl("href")) }
        root.select("[src]").forEach { it.attr("src", it.absUrl("src")) }
        return Jsoup.clean(root.html(), url.toString(), safelist)
    }

    /** Gives every h1-h3 in [root] an id (unique in [doc]) and lists them, depth relative to the top level used. */
    private fun buildToc(doc: Document, root: Element): List<TocEntry> {
        val headings = root.select("h1, h2, h3").filter { it.text().isNotBlank() }
        if (headings.isEmpty()) return emptyList()
        val used = doc.select("[id]").map { it.id() }.toMutableSet()
        val topLevel = headings.minOf { it.level() }
        return headings.map { h ->
            if (h.id().isEmpty()) h.id(uniqueSlug(h.text(), used))
            TocEntry(title = h.text().trim(), anchor = h.id(), depth = h.level() - topLevel)
        }
    }

    private fun Element.level() = tagName().substring(1).toInt()

    private fun Element.isHeading() = normalName().matches(Regex("h[1-6]"))

    private fun uniqueSlug(text: String, used: MutableSet<String>): String {
        val base = text.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), "-").trim('-').ifEmpty { "section" }
        var slug = base
        var n = 2
        while (!used.add(slug)) slug = "$base-${n++}"
        return slug
    }

    private fun shorten(s: String): String =
        if (s.length <= EXCERPT_MAX) s else s.take(EXCERPT_MAX).substringBeforeLast(' ').trimEnd(',', '.', ';') + "…"

    /** The content of `<meta property=key>` or `<meta name=key>`, blank counting as absent. */
    private fun Document.meta(key: String): String? =
        selectFirst("meta[property=\"$key\"], meta[name=\"$key\"]")?.attr("content")?.trim()?.ifEmpty { null }
}
