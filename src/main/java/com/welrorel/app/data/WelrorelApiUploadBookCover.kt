package com.welrorel.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Téléversement de couverture, avec les métadonnées du livre. */
internal suspend fun WelrorelApi.uploadBookCover(
    slug: String, book: Book, bytes: ByteArray,
): Pair<Book, List<Chapter>> = withContext(Dispatchers.IO) {
    // Every metadata field is sent, with empty values as "". Only the first two genres are kept,
    // and a missing volume is sent as "0".
    val f = linkedMapOf(
        "id" to slug,
        "action" to "meta",
        "title" to book.title,
        "synopsis" to book.synopsis,
        "genre" to book.genres.getOrElse(0) { "" },
        "genre2" to book.genres.getOrElse(1) { "" },
        "status" to book.status,
        "warnings" to book.warningKeys.joinToString(","),
        "tags" to book.tags.joinToString(","),
        "series_on" to if (!book.seriesTitle.isNullOrBlank()) "1" else "0",
        "series_title" to (book.seriesTitle ?: ""),
        "volume" to (book.volume ?: 0).toString(),
        "is_fanfic" to if (book.isFanfic) "1" else "0",
        "fandom" to (book.fandom ?: ""),
        "fanfic_disclaimer" to if (book.fanficDisclaimer) "1" else "0",
        "sources_json" to if (book.sources.isNotEmpty())
            book.sources.toSourcesJson() else "",
        "coming_soon" to if (book.comingSoon) "1" else "0",
        "promo_ok" to if (book.promoOk) "1" else "0",
    )
    // The bytes are always labelled as JPEG named cover.jpg, whatever their real format.
    val r = postFile("manuscript.php", f, "cover", bytes, "image/jpeg", "cover.jpg")
    // A response without a parsable book raises ApiException 500 instead of returning partial
    // data.
    val b = Book.from(r.obj("book")) ?: throw ApiException(500, "couverture impossible")
    b to r.arr("chapters").map { Chapter.from(it) }
}
