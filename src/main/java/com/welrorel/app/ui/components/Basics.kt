/*
 * The small building blocks the screens share: titles, lines of text, fields, buttons, chips,
 * check lines, the text tab bar, the loading box and the two full panes AppRoot shows instead of
 * the content (update available, no network). They draw with the palette and type scale of the
 * theme, with square corners like the rest of the design system.
 */
package com.welrorel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors

@Composable
fun PageTitle(text: String) =
    Text(text, Modifier.padding(vertical = 8.dp), style = BmType.title, color = colors.text)

@Composable
fun SectionTitle(text: String) =
    Text(text, Modifier.padding(top = 14.dp, bottom = 4.dp), style = BmType.h3, color = colors.text)

@Composable
fun Lead(text: String) = Text(text, style = BmType.lead, color = colors.muted)

/** Nothing is drawn for a blank message, so callers pass their error state as it is. */
@Composable
fun ErrorLine(text: String?) {
    if (!text.isNullOrBlank()) Text(text, style = BmType.ui, color = Color(0xFFE08A78))
}

@Composable
fun EmptyHint(text: String) =
    Text(text, Modifier.padding(vertical = 16.dp), style = BmType.ui, color = colors.muted)

@Composable
fun LoadingBox() = Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
    CircularProgressIndicator(Modifier.size(28.dp), color = colors.accent, strokeWidth = 2.dp)
}

/** A 4 dp progress bar; the fraction is clamped to 0..1. */
@Composable
fun ThinBar(fraction: Float) = Box(Modifier.fillMaxWidth().height(4.dp).background(colors.line)) {
    Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(4.dp).background(colors.accent))
}

/** Filled accent chip, or an outlined one for an unselected choice or a secondary label. */
@Composable
fun BmChip(label: String, outline: Boolean = false) {
    val base = Modifier.padding(2.dp)
    Text(
        label,
        (if (outline) base.border(1.dp, colors.lineStrong) else base.background(colors.accent))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        style = BmType.small, color = if (outline) colors.text else colors.onAccent,
    )
}

@Composable
fun BmField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String? = null,
    placeholder: String? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    password: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
) = OutlinedTextField(
    value, onValueChange, Modifier.fillMaxWidth(),
    textStyle = BmType.ui.copy(color = colors.text),
    label = label?.let { { Text(it) } },
    placeholder = placeholder?.let { { Text(it, color = colors.muted) } },
    singleLine = singleLine, minLines = if (singleLine) 1 else minLines,
    visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
    keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboard),
)

/** Primary is filled with the accent, ghost has no frame, the default is outlined. */
@Composable
fun BmButton(
    text: String,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    ghost: Boolean = false,
    full: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    var m = if (full) modifier.fillMaxWidth() else modifier
    m = when {
        primary -> m.background(if (enabled) colors.accent else colors.line)
        ghost -> m
        else -> m.border(1.dp, colors.lineStrong)
    }
    Box(m.clickable(enabled = enabled, onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center) {
        Text(text, style = BmType.ui, color = when {
            !enabled -> colors.muted
            primary -> colors.onAccent
            else -> colors.text
        })
    }
}

/**
 * An icon button at least 40 dp square, its word under the placeholder icon (none when the word is
 * empty); a selected or active one gets the soft accent ground and accent tint.
 */
@Composable
fun IconBtn(
    icon: Int,
    contentDescription: String,
    selected: Boolean = false,
    active: Boolean = false,
    onClick: () -> Unit,
) {
    val on = selected || active
    val tint = if (on) colors.accent else colors.text
    Column(
        Modifier.defaultMinSize(40.dp, 40.dp).background(if (on) colors.accentSoft else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(painterResource(icon), contentDescription, Modifier.size(20.dp), tint = tint)
        if (contentDescription.isNotEmpty()) Text(contentDescription, style = BmType.dock, color = tint, maxLines = 1)
    }
}

@Composable
fun CheckLine(label: String, checked: Boolean, onToggle: () -> Unit) = Row(
    Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
) {
    Box(Modifier.size(18.dp).border(1.dp, colors.lineStrong).padding(4.dp)) {
        if (checked) Box(Modifier.fillMaxSize().background(colors.accent))
    }
    Text(label, style = BmType.ui, color = colors.text)
}

/** Tabs as words: items are (key, label) pairs and the selected key is underlined in accent. */
@Composable
fun TextNav(items: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) =
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        for ((key, label) in items) {
            Column(Modifier.width(IntrinsicSize.Max).clickable { onSelect(key) }) {
                Text(label, style = BmType.ui, color = if (key == selected) colors.accent else colors.muted)
                Box(Modifier.padding(top = 4.dp).height(2.dp).fillMaxWidth()
                    .background(if (key == selected) colors.accent else Color.Transparent))
            }
        }
    }

@Composable
private fun Pane(title: String, text: String, content: @Composable () -> Unit) = Column(
    Modifier.fillMaxSize().background(colors.bg).padding(24.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
) {
    Text(title, style = BmType.h2, color = colors.text)
    Lead(text)
    content()
}

@Composable
fun UpdatePane(onOpenUpdate: () -> Unit, onSkip: () -> Unit) =
    Pane("Mise à jour disponible", "Une nouvelle version de l’application est prête.") {
        BmButton("Mettre à jour", primary = true, full = true, onClick = onOpenUpdate)
        BmButton("Plus tard", ghost = true, full = true, onClick = onSkip)
    }

@Composable
fun NetworkPane(message: String, onRetry: () -> Unit) =
    Pane("Hors ligne", message) { BmButton("Réessayer", primary = true, full = true, onClick = onRetry) }
