/*
 * Sends trimmed profile fields and per-shelf visibility flags to the server, stores the returned
 * user in state, then confirms through message or reports failures through error.
 */
package com.welrorel.app.ui.account

import com.welrorel.app.data.AppState
import com.welrorel.app.data.User
import com.welrorel.app.data.friendlyAny

internal suspend fun saveAccountSettings(
  state: AppState,
  user: User,
  alias: String,
  bio: String,
  instagram: String,
  x: String,
  letterboxd: String,
  otherLabel: String,
  otherUrl: String,
  favPub: Boolean,
  laterPub: Boolean,
  writtenPub: Boolean,
  recentPub: Boolean,
  seriesPub: Boolean,
  soonPub: Boolean,
  libraryPub: Boolean,
  message: (String) -> Unit,
  error: (String) -> Unit
) {
  try {
    // The background key is passed from user unchanged, and state.user is replaced only when the
    // call returns.
    state.user = state.api.settings(
      alias.trim(),
      bio.trim(),
      user.bgKey,
      instagram.trim(),
      x.trim(),
      letterboxd.trim(),
      otherLabel.trim(),
      otherUrl.trim(),
      mapOf(
        "shelf_favorites_public" to favPub,
        "shelf_later_public" to laterPub,
        "shelf_written_public" to writtenPub,
        "shelf_recent_public" to recentPub,
        "shelf_series_public" to seriesPub,
        "shelf_soon_public" to soonPub,
        "shelf_library_public" to libraryPub
      )
    )
    // Not reached when settings throws, so a failed save shows no confirmation.
    message("Enregistré.")
  } catch (e: Exception) {
    error(friendlyAny(e))
  }
}
