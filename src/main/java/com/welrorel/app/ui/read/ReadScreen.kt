/*
 * The reader: a chapter in a WebView built by ReadScreenViewFactory, with BmJs as the page's
 * bridge and ReaderWebClient serving the bundled font. The page reports its scroll position
 * (ReadScreenScrollCallback) and, when the reader pauses, the progress to save
 * (ReadScreenProgressCallback → reportParagraphProgress). Previous / next and the volume keys move
 * between chapters (ReadScreenIndexCallback), "Partie lue" saves the chapter as finished
 * (ReadScreenActionCallback). A book kept offline is read from OfflineLibrary.
 */
package com.welrorel.app.ui.read

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.webkit.WebView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.welrorel.app.MainActivity
import com.welrorel.app.data.AppState
import com.welrorel.app.data.AppTheme
import com.welrorel.app.data.BookDetail
import com.welrorel.app.data.Chapter
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.ui.Route
import com.welrorel.app.ui.components.BmButton
import com.welrorel.app.ui.components.ErrorLine
import com.welrorel.app.ui.components.LoadingBox
import com.welrorel.app.ui.components.ThinBar
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Moves by [step] chapters from [index] (−1 previous, +1 next), staying inside the book. */
internal fun readScreenHandleIndex(
    index: Int, items: List<*>, scope: CoroutineScope, state: AppState, slug: String, chapter: Chapter,
    firstIntState: MutableIntState, secondIntState: MutableIntState, floatState: MutableFloatState,
    thirdIntState: MutableIntState, step: Int,
): Any? {
    // Example: with three chapters, index 2 and step +1 give target 3. That is outside 0..2, so
    // the function returns null without touching the bar or the route. Index 0 with step −1 fails
    // the same way.
    val target = index + step
    if (target !in items.indices) return null
    // The bar is reset before the route changes, so the next chapter does not start showing the
    // old chapter's fraction.
    floatState.floatValue = 0f
    // Route.Read takes a 1-based chapter number, so target index 1 opens chapter 2.
    state.replace(Route.Read(slug, target + 1))
    // Returns the new 0-based index; null means the step went past either end.
    return target
}

/** Saves the chapter as read to its end, from the last paragraph seen. */
internal fun readScreenHandleAction(
    scope: CoroutineScope, state: AppState, floatState: MutableFloatState, slug: String, i: Int,
    chapter: Chapter, intState: MutableIntState,
): Any? {
    // The bar is shown full at once, before the launched save has reached the server.
    floatState.floatValue = 1f
    // intState holds the last paragraph the page reported, and that paragraph is what gets saved.
    // The launched Job is returned.
    return scope.launch { reportLastParagraphProgress(state, slug, i, chapter, intState) }
}

/** Keeps the live position on screen and on the device. */
internal fun readScreenHandleScroll(
    state: AppState, slug: String, i: Int, floatState: MutableFloatState, intState: MutableIntState,
    pct: Float, para: Int,
): Any? {
    // Runs on every position report from the page, so it must stay cheap. It only writes the two
    // states and records the part locally, with the chapter number 1-based.
    floatState.floatValue = pct
    intState.intValue = para
    state.rememberPart(slug, i + 1, pct)
    return null
}

/**
 * Launches the save for one report from the page. It passes pct, para and atEnd on to
 * reportParagraphProgress in that function's own argument order, and returns the Job.
 */
internal fun readScreenHandleProgress(
    scope: CoroutineScope, state: AppState, slug: String, i: Int, chapter: Chapter,
    pct: Float, atEnd: Boolean, para: Int,
): Any? = scope.launch { reportParagraphProgress(state, slug, i, pct, para, chapter, atEnd) }

/** Builds the page's WebView: handlers are (scroll), (progress) and (edge), in that order. */
@Suppress("UNCHECKED_CAST")
@SuppressLint("SetJavaScriptEnabled")
internal fun readScreenCreateView(
    text: String, callback: Function1<*, *>, twoArgHandlers: Array<Function2<*, *, *>>,
    threeArgHandlers: Array<Function3<*, *, *, *>>, oneArgHandlers: Array<Function1<*, *>>,
    action: Function0<*>, context: Context,
): Any? = WebView(context).apply {
    // The page's script measures the scroll and calls BmJs, so nothing is reported without
    // JavaScript.
    settings.javaScriptEnabled = true
    // The font URL in readerHtml sits under the same base URL that the page is loaded with below,
    // which lets this client answer it.
    webViewClient = ReaderWebClient(context)
    // Only element 0 of each handler array is used. The casts are unchecked, so a handler of
    // another shape fails only when the page first calls it.
    val onUi = twoArgHandlers[0] as (Float, Int) -> Any?
    val onSave = threeArgHandlers[0] as (Float, Boolean, Int) -> Any?
    val onEdge = oneArgHandlers[0] as (Int) -> Any?
    addJavascriptInterface(BmJs(this, { p, k -> onUi(p, k) }, { p, end, k -> onSave(p, end, k) }, { onEdge(it) }), "BmJs")
    // The page is loaded before callback and action run. The base URL gives the page the origin
    // its font URL expects.
    loadDataWithBaseURL("https://app.example/", text, "text/html", "utf-8", null)
    (callback as (WebView) -> Any?)(this)
    // action runs last, after the page load has started and callback has seen the view.
    action()
}

/** The chapter as a page in the reader's paper, size and font; paragraphs are counted from 0. */
internal fun readerHtml(chapter: Chapter, paper: ReaderPaper, font: String, margin: String, startPara: Int): String {
    // A body that already contains "<p" is trusted as HTML and used as it is. Plain text is split
    // on blank lines, and each paragraph is trimmed, HTML-escaped and wrapped. For example, "A\n\n
    // B" becomes "<p>A</p><p>B</p>".
    val body = if (chapter.body.contains("<p")) chapter.body
        else chapter.body.split(Regex("\n\\s*\n")).joinToString("") { "<p>" + TextUtils.htmlEncode(it.trim()) + "</p>" }
    // Any value other than "dyslexic" or "sans", unknown ones included, falls back to serif.
    val face = when (font) {
        "dyslexic" -> "'OpenDyslexic'"
        "sans" -> "sans-serif"
        else -> "serif"
    }
    // Only "wide" gives 36px side padding; every other margin value gives 18px.
    val pad = if (margin == "wide") 36 else 18
    // The script reports p = scrollY / (scrollHeight − innerHeight), or 1 when the page fits on
    // screen. The paragraph it reports is the last <p> whose top is above mid-screen. Each scroll
    // reports with save false, and the 800 ms timer sends a save only once scrolling pauses. On
    // load it scrolls to paragraph startPara if that paragraph exists.
    return """<!doctype html><html><head><meta name="viewport" content="width=device-width">
<style>@font-face{font-family:'OpenDyslexic';src:url('https://app.example/fonts/opendyslexic.woff2')}
body{background:${paper.bg};color:${paper.fg};font-family:$face;font-size:18px;line-height:1.65;padding:0 ${pad}px 48px}
a{color:${paper.link}}</style></head><body><h2>${TextUtils.htmlEncode(chapter.title)}</h2>$body
<script>
var t=0;function rep(save){var h=document.documentElement,max=h.scrollHeight-innerHeight,p=max>0?scrollY/max:1,ps=document.getElementsByTagName('p'),k=0;
for(var j=0;j<ps.length;j++){if(ps[j].getBoundingClientRect().top<innerHeight/2)k=j;}BmJs.progress(p,k,save);}
addEventListener('scroll',function(){rep(false);clearTimeout(t);t=setTimeout(function(){rep(true)},800);});
addEventListener('load',function(){var ps=document.getElementsByTagName('p');if(ps[$startPara])ps[$startPara].scrollIntoView();rep(false);});
</script></body></html>"""
}

/**
 * ch is 1-based. Chapter content, paper, font and margins all come from AppState, and changing any
 * of them rebuilds the HTML.
 */
@Composable
fun ReadScreen(state: AppState, slug: String, ch: Int) {
    val scope = rememberCoroutineScope()
    // The book detail and error are keyed on slug only, so moving between chapters keeps the
    // loaded book. Opening another book starts empty.
    var detail by remember(slug) { mutableStateOf<BookDetail?>(null) }
    var err by remember(slug) { mutableStateOf("") }
    // The position states are keyed on both slug and ch, so each chapter starts at 0% and at the
    // paragraph last saved for it.
    val pct = remember(slug, ch) { mutableFloatStateOf(0f) }
    val para = remember(slug, ch) { mutableIntStateOf(state.lastPara(slug, ch)) }
    val unused = remember { mutableIntStateOf(0) }
    LaunchedEffect(slug) {
        // A kept book is read from the device; otherwise from the server.
        detail = if (state.isKept(slug)) state.offline.get(slug) else null
        // Reaches the server only when the book is not kept, or when the offline copy returned
        // null. A failure becomes a readable message in err.
        if (detail == null) try { detail = state.api.book(slug) } catch (e: Exception) { err = friendlyAny(e) }
    }
    val d = detail
    // There are three outcomes here. No detail and no error shows loading. An error shows that
    // error. A book with no chapters shows "Aucune partie."
    if (d == null || d.chapters.isEmpty()) { if (err.isBlank() && d == null) LoadingBox() else ErrorLine(err.ifBlank { "Aucune partie." }); return }
    // An out-of-range chapter number is clamped rather than rejected. With 5 chapters, ch 9 opens
    // index 4, and ch 0 opens index 0.
    val i = (ch - 1).coerceIn(0, d.chapters.size - 1)
    val chapter = d.chapters[i]
    val move = ReadScreenIndexCallback(i, d.chapters, scope, state, slug, chapter, para, unused, pct, unused)
    // A host that is not MainActivity gives null, and the volume keys are then left alone.
    val activity = LocalContext.current as? MainActivity
    // The effect is keyed on i, so the volume handler is replaced with a move built for the
    // current chapter. The disposal returned by readerVolumeDisposable runs before each
    // replacement.
    DisposableEffect(activity, slug, i) {
        // Volume-down turns to the next chapter, volume-up to the previous one.
        activity?.readerVolume = { down -> move(if (down) 1 else -1); true }
        readerVolumeDisposable(activity)
    }
    // A stored paper is matched to an enum name, ignoring case. No stored paper, or an unknown
    // one, follows the app theme.
    val paper = ReaderPaper.entries.firstOrNull { it.name.equals(state.readPaper, ignoreCase = true) }
        ?: when (state.theme) { AppTheme.Light -> ReaderPaper.Light; AppTheme.Oled -> ReaderPaper.Oled; AppTheme.Dark -> ReaderPaper.Dark }
    // para.intValue chooses the paragraph the page scrolls to once it has loaded.
    val html = readerHtml(chapter, paper, state.readFont, state.readMargin, para.intValue)
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("‹ ${d.book.title}", Modifier.weight(1f).clickable { state.back() }, color = colors.text, style = BmType.ui, maxLines = 1)
            Text("Papier", Modifier.clickable {
                // Cycles through ReaderPaper in declaration order; the modulo wraps from the last
                // entry back to the first.
                state.applyReadPaper(ReaderPaper.entries[(paper.ordinal + 1) % ReaderPaper.entries.size].name)
            }, color = colors.accent, style = BmType.ui)
            Text("Police", Modifier.clickable {
                // The font cycles serif → sans → dyslexic → serif. Any other stored value goes to
                // serif.
                state.applyReadFont(when (state.readFont) { "serif" -> "sans"; "sans" -> "dyslexic"; else -> "serif" })
            }, color = colors.accent, style = BmType.ui)
            Text("Marges", Modifier.clickable { state.applyReadMargin(if (state.readMargin == "wide") "normal" else "wide") },
                color = colors.accent, style = BmType.ui)
        }
        // The bar reads pct, so it recomposes on every position report from the page.
        ThinBar(pct.floatValue)
        // factory builds the WebView once. update reloads only when the HTML differs from the copy
        // kept in the view's tag, so recompositions with the same page do not reload it.
        AndroidView(
            factory = ReadScreenViewFactory(
                html, { _: WebView -> },
                arrayOf(ReadScreenScrollCallback(state, slug, i, pct, para)),
                arrayOf(ReadScreenProgressCallback(scope, state, slug, i, chapter)),
                arrayOf({ dir: Int -> move(dir) }),
                {},
            ) as (Context) -> WebView,
            update = { web -> if (web.tag != html) { web.tag = html; web.loadDataWithBaseURL("https://app.example/", html, "text/html", "utf-8", null) } },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )
        // Précédent and Suivant are disabled at the first and last chapter. move also refuses
        // out-of-range steps, which covers the volume keys.
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BmButton("Précédent", enabled = i > 0) { move(-1) }
            // A fresh callback is built on each tap and invoked at once.
            BmButton("Partie lue", primary = true, onClick = { ReadScreenActionCallback(scope, state, pct, slug, i, chapter, para)() })
            BmButton("Suivant", enabled = i < d.chapters.size - 1) { move(1) }
            // The comments route takes the 1-based chapter number.
            BmButton("Commentaires", ghost = true) { state.go(Route.Talk(slug, i + 1)) }
        }
    }
}
