/*
 * Four reader color palettes, each holding CSS hex colors for background, text and links.
 */
package com.welrorel.app.ui.read

enum class ReaderPaper(
    val bg: String,
    val fg: String,
    val link: String,
    val lightInk: Boolean,
) {
    Dark ("#161412", "#f4efe8", "#d08a62", lightInk = false),
    /**
     * Same as Dark except for a pure black background.
     */
    Oled ("#000000", "#f4efe8", "#d08a62", lightInk = false),
    Light("#faf6f1", "#2a2622", "#a85d3c", lightInk = true),
    Sepia("#f3e6cf", "#2a2622", "#a85d3c", lightInk = true),
}
