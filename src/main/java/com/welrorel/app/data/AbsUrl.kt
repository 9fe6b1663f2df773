package com.welrorel.app.data

import okhttp3.HttpUrl.Companion.toHttpUrl

/** Base de l'API ; le réglage `welrorel.api.base` la fait pointer ailleurs (serveur local). */
internal fun apiBase(): String = System.getProperty("welrorel.api.base") ?: "https://service.example/api/"

/** Adresse complète d'une image ou d'un fichier du site ; null pour une valeur vide. */
fun absUrl(path: String?): String? {
    val p = path?.trim().orEmpty()
    if (p.isEmpty()) return null
    if (p.startsWith("http://") || p.startsWith("https://")) return p
    if (p.startsWith("//")) return "https:$p"
    return apiBase().toHttpUrl().resolve("/" + p.removePrefix("/"))?.toString()
}

@JvmName("absUrlOf")
fun String?.absUrl(): String? = absUrl(this)
