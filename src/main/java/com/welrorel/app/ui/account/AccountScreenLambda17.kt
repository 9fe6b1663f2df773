package com.welrorel.app.ui.account

/**
 * Captures the export inputs so the action can be handed over as a no-argument callback.
 */
class AccountScreenExportAction(
    val scope: kotlinx.coroutines.CoroutineScope,
    val firstState: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    val secondState: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    val ctx: android.content.Context,
    val user: com.welrorel.app.data.User,
    val fmt: kotlin.String,
    val chooserTitle: kotlin.String,
    val appState: com.welrorel.app.data.AppState,
) : Function0<Any?> {
  /**
   * Forwards the captured fields in declaration order to accountScreenExportAction.
   */
  public override fun invoke(): Any? = accountScreenExportAction(scope, firstState, secondState,
      ctx, user, fmt, chooserTitle, appState)
}
