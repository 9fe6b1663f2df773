/*
 * Draws one chip per genre in a flow row, filled when the genre sits in either of two shared slots
 * and outlined otherwise. Tapping a chip calls toggleGenre, which edits those slots; an empty
 * string marks a free slot.
 */
package com.welrorel.app.ui.atelier

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.welrorel.app.ui.components.BmChip

/**
 * Chips de genre multi-sélection (jusqu'à 2).
 */
class GenreChips(
    private val genres: List<String>,
    private val genre1: MutableState<String>,
    private val genre2: MutableState<String>,
) {
    @Composable
    fun FlowRowScope.Content() {
        genres.forEach { g ->
            val selected = g == genre1.value || g == genre2.value
            Box(modifier = Modifier.clickable { toggleGenre(g) }, contentAlignment = Alignment.TopStart) {
                BmChip(g, outline = !selected)
            }
        }
    }

    // Sélection de genres : jusqu'à 2.
    private fun toggleGenre(g: String) {
        // Case order matters: with "A" and "B" chosen, tapping "C" gives genre1 "B" and genre2
        // "C", so the oldest pick is dropped. Clearing genre1 alone leaves genre2 set, and the
        // next pick fills genre1 first.
        when {
            g == genre1.value -> genre1.value = "" // désélection du premier
            g == genre2.value -> genre2.value = "" // désélection du second
            // Blank rather than empty, so a whitespace-only slot also counts as free.
            genre1.value.isBlank() -> genre1.value = g
            genre2.value.isBlank() -> genre2.value = g
            else -> { genre1.value = genre2.value; genre2.value = g } // 2 déjà choisis : glisse
        }
    }
}
