/*
 * Reads the picked image's bytes, sends them with the slug and current book to the API, then
 * replaces the book and chapter states with the returned pair. Any exception is shown as a
 * friendly message in the error state.
 */
package com.welrorel.app.ui.atelier

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.welrorel.app.data.AppState
import com.welrorel.app.data.Book
import com.welrorel.app.data.Chapter
import com.welrorel.app.data.friendlyAny

/**
 * Téléverse la couverture d'un livre et reprend le livre et les chapitres renvoyés par le serveur.
 */
class CoverUpload(
    private val ctx: Context,
    private val uri: Uri,
    private val state: AppState,
    private val slug: String,
    private val current: Book,
    private val book: MutableState<Book>,
    private val chapters: MutableState<List<Chapter>>,
    private val error: MutableState<String>,
) {
    suspend fun upload() {
        try {
            // If the stream cannot be opened, this returns quietly without touching any state; the
            // whole image is held in memory.
            val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
            // The book state is only written after this call succeeds, so a failed upload leaves
            // book and chapters as they were.
            val r = state.api.uploadBookCover(slug, current, bytes)
            book.value = r.first // merge serveur book+chapters
            chapters.value = r.second
        } catch (e: Exception) {
            error.value = friendlyAny(e)
        }
    }
}
