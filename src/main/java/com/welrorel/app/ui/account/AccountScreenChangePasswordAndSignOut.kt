package com.welrorel.app.ui.account

import com.welrorel.app.data.AppState
import com.welrorel.app.data.friendlyAny

internal suspend fun changePasswordAndSignOut(
  state: AppState,
  current: String,
  next: String,
  error: (String) -> Unit,
) {
  try {
    // Sign-out happens only after the password change succeeds; if it throws, the session stays
    // and the error is shown.
    state.api.changePassword(current, next)
    // A failed server logout is ignored; the local session is cleared anyway.
    runCatching { state.api.logout() }
    state.signOut()
  } catch (e: Exception) {
    error(friendlyAny(e))
  }
}
