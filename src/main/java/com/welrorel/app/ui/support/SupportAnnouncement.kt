/*
 * Publishes an announcement from the trimmed title and body, clears both fields and shows a
 * confirmation notice on success, or shows a friendly error on failure.
 */
package com.welrorel.app.ui.support

import androidx.compose.runtime.MutableState

import com.welrorel.app.data.AppState
import com.welrorel.app.data.friendlyAny

internal suspend fun publishAnnouncement(state: AppState, annTitle: MutableState<String>, annBody: MutableState<String>, notice: MutableState<String>, error: MutableState<String>, busy: MutableState<Boolean>) {
  try {
    state.api.publishAnnouncement(annTitle.value.trim(), annBody.value.trim())
    annTitle.value = ""
    annBody.value = ""
    notice.value = "Annonce publiée. Tout le monde est notifié."
  } catch (e: java.lang.Exception) {
    error.value = friendlyAny(e)
  }
  // Runs after success or any caught Exception, so the caller's busy flag is released either way.
  busy.value = false
}
