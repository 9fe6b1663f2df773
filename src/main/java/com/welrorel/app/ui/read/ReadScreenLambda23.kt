package com.welrorel.app.ui.read

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.welrorel.app.data.Chapter

// Recomposition entry for the chapter content; re-invokes it with the captured arguments.
class ReadScreenChapterRestart(
    val chapter: Chapter,
    val firstText: String,
    val secondText: String,
    val size: Float,
    val thirdText: String,
    val fourthText: String,
    val fifthText: String,
    val number: Int,
    val modifier: Modifier,
    val firstCallback: Function1<*, *>,
    val action: Function0<*>,
    val content: Function2<*, *, *>,
    val slot: Function3<*, *, *, *>,
    val secondCallback: Function1<*, *>,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {
    /**
     * Passes the captured changed and defaults bits together with the new composer and flags;
     * changing field order breaks the positional call into readScreenRestartChapter.
     */
    override fun invoke(composer: Composer, flags: Int): Any? =
        readScreenRestartChapter(
            chapter, firstText, secondText, size, thirdText, fourthText, fifthText, number, modifier,
            firstCallback, action, content, slot, secondCallback, changed, defaults, composer, flags,
        )
}
