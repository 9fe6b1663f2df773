package com.welrorel.app.data

/** Palette de l'appli. */
enum class AppTheme { Dark, Oled, Light }
