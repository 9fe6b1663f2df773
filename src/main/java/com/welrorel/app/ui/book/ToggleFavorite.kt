/*
 * Flips favorites membership (fav true removes the slug); local state changes only if the server
 * call returns.
 */
package com.welrorel.app.ui.book

import com.welrorel.app.data.AppState

internal suspend fun toggleFavorite(state: AppState, slug: String, fav: Boolean) {
    state.api.toggleShelf("favorites", slug, fav)
    state.favorites = if (fav) state.favorites - slug else state.favorites + slug
}
