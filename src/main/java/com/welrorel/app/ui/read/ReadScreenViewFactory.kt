package com.welrorel.app.ui.read

import android.content.Context

// View factory for ReadScreen; builds the view from the given Context.
class ReadScreenViewFactory(
    val text: String,
    val callback: Function1<*, *>,
    val twoArgHandlers: Array<Function2<*, *, *>>,
    val threeArgHandlers: Array<Function3<*, *, *, *>>,
    val oneArgHandlers: Array<Function1<*, *>>,
    val action: Function0<*>,
) : Function1<Context, Any?> {
    /**
     * Runs once per Context; all handlers are passed through unchanged, so their array order must
     * match what readScreenCreateView expects.
     */
    override fun invoke(context: Context): Any? =
        readScreenCreateView(text, callback, twoArgHandlers, threeArgHandlers, oneArgHandlers, action, context)
}
