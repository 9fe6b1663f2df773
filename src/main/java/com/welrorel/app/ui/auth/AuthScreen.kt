/*
 * Sign-in screen that keeps all form fields in remembered local state and switches between a login
 * mode, a registration mode (extra pseudo field and age checkbox) and a forgot-password panel. The
 * primary button checks the fields locally, then calls login or register on state.api in a
 * coroutine. After that it hands the user to state.signedIn and tries to load the favorites and
 * later shelves. The busy flag is raised for the length of each request and disables every button,
 * so only one request runs at a time.
 */
package com.welrorel.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.welrorel.app.data.ApiException
import com.welrorel.app.data.AppState
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.data.friendlyNet
import com.welrorel.app.ui.components.BmButton
import com.welrorel.app.ui.components.BmField
import com.welrorel.app.ui.components.CheckLine
import com.welrorel.app.ui.components.ErrorLine
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors

import kotlinx.coroutines.launch

@Composable
fun AuthScreen(state: AppState) {
    val scope = rememberCoroutineScope()
    // Toggling register from the second button also resets forgot, error and notice. The pseudo,
    // age, email and password values are kept across modes.
    var register by remember { mutableStateOf(false) }
    var forgot by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var pseudo by remember { mutableStateOf("") }
    var age by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }
    // Set to true just before each launch and back to false after its try/catch ends. Every button
    // is enabled only while it is false.
    var busy by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Welrorel", color = colors.text, style = BmType.title)
        Spacer(Modifier.height(10.dp))
        Text("Un endroit pour lire,\net pour laisser un livre.", color = colors.muted, style = BmType.lead)
        Spacer(Modifier.height(8.dp))
        Text("L’application demande un compte.", color = colors.muted, style = BmType.ui,
            fontWeight = FontWeight.Normal)
        Spacer(Modifier.height(28.dp))
        if (register) {
            BmField(pseudo, { pseudo = it }, label = "Pseudo")
            Spacer(Modifier.height(10.dp))
        }
        BmField(email, { email = it }, label = "E-mail", keyboard = KeyboardType.Email)
        Spacer(Modifier.height(10.dp))
        BmField(password, { password = it }, label = "Mot de passe", password = true)
        if (register) {
            Spacer(Modifier.height(12.dp))
            CheckLine("J’ai au moins 13 ans", age) { age = !age }
        }
        Spacer(Modifier.height(16.dp))
        if (notice.isNotBlank()) {
            Text(notice, color = colors.muted, style = BmType.ui)
            Spacer(Modifier.height(10.dp))
        }
        ErrorLine(error)
        BmButton(
            if (register) "Créer le compte" else "Connexion",
            Modifier.fillMaxWidth(), primary = true, enabled = !busy,
        ) {
            // Clears any old error first so a message from a previous attempt does not stay on
            // screen. For example, login with an e-mail but a blank password stops here with
            // "champs manquants". The pseudo is required only when register is true.
            error = ""
            if (email.isBlank() || password.isBlank() || (register && pseudo.isBlank())) {
                error = "champs manquants"
                return@BmButton
            }
            // The age checkbox is checked only during registration.
            if (register && !age) { error = "confirmez avoir 13 ans"; return@BmButton }
            busy = true
            scope.launch {
                try {
                    // E-mail and pseudo are trimmed, but the password is sent exactly as typed, so
                    // leading or trailing spaces count.
                    val user = if (register) state.api.register(pseudo.trim(), email.trim(), password)
                               else state.api.login(email.trim(), password)
                    // A failing me() call does not block sign-in: runCatching turns it into null
                    // extras. Only the second element of its result is passed on.
                    val extras = runCatching { state.api.me().second }.getOrNull()
                    state.signedIn(user, extras)
                    // Shelf loading runs after signedIn, so the user stays signed in if it fails.
                    // If favorites loads and later throws, favorites is updated and later keeps
                    // its old value.
                    runCatching {
                        state.favorites = state.api.shelfIds("favorites").toSet()
                        state.later = state.api.shelfIds("later").toSet()
                    }
                } catch (e: ApiException) { error = friendlyAny(e) }
                catch (e: Exception) { error = friendlyNet(e) }
                busy = false
            }
        }
        Spacer(Modifier.height(14.dp))
        BmButton(
            if (register) "J’ai déjà un compte" else "Créer un compte",
            Modifier.fillMaxWidth(), enabled = !busy,
        ) { register = !register; forgot = false; error = ""; notice = "" }
        // pas de mot de passe oublié en création de compte
        if (!register) {
            Spacer(Modifier.height(10.dp))
            // « Mot de passe oublié » mail le lien, il est ouvert puis le mot
            // de passe y est choisi.
            BmButton(
                if (forgot) "Annuler" else "Mot de passe oublié",
                Modifier.fillMaxWidth(), enabled = !busy,
            ) { forgot = !forgot; error = ""; notice = "" }
        }
        // Toggling register already clears forgot, but the extra !register check keeps the panel
        // hidden in registration mode either way.
        if (forgot && !register) {
            Spacer(Modifier.height(10.dp))
            Text("Un lien de 48 heures part à cette adresse, si un compte existe. "
                + "Vous l’ouvrez sur le site pour choisir un nouveau mot de passe.",
                color = colors.muted, style = BmType.small)
            Spacer(Modifier.height(10.dp))
            BmButton("Envoyer le lien", Modifier.fillMaxWidth(), primary = true,
                enabled = !busy) {
                // Only the e-mail is needed here. This path sets the error without clearing an
                // earlier notice.
                if (email.isBlank()) { error = "Indiquez l’e-mail du compte."; return@BmButton }
                busy = true; error = ""
                scope.launch {
                    try {
                        state.api.forgotPassword(email.trim())
                        // On success the panel closes and the neutral notice replaces any error.
                        // On failure forgot stays true, so the panel stays open for another try.
                        // Every exception type here goes through friendlyAny.
                        error = ""; forgot = false
                        notice = "Si un compte existe, un mail part."
                    } catch (e: Exception) { error = friendlyAny(e) }
                    busy = false
                }
            }
        }
    }
}
