/*
 * Has the API write an export in format fmt to a cache file named after the user's pseudo, then
 * shares it through a chooser with a FileProvider URI; failures go to error.
 */
package com.welrorel.app.ui.account

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.welrorel.app.data.AppState
import com.welrorel.app.data.User
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportAndShare(
  ctx: Context,
  user: User,
  fmt: String,
  chooserTitle: String,
  state: AppState,
  error: (String) -> Unit,
) {
  try {
    val out = File(ctx.cacheDir, "export/${user.pseudo}.$fmt")
    withContext(Dispatchers.IO) { state.api.exportToFile(fmt, out) }
    // Unknown formats fall back to the EPUB type, so fmt "txt" would be shared as
    // application/epub+zip.
    val mime = when (fmt) {
      "docx" ->
          "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
      "odt" -> "application/vnd.oasis.opendocument.text"
      "pdf" -> "application/pdf"
      "json" -> "application/json"
      else -> "application/epub+zip"
    }
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", out)
    val send = Intent(Intent.ACTION_SEND).apply {
      type = mime
      putExtra(Intent.EXTRA_STREAM, uri)
      // Without this flag the receiving app could not read the content URI.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    ctx.startActivity(Intent.createChooser(send, chooserTitle))
  } catch (e: Exception) {
    error(e.message ?: "export impossible")
  }
}
