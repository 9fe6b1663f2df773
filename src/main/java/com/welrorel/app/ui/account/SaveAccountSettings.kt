package com.welrorel.app.ui.account

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.User
import com.welrorel.app.data.friendlyAny

/**
 * Sends every profile field and all seven shelf visibility flags in one request; the background
 * key is passed through unchanged from the current user.
 */
private suspend fun saveAccountSettings(
  state: AppState,
  user: User,
  alias: MutableState<String>,
  bio: MutableState<String>,
  instagram: MutableState<String>,
  x: MutableState<String>,
  letterboxd: MutableState<String>,
  otherLabel: MutableState<String>,
  otherUrl: MutableState<String>,
  favPub: MutableState<Boolean>,
  laterPub: MutableState<Boolean>,
  writtenPub: MutableState<Boolean>,
  recentPub: MutableState<Boolean>,
  seriesPub: MutableState<Boolean>,
  soonPub: MutableState<Boolean>,
  libraryPub: MutableState<Boolean>,
  message: MutableState<String>,
  error: MutableState<String>
) {
  try {
    // The user state is replaced only when the call returns, so a failure leaves the previous
    // profile in place and skips the success message.
    state.user = state.api.settings(
      alias.value.trim(),
      bio.value.trim(),
      user.bgKey,
      instagram.value.trim(),
      x.value.trim(),
      letterboxd.value.trim(),
      otherLabel.value.trim(),
      otherUrl.value.trim(),
      mapOf(
        "shelf_favorites_public" to favPub.value,
        "shelf_later_public" to laterPub.value,
        "shelf_written_public" to writtenPub.value,
        "shelf_recent_public" to recentPub.value,
        "shelf_series_public" to seriesPub.value,
        "shelf_soon_public" to soonPub.value,
        "shelf_library_public" to libraryPub.value
      )
    )
    message.value = "Enregistré."
  } catch (e: Exception) {
    // Any exception becomes a readable message; the message state is left as it was.
    error.value = friendlyAny(e)
  }
}
