/*
 * Boots the app session and decides, on every recomposition, which screen fills the window.
 * AppRoot first asks the API for the current user, loads the favorites and later shelves, and
 * resets the route stack to Home or Auth; a loading box shows until `booting` turns false. It then
 * picks between the update pane, the network pane, the auth screen and the routed content, using
 * the connectivity state kept current by WatchNetwork and hasInternet. RouteContent maps each
 * route to its screen, and refreshMe re-checks the session later with the same sign-out and
 * offline rules.
 */
package com.welrorel.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.welrorel.app.data.ApiException
import com.welrorel.app.data.AppState
import com.welrorel.app.data.friendlyNet
import com.welrorel.app.data.isTransportFailure
import com.welrorel.app.ui.account.AccountScreen
import com.welrorel.app.ui.annonces.AnnoncesScreen
import com.welrorel.app.ui.atelier.AtelierScreen
import com.welrorel.app.ui.atelier.EditorScreen
import com.welrorel.app.ui.atelier.ManuscriptScreen
import com.welrorel.app.ui.auth.AuthScreen
import com.welrorel.app.ui.avis.AvisScreen
import com.welrorel.app.ui.bibliotheque.BibliothequeScreen
import com.welrorel.app.ui.book.BookScreen
import com.welrorel.app.ui.carnet.CarnetScreen
import com.welrorel.app.ui.catalog.CatalogScreen
import com.welrorel.app.ui.components.FloatingTools
import com.welrorel.app.ui.components.LoadingBox
import com.welrorel.app.ui.components.NetworkPane
import com.welrorel.app.ui.components.SideMenu
import com.welrorel.app.ui.components.SiteDock
import com.welrorel.app.ui.components.UpdatePane
import com.welrorel.app.ui.contact.ContactScreen
import com.welrorel.app.ui.home.HomeScreen
import com.welrorel.app.ui.notif.NotifScreen
import com.welrorel.app.ui.profile.ProfileScreen
import com.welrorel.app.ui.publish.PublishScreen
import com.welrorel.app.ui.read.ReadScreen
import com.welrorel.app.ui.search.SearchScreen
import com.welrorel.app.ui.series.SeriesScreen
import com.welrorel.app.ui.support.SupportScreen
import com.welrorel.app.ui.talk.TalkScreen
import com.welrorel.app.ui.theme.WelrorelTheme
import com.welrorel.app.ui.theme.colors

@Composable
fun AppRoot(state: AppState) {
    WelrorelTheme(state.theme, state.siteDyslexic) {
        WatchNetwork(state)
        LaunchedEffect(Unit) {
            try {
                // A null user means no valid session, so the stack is replaced by Auth alone.
                val (me, extras) = state.api.me()
                if (me == null) {
                    state.stack.clear()
                    state.stack.add(Route.Auth)
                } else {
                    state.user = me
                    state.extras = extras
                    state.unread = extras.unread
                    // The shelf loads are wrapped so that a failure there leaves the favorites and
                    // later sets unchanged without aborting boot or sending the user to Auth.
                    runCatching {
                        state.favorites = state.api.shelfIds("favorites").toSet()
                        state.later = state.api.shelfIds("later").toSet()
                    }
                    // The stack is reset to Home only when it is empty or starts at Auth, so a
                    // deeper stack already in place survives a successful boot.
                    if (state.stack.firstOrNull() == Route.Auth || state.stack.isEmpty()) {
                        state.stack.clear()
                        state.stack.add(Route.Home)
                    }
                }
            } catch (e: Exception) {
                // On a network failure with a stored session, the stack is left as it is and the
                // app opens offline; without a session, it falls back to Auth. Any other error
                // always forces Auth.
                if (e.isTransportFailure()) {
                    state.markOffline(e.friendlyNet())
                    if (!state.hasSession()) {
                        state.stack.clear()
                        state.stack.add(Route.Auth)
                    }
                } else {
                    state.stack.clear()
                    state.stack.add(Route.Auth)
                }
            }
            // This runs after both the success and the failure paths, so the loading box is always
            // replaced once the call settles.
            state.booting = false
        }

        val current = state.current
        if (state.booting) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { LoadingBox() }
            // The early return skips everything below while booting, so the flush and update-check
            // effects are first composed only after boot ends.
            return@WelrorelTheme
        }

        val ctx = LocalContext.current
        val offline = !state.netMessage.isNullOrBlank()
        // A stored session counts as signed in even when `me()` failed offline, so the app shell
        // still shows without network.
        val signedIn = state.user != null || state.hasSession()
        val keptBooks = state.keptBooks()
        // Home and Catalog count as kept when any book is kept, while Book and Read count only
        // when their own slug is; kept routes are rendered even while offline.
        val kept = when (current) {
            Route.Home, Route.Catalog -> keptBooks.isNotEmpty()
            is Route.Book -> state.isKept(current.slug)
            is Route.Read -> state.isKept(current.slug)
            else -> false
        }
        // Retry re-checks connectivity directly and either clears the offline state or sets the
        // fixed no-network message.
        val onRetry: () -> Unit = {
            val cm = ctx.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            if (hasInternet(cm)) state.markOnline() else state.markOffline("Pas de réseau.")
        }

        // Flush pending offline reads when back online
        LaunchedEffect(state.netMessage) {
            // Only a null message counts as online here, so pending reads are flushed each time
            // the message returns to null. Failures are swallowed and left for the next
            // transition.
            if (state.netMessage != null) return@LaunchedEffect
            runCatching { state.flushPendingReads() }
        }

        // Update gate — once online, check versionCode; if newer, suggest update
        LaunchedEffect(offline) {
            // The check runs again each time `offline` flips back to false. Any error leaves
            // `updatePage` untouched.
            if (offline) return@LaunchedEffect
            runCatching {
                val r = state.api.appRelease()
                @Suppress("DEPRECATION") val installed = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
                // For example, a release versionCode of 13 exceeds the installed 12, so updatePage
                // becomes the release page, or the built-in fallback when that page is blank. A
                // versionCode of 12 or lower sets it back to null.
                state.updatePage = if (r.versionCode > installed) r.page.ifBlank { "https://app.example/telecharger" } else null
            }
        }
        val openUpdate: () -> Unit = {
            val u = state.updatePage ?: "https://app.example/telecharger"
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)))
        }
        // Skipping is stored only on the state object, so it lasts as long as that state does.
        val skipUpdate: () -> Unit = { state.updateSkipped = true }

        if (!signedIn) {
            Box(Modifier.fillMaxSize().background(colors.bg), contentAlignment = Alignment.TopStart) {
                when {
                    // When signed out, an unskipped update takes priority over the network pane,
                    // and the auth screen shows only when online with no pending update.
                    state.updatePage != null && !state.updateSkipped -> UpdatePane(onOpenUpdate = openUpdate, onSkip = skipUpdate)
                    offline -> NetworkPane(state.netMessage ?: "Pas de réseau.", onRetry)
                    else -> AuthScreen(state)
                }
            }
            return@WelrorelTheme
        }

        // Read and Editor hide the floating tools and the dock so their content gets the whole
        // height.
        val fullscreen = current is Route.Read || current is Route.Editor
        Box(Modifier.fillMaxSize().background(colors.bg), contentAlignment = Alignment.TopStart) {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (!fullscreen) FloatingTools(state, visible = true, extra = true)
                // The weight gives the routed content all the height left between the tools and
                // the dock.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    when {
                        // Kept content shows even when an update is pending or the network is
                        // down, through the same call as the rest, so keeping a book does not
                        // reset its page. The update pane appears only while online.
                        !kept && !offline && state.updatePage != null && !state.updateSkipped -> UpdatePane(onOpenUpdate = openUpdate, onSkip = skipUpdate)
                        !kept && offline -> NetworkPane(state.netMessage ?: "Pas de réseau.", onRetry)
                        else -> RouteContent(state, current)
                    }
                }
                // The dock highlights the tab from dockOf and navigates to that tab's route when
                // one is tapped.
                if (!fullscreen) SiteDock(dockOf(state), { state.go(it.route) })
            }
            // SideMenu is drawn after the Column inside the same Box, so it layers over both the
            // content and the dock.
            SideMenu(state)
        }
    }
}

/** Watches connectivity: marks the state offline when the network drops and online again when it returns. */
@Composable
private fun WatchNetwork(state: AppState) {
    val ctx = LocalContext.current
    DisposableEffect(Unit) {
        // The callback is registered once per entry into composition and unregistered on dispose.
        // Both calls are wrapped so that a failure does not crash the UI.
        val cm = ctx.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        fun check() {
            // Coming back online clears only the exact no-network message, so an offline message
            // set from an API failure stays until a retry or a later success replaces it.
            if (hasInternet(cm)) { if (state.netMessage == "Pas de réseau.") state.markOnline() }
            else state.markOffline("Pas de réseau.")
        }
        // Checking once before registering sets the state right away instead of waiting for the
        // first callback.
        check()
        val cb = object : android.net.ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) { check() }
            override fun onLost(network: android.net.Network) { check() }
        }
        runCatching { cm.registerDefaultNetworkCallback(cb) }
        onDispose { runCatching { cm.unregisterNetworkCallback(cb) } }
    }
}

/**
 * A network counts only if it has Wi-Fi, cellular or Ethernet transport and also declares the
 * internet capability. No active network or no capabilities means false.
 */
private fun hasInternet(cm: android.net.ConnectivityManager): Boolean {
    val active = cm.activeNetwork ?: return false
    val caps = cm.getNetworkCapabilities(active) ?: return false
    val transport = caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ||
        caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) ||
        caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)
    val validated = caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    return transport && validated
}

/**
 * Walks the stack from the top down and returns the tab of the first route that dockTab maps to a
 * tab, falling back to Home.
 */
private fun dockOf(state: AppState): DockTab {
    for (r in state.stack.asReversed()) r.dockTab()?.let { return it }
    return DockTab.Home
}

@Composable
private fun RouteContent(state: AppState, route: Route) = when (route) {
    Route.Home -> HomeScreen(state)
    Route.Catalog -> CatalogScreen(state)
    Route.Avis -> AvisScreen(state)
    Route.Publish -> PublishScreen(state)
    Route.Carnet -> CarnetScreen(state)
    Route.Bibliotheque -> BibliothequeScreen(state)
    Route.Atelier -> AtelierScreen(state)
    Route.Account -> AccountScreen(state)
    is Route.Book -> BookScreen(state, route.slug)
    is Route.Read -> ReadScreen(state, route.slug, route.ch)
    is Route.Manuscript -> ManuscriptScreen(state, route.slug)
    is Route.Editor -> EditorScreen(state, route.slug, route.chapterId)
    is Route.Search -> SearchScreen(state, route.q)
    is Route.Profile -> ProfileScreen(state, route.pseudo)
    Route.Notifications -> NotifScreen(state)
    Route.Contact -> ContactScreen(state)
    Route.Annonces -> AnnoncesScreen(state)
    Route.Support -> SupportScreen(state)
    is Route.Series -> SeriesScreen(state, route.slug)
    is Route.Talk -> TalkScreen(state, route.slug, route.ch)
    Route.Auth -> AuthScreen(state)
}

/** Re-confirms the session; signs out if refused. */
suspend fun AppState.refreshMe() {
    try {
        val (me, extras) = api.me()
        if (me == null) signOut() else { user = me; this.extras = extras; unread = extras.unread }
    } catch (e: ApiException) {
        // A 401 signs out, and a transport failure marks offline independently. Other API errors
        // leave the user and state unchanged.
        if (e.status == 401) signOut()
        if (e.isTransportFailure()) markOffline(e.friendlyNet())
    } catch (e: Exception) {
        // Non-API exceptions only affect the offline state and never sign out.
        if (e.isTransportFailure()) markOffline(e.friendlyNet())
    }
}
