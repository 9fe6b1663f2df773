/*
 * Finds the dock tab for a route: each of the eight tab objects yields its DockTab, and every
 * other screen yields null.
 */
@file:JvmName("RouteKt")

package com.welrorel.app.ui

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
