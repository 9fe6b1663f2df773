/*
 * Deletes the account on the server, then clears the local session and shows a toast; any
 * exception reaches error through friendlyAny instead.
 */
package com.welrorel.app.ui.account

import android.content.Context
import android.widget.Toast
import com.welrorel.app.data.AppState
import com.welrorel.app.data.friendlyAny

internal suspend fun deleteAccountAndSignOut(
  state: AppState,
  ctx: Context,
  deleteWord: String,
  downloaded: () -> Boolean,
  error: (String) -> Unit,
) {
  try {
    // The typed word is trimmed before sending, and signOut runs only if this call returns without
    // throwing.
    state.api.deleteAccount(deleteWord.trim(),
        downloaded())
    state.signOut()
    Toast.makeText(ctx, "Compte supprimé.", Toast.LENGTH_SHORT).show()
  } catch (e: Exception) {
    error(friendlyAny(e))
  }
}
