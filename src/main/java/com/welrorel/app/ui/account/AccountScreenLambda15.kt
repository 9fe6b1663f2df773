package com.welrorel.app.ui.account

/**
 * Holds every value the account-screen user action needs so it can run later as a no-argument
 * callback; each call passes the current fields on unchanged, in the same order.
 */
class AccountScreenUserAction(
    val scope: kotlinx.coroutines.CoroutineScope,
    val firstState: androidx.compose.runtime.MutableState<kotlin.String>,
    val secondState: androidx.compose.runtime.MutableState<kotlin.String>,
    val appState: com.welrorel.app.data.AppState,
    val user: com.welrorel.app.data.User,
    val thirdState: androidx.compose.runtime.MutableState<kotlin.String>,
    val fourthState: androidx.compose.runtime.MutableState<kotlin.String>,
    val fifthState: androidx.compose.runtime.MutableState<kotlin.String>,
    val sixthState: androidx.compose.runtime.MutableState<kotlin.collections.List<kotlin.String>>,
    val seventhState: androidx.compose.runtime.MutableState<kotlin.String>,
    val eighthState: androidx.compose.runtime.MutableState<kotlin.String>,
    val ninthState: androidx.compose.runtime.MutableState<kotlin.String>,
    val tenthState: androidx.compose.runtime.MutableState<kotlin.String>,
    val eleventhState: androidx.compose.runtime.MutableState<kotlin.String>,
    val twelfthState: androidx.compose.runtime.MutableState<kotlin.String>,
    val thirteenthState: androidx.compose.runtime.MutableState<kotlin.String>,
    val fourteenthState: androidx.compose.runtime.MutableState<kotlin.String>,
    val fifteenthState: androidx.compose.runtime.MutableState<kotlin.String>,
    val sixteenthState: androidx.compose.runtime.MutableState<kotlin.String>,
) : Function0<Any?> {
  /**
   * Arguments must stay in the exact order accountScreenUserAction declares, since most share the
   * type MutableState<String> and a swap would still compile.
   */
  public override fun invoke(): Any? = accountScreenUserAction(scope, firstState, secondState,
      appState, user, thirdState, fourthState, fifthState, sixthState, seventhState, eighthState,
      ninthState, tenthState, eleventhState, twelfthState, thirteenthState, fourteenthState,
      fifteenthState, sixteenthState)
}
