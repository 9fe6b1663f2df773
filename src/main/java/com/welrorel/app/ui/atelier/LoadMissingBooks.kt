package com.welrorel.app.ui.atelier

import com.welrorel.app.data.AppState
import com.welrorel.app.data.AtelierBook
import com.welrorel.app.data.Book
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Récupère en parallèle les ouvrages manquants et les ajoute dans `extra`.
 * Un ouvrage dont le chargement échoue est ignoré.
 */
internal suspend fun CoroutineScope.loadMissingBooks(
    missing: List<AtelierBook>,
    state: AppState,
    extra: MutableMap<String, Book>,
) {
    // Every request starts before any await, so they run concurrently. A failed load becomes null
    // and is dropped without affecting the others.
    val results = missing
        .map { entry -> async { runCatching { state.api.manuscript(entry.slug).first }.getOrNull() } }
        .mapNotNull { it.await() }
    // The map is written only after all loads finish, and a repeated slug keeps the last book.
    for (book in results) extra[book.slug] = book
}
