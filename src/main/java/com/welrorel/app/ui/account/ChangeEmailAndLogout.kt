package com.welrorel.app.ui.account

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.friendlyAny

private suspend fun changeEmailAndLogout(
  state: AppState,
  emailPass: MutableState<String>,
  email: MutableState<String>,
  error: MutableState<String>
) {
  try {
    // The password goes untrimmed while the new address is trimmed.
    state.api.changeEmail(
      emailPass.value,
      email.value.trim()
    )
    // A failed server logout still signs out locally.
    runCatching { state.api.logout() }
    // Runs only after the email change succeeds; any failure before it keeps the session.
    state.signOut()
  } catch (e: Exception) {
    error.value = friendlyAny(e)
  }
}
