/*
 * Stores the scope, states and book slug needed by onCoverPicked and exposes them as a (Uri?) ->
 * Unit callback, so a single picked Uri is the only value supplied at call time.
 */
package com.welrorel.app.ui.atelier

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import kotlinx.coroutines.CoroutineScope

internal class CoverPickedAction(
    private val scope: CoroutineScope,
    private val uploadingState: MutableState<Boolean>,
    private val context: Context,
    private val appState: AppState,
    private val slug: String,
    private val coverUrlState: MutableState<String>,
    private val errorState: MutableState<String>
) : (Uri?) -> Unit {
    /**
     * A null uri is forwarded unchanged; what happens to it is decided in onCoverPicked.
     */
    override fun invoke(uri: Uri?) = onCoverPicked(
        scope,
        uploadingState,
        context,
        appState,
        slug,
        coverUrlState,
        errorState,
        uri
    )
}
