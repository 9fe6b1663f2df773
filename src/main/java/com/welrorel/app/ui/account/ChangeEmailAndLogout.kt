/*
 * Changes the account email with the password, then signs out; failures reach error.
 */
package com.welrorel.app.ui.account

import com.welrorel.app.data.AppState
import com.welrorel.app.data.friendlyAny

internal suspend fun changeEmailAndLogout(
  state: AppState,
  emailPass: String,
  email: String,
  error: (String) -> Unit
) {
  try {
    state.api.changeEmail(
      emailPass,
      email.trim()
    )
    // A failed server logout still signs out locally.
    runCatching { state.api.logout() }
    // Reached only when changeEmail succeeded; a rejected change keeps the user signed in.
    state.signOut()
  } catch (e: Exception) {
    error(friendlyAny(e))
  }
}
