/*
 * Two composable section headers for a lazy search grid, each showing a French title in the h3
 * style and theme text color, with top padding.
 */
package com.welrorel.app.ui.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors

/**
 * Its LazyGridItemScope receiver lets it be passed directly as a lazy grid item's content.
 */
internal val peopleSectionHeader: @Composable (LazyGridItemScope.() -> Unit) = {
    Text(
        "Personnes",
        style = BmType.h3,
        color = colors.text,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/**
 * Same as the people header except for its title.
 */
internal val booksSectionHeader: @Composable (LazyGridItemScope.() -> Unit) = {
    Text(
        "Livres",
        style = BmType.h3,
        color = colors.text,
        modifier = Modifier.padding(top = 8.dp),
    )
}
