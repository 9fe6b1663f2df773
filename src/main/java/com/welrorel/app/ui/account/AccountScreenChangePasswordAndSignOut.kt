package com.welrorel.app.ui.account

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.friendlyAny

internal suspend fun changePasswordAndSignOut(
  state: AppState,
  current: MutableState<String>,
  next: MutableState<String>,
  error: MutableState<String?>,
) {
  try {
    // Sign-out happens only after the password change succeeds; if it throws, the session stays
    // and the error is shown.
    state.api.changePassword(current.value, next.value)
    // A failed server logout is ignored; the local session is cleared anyway.
    runCatching { state.api.logout() }
    state.signOut()
  } catch (e: Exception) {
    error.value = friendlyAny(e)
  }
}
