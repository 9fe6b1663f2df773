/*
 * Each tab binds one Route.Tab object to the label and icon key shown for it, and Route.dockTab
 * maps those objects back, so a new tab needs both places.
 */
package com.welrorel.app.ui

/** Les 8 onglets du menu inférieur. */
enum class DockTab(val route: Route.Tab, val label: String, val icon: String) {
    Home(Route.Home, "Accueil", "home"),
    Catalog(Route.Catalog, "Catalogue", "catalogue"),
    Avis(Route.Avis, "Avis", "avis"),
    Publish(Route.Publish, "Publier", "publier"),
    Carnet(Route.Carnet, "Carnet", "carnet"),
    Bibliotheque(Route.Bibliotheque, "Biblio", "bibliotheque"),
    Atelier(Route.Atelier, "Atelier", "atelier"),
    Account(Route.Account, "Compte", "compte"),
}
