/*
 * Drives the author's workshop through the UI and checks what the stub server stored after each
 * action: the book list leading to the manuscript and then the editor, statistics, communiqués,
 * saving, moving and deleting chapters, and the metadata form with a cover picked through a
 * content intent. Each test opens a route and taps labelled controls. It then waits for visible
 * text or polls a condition on stub or state, because saves reach the server asynchronously.
 */
package com.welrorel.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.welrorel.app.ui.Route
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick

class AtelierTest : AppTest() {
    /**
     * Looked up again on every access rather than held, so assertions see whatever entry the stub
     * holds at that moment.
     */
    private val cite get() = stub.novels.first { it.slug == "la-cite-d-ombre" }

    @Test fun booksOpenTheManuscriptThenTheEditor() {
        open(Route.Atelier)
        tap("La Forêt d'ombre")
        waitUntil { state.current == Route.Manuscript("la-foret-d-ombre") }
        waitFor("Paragraphe 1 du chapitre 1")
        tap("Suivant")
        waitFor("Paragraphe 1 du chapitre 2")
        tap("Modifier")
        waitUntil { (state.current as? Route.Editor)?.slug == "la-foret-d-ombre" }
    }

    @Test fun statsAndCommuniques() {
        open(Route.Atelier)
        tap("Statistiques")
        waitFor("mots écrits")
        tap("Communiqués")
        type("Un communiqué", "Le tome 3 arrive en mars.")
        tap("Publier")
        waitUntil { stub.communiques.size == 1 }
        tap("Retirer")
        waitFor("Aucun communiqué.")
        assertTrue(stub.communiques.isEmpty())
    }

    @Test fun editorSavesMovesAndDeletesChapters() {
        open(Route.Editor("la-cite-d-ombre"))
        waitFor("2. Chapitre 2")
        tap("Nouveau chapitre")
        type("Titre du chapitre", "Épilogue")
        type("Texte", "La cité dort enfin.")
        tap("Enregistrer le chapitre")
        waitFor("Chapitre enregistré.")
        assertEquals(listOf("Chapitre 1", "Chapitre 2", "Épilogue"), cite.parts.map { it.title })
        // The first ↓ belongs to the first chapter and swaps chapters 1 and 2. The order becomes
        // Chapitre 2, Chapitre 1, Épilogue, and the numbered label then reads 1. Chapitre 2.
        rule.onAllNodesWithText("↓")[0].performClick()
        waitUntil { cite.parts.map { it.title } == listOf("Chapitre 2", "Chapitre 1", "Épilogue") }
        waitFor("1. Chapitre 2")
        // Takes the third × on screen after the move; only the count is checked afterwards,
        // falling from 3 chapters to 2.
        rule.onAllNodesWithText("×")[2].performClick()
        waitUntil { cite.parts.size == 2 }
    }

    @Test fun metadataAndCoverAreSaved() {
        open(Route.Editor("la-cite-d-ombre"))
        // Fields are addressed by position here; the wait below confirms that the text landed in
        // the title.
        typeInto(2, "La Cité des ombres")
        tap("Enregistrer la fiche")
        waitUntil { cite.title == "La Cité des ombres" }
        // A small temporary file whose exact bytes are compared with the stored cover at the end,
        // which shows that the picked file is uploaded unchanged.
        val image = File.createTempFile("cover", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, 1, 2, 3)) }
        tap("Choisir une image")
        val shadow = shadowOf(rule.activity)
        // Robolectric records the picker intent instead of launching it, and taking it lets the
        // test answer it.
        val asked = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        // Delivers the picker's result on the UI thread, as the system would after the user chose
        // this file.
        rule.runOnUiThread { shadow.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image))) }
        waitUntil { cite.cover != null }
        assertArrayEquals(image.readBytes(), cite.cover)
    }
}
