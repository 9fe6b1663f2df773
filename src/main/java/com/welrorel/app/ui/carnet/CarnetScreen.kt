/*
 * Shows reading and writing goals with progress bars and lets the user edit the six targets. On
 * first composition it fetches goals from state.api and copies each target into its own text
 * state. A loading box stands in for the page until either goals or an error is set. Saving parses
 * the six texts, sends them as a keyed map and stores the returned goals, which redraws the
 * meters; the text fields keep what the user typed. Meter turns one target and one count into a
 * status suffix and a bar width, and GoalField pairs a label with a numeric input.
 */
package com.welrorel.app.ui.carnet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welrorel.app.data.AppState
import com.welrorel.app.data.Goals
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.ui.components.BmButton
import com.welrorel.app.ui.components.BmField
import com.welrorel.app.ui.components.ErrorLine
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.components.LoadingBox
import com.welrorel.app.ui.components.PageTitle
import com.welrorel.app.ui.components.chromeTop
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors
import kotlinx.coroutines.launch

@Composable
fun CarnetScreen(state: AppState) {
    // Null means not loaded yet (or the load failed). Together with err it decides between the
    // loading box and the page.
    var goals by remember { mutableStateOf<Goals?>(null) }
    var err by remember { mutableStateOf("") }

    // Text copies of the targets, kept apart from goals so partial or invalid input can be typed.
    // Only the load effect seeds them.
    var gReadDay by remember { mutableStateOf("0") }
    var gReadWeek by remember { mutableStateOf("0") }
    var gReadYear by remember { mutableStateOf("0") }
    var gWriteDay by remember { mutableStateOf("0") }
    var gWriteWeek by remember { mutableStateOf("0") }
    var gWriteYear by remember { mutableStateOf("0") }

    val scope = rememberCoroutineScope()

    // The Unit key runs this once while the screen stays in composition. A failure sets err, which
    // ends the loading state.
    LaunchedEffect(Unit) {
        try {
            val g = state.api.goals()
            goals = g
            gReadDay = g.readDay.toString()
            gReadWeek = g.readWeek.toString()
            gReadYear = g.readYear.toString()
            gWriteDay = g.writeDay.toString()
            gWriteWeek = g.writeWeek.toString()
            gWriteYear = g.writeYear.toString()
        } catch (e: Exception) { err = e.friendlyAny() }
    }

    // A local val lets the null checks below smart-cast, which the delegated var does not allow.
    val g = goals
    // Still loading: no goals yet and no error to show
    if (g == null && err.isBlank()) {
        LoadingBox()
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = chromeTop(), end = 16.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PageTitle("Carnet")
        Lead("Lecture et écriture, côte à côte. 0 = pas d’objectif.")

        ErrorLine(err)

        // After a failed load g stays null, so only the title, lead and error line are shown.
        if (g != null) {
            // ── Lecture
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Lecture", style = BmType.h3, color = colors.text)
                Meter("Aujourd’hui", "${g.dayReadWords} mots · ${g.dayChapters} parties", g.readDay, g.dayReadWords)
                Meter("Cette semaine", "${g.weekReadWords} mots · ${g.weekChapters} parties", g.readWeek, g.weekReadWords)
                Meter("Cette année", "${g.yearBooks} livres terminés", g.readYear, g.yearBooks)
            }

            // ── Écriture
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Écriture", style = BmType.h3, color = colors.text)
                Meter("Aujourd’hui", "${g.dayWriteWords} mots", g.writeDay, g.dayWriteWords)
                Meter("Cette semaine", "${g.weekWriteWords} mots", g.writeWeek, g.weekWriteWords)
                // The yearly writing target is measured against yearParts, not yearWriteBooks,
                // matching the "parties" field label.
                Meter("Cette année", "${g.yearParts} parties · ${g.yearWriteBooks} livres", g.writeYear, g.yearParts)
            }

            // ── Objectifs
            Text("Objectifs", style = BmType.h3, color = colors.text)
            GoalField("Lecture, jour (mots)", gReadDay) { gReadDay = it }
            GoalField("Lecture, semaine (mots)", gReadWeek) { gReadWeek = it }
            GoalField("Lecture, année (livres)", gReadYear) { gReadYear = it }
            GoalField("Écriture, jour (mots)", gWriteDay) { gWriteDay = it }
            GoalField("Écriture, semaine (mots)", gWriteWeek) { gWriteWeek = it }
            GoalField("Écriture, année (parties)", gWriteYear) { gWriteYear = it }

            // The save runs in the remembered scope, so it is cancelled if the screen leaves
            // composition.
            BmButton("Enregistrer", enabled = true) {
                scope.launch {
                    try {
                        // Blank or non-numeric text is sent as 0, which means no goal. For example
                        // "12a" becomes 0, while "-5" parses and is sent as -5.
                        val saved = state.api.saveGoals(
                            mapOf(
                                "goal_read_day" to (gReadDay.toIntOrNull() ?: 0),
                                "goal_read_week" to (gReadWeek.toIntOrNull() ?: 0),
                                "goal_read_year" to (gReadYear.toIntOrNull() ?: 0),
                                "goal_write_day" to (gWriteDay.toIntOrNull() ?: 0),
                                "goal_write_week" to (gWriteWeek.toIntOrNull() ?: 0),
                                "goal_write_year" to (gWriteYear.toIntOrNull() ?: 0),
                            ),
                        )
                        // The meters redraw from the saved values, and clearing err removes any
                        // earlier load or save error.
                        goals = saved
                        err = ""
                    } catch (e: Exception) {
                        // On failure the previous goals and the typed text are kept.
                        err = e.friendlyAny()
                    }
                }
            }
        }
    }
}

@Composable
private fun Meter(label: String, detail: String, goal: Int, value: Int) {
    // Example: goal 1000 and value 400 give reste 600, the suffix " · reste 600" and frac 0.4.
    val reste = goal - value
    // A goal of 0 or below gives no suffix. A value at or above the goal gives " · atteint" (1200
    // against 1000, for example).
    val state = when {
        goal <= 0 -> ""
        value >= goal -> " · atteint"
        else -> " · reste ${maxOf(0, reste)}"
    }
    // Checking goal > 0 avoids dividing by zero. The clamp keeps 1200/1000 at a full bar and a
    // negative value at an empty one.
    val frac = if (goal > 0) (value.toFloat() / goal.toFloat()).coerceIn(0f, 1f) else 0f

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top) {
            Text(label, style = BmType.small, color = colors.muted)
            Text("$detail$state", style = BmType.small, color = colors.text)
        }
        Box(Modifier.fillMaxWidth().height(4.dp).background(colors.line)) {
            // With frac 0 the accent box is skipped, leaving only the line-coloured track.
            if (frac > 0f) {
                Box(Modifier.fillMaxWidth(frac).height(4.dp).background(colors.accent))
            }
        }
    }
}

/**
 * Stateless: the caller owns the value and the setter, and the text is only parsed when saving.
 */
@Composable
private fun GoalField(label: String, value: String, onChange: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = BmType.small, color = colors.muted)
        BmField(value, onChange, keyboard = KeyboardType.Number)
    }
}
