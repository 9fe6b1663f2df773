/*
 * Route models every screen as a value: parameterless screens are singleton objects, and screens
 * needing a slug, pseudo, query or chapter are data classes that compare by their fields.
 */
package com.welrorel.app.ui

/** Les écrans de l'application. */
sealed class Route {
    // ── Les 8 onglets du menu inférieur ────────────────────────────
    sealed class Tab : Route()
    /**
     * Tab groups the screens that a DockTab can point to; secondary screens extend Route directly.
     */
    data object Home : Tab()
    data object Catalog : Tab()
    data object Avis : Tab()
    data object Publish : Tab()
    data object Carnet : Tab()
    data object Bibliotheque : Tab()
    data object Atelier : Tab()
    data object Account : Tab()

    // ── Écrans secondaires ─────────────────────────────────────────
    data class Series(val slug: String) : Route()
    data class Book(val slug: String) : Route()
    data class Profile(val pseudo: String) : Route()
    /**
     * Read opens chapter 1 when no chapter is given, while Talk always needs an explicit chapter
     * number.
     */
    data class Read(val slug: String, val ch: Int = 1) : Route()
    data class Talk(val slug: String, val ch: Int) : Route()
    /** Lecteur de manuscrit. */
    data class Manuscript(val slug: String) : Route()
    data object Notifications : Route()
    /** Recherche. */
    data class Search(val q: String = "") : Route()

    data object Contact : Route()
    data object Annonces : Route()
    data object Support : Route()

    /** Éditeur d'un roman, éventuellement positionné sur un chapitre. */
    data class Editor(val slug: String, val chapterId: Int? = null) : Route()
    /** Connexion / inscription. */
    data object Auth : Route()
}

/*
 * Finds the dock tab for a route: each of the eight tab objects yields its DockTab, and every
 * other screen yields null.
 */
fun Route.dockTab(): DockTab? = when (this) {
    Route.Home -> DockTab.Home
    Route.Catalog -> DockTab.Catalog
    Route.Avis -> DockTab.Avis
    Route.Publish -> DockTab.Publish
    Route.Carnet -> DockTab.Carnet
    Route.Bibliotheque -> DockTab.Bibliotheque
    Route.Atelier -> DockTab.Atelier
    Route.Account -> DockTab.Account
    else -> null
}
