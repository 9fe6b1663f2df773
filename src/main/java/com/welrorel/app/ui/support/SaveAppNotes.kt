/*
 * Sends both trimmed notes with the "set_app_notes" action, then replaces the desk and both fields
 * with the values the server returns; on failure only error is set.
 */
package com.welrorel.app.ui.support

import androidx.compose.runtime.MutableState

import com.welrorel.app.data.AppState
import com.welrorel.app.data.SupportDesk
import com.welrorel.app.data.friendlyAny

suspend fun saveAppNotes(
    s: AppState,
    androidNote: MutableState<String>,
    writerNote: MutableState<String>,
    desk: MutableState<in SupportDesk>,
    notice: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val r = s.api.supportAct(
            "set_app_notes",
            androidNote = androidNote.value.trim(),
            writerNote = writerNote.value.trim(),
        )
        desk.value = r
        androidNote.value = r.androidNote
        writerNote.value = r.writerNote
        notice.value = "Enregistré. Visible sur /telecharger, sans notification."
    } catch (e: Exception) {
        error.value = e.friendlyAny()
    }
    // Runs after success and after a caught exception alike, so busy is cleared on both paths.
    busy.value = false
}
