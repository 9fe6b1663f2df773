package com.welrorel.app.data

/** Version de l'appli publiée. */
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val page: String,       // URL de la page de téléchargement
    val apk: String?,       // lien direct de l'APK (si publié)
)
