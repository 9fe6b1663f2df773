/*
 * Renders the support log at a given index as one muted small-text line, with its parts joined by
 * middle dots.
 */
package com.welrorel.app.ui.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrorel.app.data.SupportLog
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors

internal class SupportLogItem(
    private val items: List<SupportLog>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        val l = items[index]
        // Null parts and a blank detail are dropped, and createdAt is cut to 16 characters with
        // 'T' turned into a space.
        Text(
            text = listOfNotNull(
                l.actionLabel,
                l.staff,
                l.createdAt.take(16).replace('T', ' '),
                l.detail.ifBlank { null },
                "(${l.kind} ${l.target})",
            ).joinToString(" · "),
            color = colors.muted,
            style = BmType.small,
        )
    }
}
