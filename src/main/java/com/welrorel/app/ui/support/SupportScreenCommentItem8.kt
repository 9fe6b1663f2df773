package com.welrorel.app.ui.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.welrorel.app.data.AppState
import com.welrorel.app.data.SupportComment

import kotlinx.coroutines.CoroutineScope

class SupportScreenCommentItem8(
  val items: List<Any?>,
  val state: AppState,
  val coroutineScope: CoroutineScope,
  val busyDelegate: MutableState<Boolean>,
  val askDelegate: MutableState<Ask?>,
  val errorDelegate: MutableState<String?>,
  val noticeDelegate: MutableState<String?>,
  val deskDelegate: MutableState<String?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    `$this$items`: LazyItemScope,
    index: Int,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    var `$dirty` = `$changed`
    sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
    // Bits 6 unset means the caller gave no stability info for the scope, so ask the composer.
    if ((`$changed` and 6) == 0) {
      `$dirty` =
        `$dirty` or
          (if (`$composer`.changed(`$this$items`)) 4 else 2)
    }
    // Same check for the index, using bits 48: 32 means changed, 16 means unchanged.
    if ((`$changed` and 48) == 0) {
      `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 32 else 16)
    }
    // Nothing changed since the last composition: skip this item.
    if ((`$dirty` and 147) == 146) {
      if (`$composer`.skipping) {
        `$composer`.skipToGroupEnd()
        return
      }
    }
    if (isTraceInProgress()) {
      traceEventStart(
        -632812321,
        `$dirty`,
        -1,
        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
      )
    }
    // Cast throws if the entry at this index is not a SupportComment.
    val c = items[index] as SupportComment
    `$composer`.startReplaceGroup(-1150950666)
    val busy1 = busyDelegate.value
    `$composer`.startReplaceGroup(2041083502)
    val scopeArg = coroutineScope
    val stateArg = state
    // Unlike the rayon item, the comment is compared by instance, so an equal but new comment
    // object still rebuilds the action.
    val invalid =
      `$composer`.changedInstance(scopeArg) or
        `$composer`.changedInstance(stateArg) or
        `$composer`.changedInstance(c)
    var cached = `$composer`.rememberedValue()
    // Composer.Empty marks the first composition, when nothing is remembered yet.
    if (invalid || cached === Composer.Empty) {
      cached =
        CommentAction(
          c = c,
          scope = coroutineScope,
          askControl = askDelegate,
          busyControl = busyDelegate,
          errorControl = errorDelegate,
          noticeControl = noticeDelegate,
          state = state,
          deskControl = deskDelegate,
        )
      `$composer`.updateRememberedValue(cached)
    }
    // CommentCard receives the cached action, so a stable instance lets the card skip
    // recomposition.
    val onAction = cached as Function1<Any, Unit>
    `$composer`.endReplaceGroup()
    CommentCard(
      state = state,
      c = c,
      busy = busy1,
      onAction = onAction,
      `$composer` = `$composer`,
      `$changed` = 0,
    )
    `$composer`.endReplaceGroup()
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
