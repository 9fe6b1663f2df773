package com.welrorel.app.ui.account

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.friendlyAny

internal suspend fun deleteAccountAndSignOut(
  state: AppState,
  ctx: Context,
  deleteWord: MutableState<String>,
  downloaded: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  try {
    // Surrounding whitespace is trimmed from the typed confirmation word before it is sent.
    state.api.deleteAccount(deleteWord.value.trim(),
        downloaded.value)
    // Local sign-out and the toast follow only a successful deletion; a failure leaves the session
    // intact and sets the error.
    state.signOut()
    Toast.makeText(ctx, "Compte supprimé.", Toast.LENGTH_SHORT).show()
  } catch (e: Exception) {
    error.value = friendlyAny(e)
  }
}
