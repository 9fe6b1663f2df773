package com.welrorel.app.ui.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.welrorel.app.data.AppState
import com.welrorel.app.data.SupportRayon

import kotlinx.coroutines.CoroutineScope

class SupportScreenRayonItem4(
  val items: List<Any?>,
  val coroutineScope: CoroutineScope,
  val state: AppState,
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
    // Cast throws if the list holds anything other than a SupportRayon at this index.
    val r = items[index] as SupportRayon
    `$composer`.startReplaceGroup(-1151374033)
    val busy0 = busyDelegate.value
    `$composer`.startReplaceGroup(2041069504)
    val scopeArg = coroutineScope
    val stateArg = state
    // The action is rebuilt only when the scope or state instance changes or the rayon compares
    // unequal; otherwise the remembered one is reused.
    val invalid =
      `$composer`.changedInstance(scopeArg) or
        `$composer`.changedInstance(stateArg) or
        `$composer`.changed(r)
    var cached = `$composer`.rememberedValue()
    // Composer.Empty marks the first composition, when nothing is remembered yet.
    if (invalid || cached === Composer.Empty) {
      cached =
        RayonAction(
          r = r,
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
    // RayonRow receives the cached action, so a stable instance lets the row skip recomposition.
    val onAction = cached as Function2<Any, Any, Unit>
    `$composer`.endReplaceGroup()
    RayonRow(
      rayon = r,
      busy = busy0,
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
