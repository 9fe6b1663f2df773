package com.welrorel.app.ui.account

import com.welrorel.app.data.AppState

/**
 * Always clears the local session, whatever the server replies.
 */
internal suspend fun logoutAndSignOut(state: AppState) {
  // A failed server logout is ignored; the local session is cleared anyway.
  runCatching { state.api.logout() }
  state.signOut()
}
