package com.welrorel.app.data

/** Compteurs de parts : total, publiées, brouillons, programmées. */
data class AtelierPulse(
    val parts: Int,
    val published: Int,
    val drafts: Int,
    val scheduled: Int,
)
