package com.welrorel.app.data

internal suspend fun WelrorelApi.books(rayon: String?): List<Book> {
    // A null or blank rayon sends no filter; entries Book.from rejects are dropped.
    val q = if (rayon.isNullOrBlank()) "" else "?rayon=" + enc(rayon)
    return get("books.php" + q).arr("books").mapNotNull { Book.from(it) }
}
