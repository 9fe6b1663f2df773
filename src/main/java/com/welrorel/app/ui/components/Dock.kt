/*
 * Draws the bottom navigation dock: SiteDock stacks a divider over a row, walks every DockTab and
 * hands each slot to DockItem, which colours it by whether it equals the active tab and routes
 * taps back through onPick. The dock keeps no state of its own, so the caller owns the active tab
 * and must change it in onPick for the highlight to move. The iconRes extension supplies each
 * slot's drawable.
 */
package com.welrorel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.welrorel.app.R
import com.welrorel.app.ui.DockTab
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors

/**
 * Bottom dock toolbar: one item per [DockTab], where icon+text are treated as a single block
 * and all blocks spread evenly across the full width, under a thin top divider line.
 */
@Composable
fun SiteDock(
    active: DockTab,
    onPick: (DockTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    val themeColors = colors
    Column(
        modifier
            .fillMaxWidth()
            .background(themeColors.raised),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Emitted first in the column, so this 1 dp line always sits above the items.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(themeColors.lineStrong),
        )
        // Each item takes weight 1f, so the items split the row's width equally; with eight tabs,
        // each slot gets one eighth.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Slots appear left to right in enum declaration order, and only the entry equal to
            // active is highlighted.
            DockTab.entries.forEach { tab ->
                DockItem(
                    tab = tab,
                    active = active == tab,
                    onClick = { onPick(tab) },
                )
            }
        }
    }
}

@Composable
private fun RowScope.DockItem(tab: DockTab, active: Boolean, onClick: () -> Unit) {
    val themeColors = colors
    // One colour is shared by icon and label, so the whole slot switches together between accent
    // and normal text.
    val inkColor = if (active) themeColors.accent else themeColors.text

    // The clickable covers the full 52 dp slot, so tapping the icon, the label or the gap between
    // them picks the tab.
    Column(
        modifier = Modifier
            .weight(1f)
            .height(52.dp)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            painter = painterResource(tab.iconRes),
            contentDescription = tab.label,
            modifier = Modifier.size(26.dp),
            tint = inkColor,
        )
        // A single line keeps long labels from wrapping and growing taller than the fixed slot
        // height.
        Text(
            text = tab.label,
            style = BmType.dock,
            color = inkColor,
            maxLines = 1,
        )
    }
}

/** Drawable resource of the dock icon for this tab. */
val DockTab.iconRes: Int
    get() = when (this) {
        // The when has no else branch, so adding a DockTab entry without a drawable here stops
        // compilation.
        DockTab.Home -> R.drawable.ic_dock_home
        DockTab.Catalog -> R.drawable.ic_dock_catalogue
        DockTab.Avis -> R.drawable.ic_dock_avis
        DockTab.Publish -> R.drawable.ic_dock_publier
        DockTab.Carnet -> R.drawable.ic_dock_carnet
        DockTab.Bibliotheque -> R.drawable.ic_dock_bibliotheque
        DockTab.Atelier -> R.drawable.ic_dock_atelier
        DockTab.Account -> R.drawable.ic_dock_compte
    }
