/*
 * Flips the later shelf (later true removes the slug); local state changes only if the server call
 * returns.
 */
package com.welrorel.app.ui.book

import com.welrorel.app.data.AppState

internal suspend fun toggleLater(state: AppState, slug: String, later: Boolean) {
    state.api.toggleShelf("later", slug, later)
    state.later = if (later) state.later - slug else state.later + slug
}
