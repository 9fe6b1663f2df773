/*
 * Covers what the app shows at start-up under different conditions. BootTest starts with no
 * account and checks the auth screen, login, a wrong password, registration and the reset link.
 * The other classes adjust the stub's release, the package info, the network or the API base in
 * beforeStart. This tests the update gate, the offline pane and reading a kept book without the
 * server.
 */
package com.welrorel.app

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import com.welrorel.app.ui.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class BootTest : AppTest() {
    /**
     * Null starts the app with no session, so every test here begins on Route.Auth.
     */
    override val account: String? = null

    @Test fun signedOutBootShowsAuth() {
        waitFor("Connexion")
        assertEquals(Route.Auth, state.current)
    }

    @Test fun loginOpensHomeWithShelves() {
        type("E-mail", "lea@example.org")
        type("Mot de passe", "motdepasse")
        tap("Connexion")
        waitFor(", Léa Martin") // Bonjour or Bonsoir, by the hour
        waitFor("Nouveautés")
        assertEquals(Route.Home, state.current)
    }

    @Test fun wrongPasswordStaysOnAuthWithTheServerMessage() {
        type("E-mail", "lea@example.org")
        type("Mot de passe", "mauvais")
        tap("Connexion")
        waitFor("E-mail ou mot de passe incorrect.")
        assertEquals(Route.Auth, state.current)
    }

    @Test fun registerCreatesTheAccount() {
        tap("Créer un compte")
        type("Pseudo", "zoe")
        type("E-mail", "zoe@example.org")
        type("Mot de passe", "secret123")
        tap("J’ai au moins 13 ans")
        tap("Créer le compte")
        // Registration signs the new user in directly: state.user becomes zoe without a separate
        // login.
        waitUntil { state.user?.pseudo == "zoe" }
        assertTrue(stub.accounts.any { it.email == "zoe@example.org" })
    }

    @Test fun forgottenPasswordSendsTheLink() {
        tap("Mot de passe oublié")
        type("E-mail", "tom@example.org")
        tap("Envoyer le lien")
        waitFor("Si un compte existe, un mail part.")
        assertEquals(listOf("tom@example.org"), stub.resetRequests)
    }
}

class UpdateGateTest : AppTest() {
    /**
     * The stub advertises release 13 while the installed package keeps its default version code.
     * The gate therefore appears, and Plus tard dismisses it and sets updateSkipped.
     */
    override fun beforeStart() { stub.releaseVersion = 13 }

    @Test fun newerReleaseShowsTheGateUntilSkipped() {
        tap("Plus tard")
        waitFor("Nouveautés")
        assertTrue(state.updateSkipped)
    }
}

class CurrentReleaseTest : AppTest() {
    override fun beforeStart() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // Makes the installed version code equal the advertised release, so the check finds
        // nothing newer.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 13
        stub.releaseVersion = 13
        state.updatePage = "https://downloads.example/telecharger" // set until the check has answered
    }

    @Test fun installedReleaseShowsNoGate() {
        waitUntil { state.updatePage == null }
        waitFor("Nouveautés")
    }
}

class OfflineBootTest : AppTest() {
    override fun beforeStart() {
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network empty capabilities, which the app reads as having no network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
    }

    @Test fun noNetworkShowsThePaneUntilTheNetworkReturns() {
        waitFor("Hors ligne")
        tap("Réessayer")
        // Retrying while still offline keeps the pane and adds this message.
        assertTrue(has("Pas de réseau."))
        // Calls the Online rule's before() directly to restore a validated Wi‑Fi network mid-test;
        // the pane then gives way to the home screen.
        online.before()
        waitFor("Nouveautés")
    }
}

class KeptOfflineTest : AppTest() {
    override fun beforeStart() {
        // Keeps the book while the server is still reachable, then points the API base at an
        // address with no server. Everything shown afterwards must come from the offline copy.
        runBlocking { state.keepBook("nuit-rouge") }
        System.setProperty("welrorel.api.base", "https://localhost:1/api/")
    }

    @Test fun keptBookIsReadWithoutTheServer() {
        open(Route.Catalog)
        waitFor("Les livres gardés sur l’appareil.")
        // Offline, the catalogue lists only the kept books.
        assertTrue(has("Nuit rouge") && !has("Lettres à Mars"))
        open(Route.Book("nuit-rouge"))
        waitFor("Chapitre 2")
        open(Route.Read("nuit-rouge", 2))
        waitFor("Partie lue")
    }
}
