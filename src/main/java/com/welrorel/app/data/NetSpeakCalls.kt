package com.welrorel.app.data

/** Formes d'appel des écrans (e.isTransportFailure(), e.friendlyNet(), e.friendlyAny()) des règles de NetSpeak. */
fun Throwable.isTransportFailure(): Boolean = isTransportFailure(this)

fun Throwable.friendlyNet(): String = friendlyNet(this)

fun Throwable.friendlyAny(): String = friendlyAny(this)
