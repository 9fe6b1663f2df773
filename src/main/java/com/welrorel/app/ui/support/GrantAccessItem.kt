/*
 * Renders the access section of the support screen: who already holds the desk, and a pseudo field
 * whose button sends a grant_staff request through supportScreenRun. The typed pseudo lives in
 * grantState, and the busy, ask, error, notice and desk states are passed along so the request's
 * outcome flows back through them.
 */
package com.welrorel.app.ui.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.welrorel.app.data.AppState
import com.welrorel.app.data.SupportDesk
import com.welrorel.app.ui.components.BmButton
import com.welrorel.app.ui.components.BmField
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors

import kotlinx.coroutines.CoroutineScope

internal class GrantAccessItem(
    private val desk: SupportDesk?,
    private val scope: CoroutineScope,
    private val state: AppState,
    private val grantState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val askState: MutableState<SupportAsk?>,
    private val errorState: MutableState<String>,
    private val noticeState: MutableState<String>,
    private val deskState: MutableState<SupportDesk?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text("Accès", color = colors.text, style = BmType.h3)
        // A null desk or team shows a dash, an empty team joins to an empty string, and members A
        // and B read "A, B".
        Lead("Ont le dossier : " + (desk?.team?.joinToString(", ") { it.displayName } ?: "—"))
        BmField(grantState.value, { grantState.value = it }, placeholder = "Pseudo")
        // Blank input, such as only spaces, or a busy request disables the button.
        val enabled = !busyState.value && grantState.value.isNotBlank()
        // The lambda reads grantState.value at click time, so keying remember on scope and state
        // alone still sends the current text.
        val onClick = remember(scope, state) { {
            val pseudo = grantState.value.trim()
            supportScreenRun(scope, askState, busyState, errorState, noticeState, state, deskState, SupportAsk("grant_staff", "", "", "", pseudo = pseudo), true)
            grantState.value = ""
        } }
        BmButton("Donner l’accès", primary = true, enabled = enabled, onClick = onClick)
    }
    }
}
