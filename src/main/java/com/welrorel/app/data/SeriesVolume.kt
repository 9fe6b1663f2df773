package com.welrorel.app.data

/** Un volume d'une série, avec son numéro. */
data class SeriesVolume(val slug: String, val title: String, val volume: Int)
