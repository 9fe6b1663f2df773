package com.welrorel.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Enveloppe tolérante autour d'un JSONObject éventuellement null : un champ absent
 * ou NULL renvoie la valeur par défaut. org.json est déjà tolérant, mais un `toString()`
 * sur un champ NULL renvoie la chaîne littérale "null" — ce wrapper la transforme en "".
 */
class J(val raw: JSONObject?) {

    /**
     * An explicit JSON null counts as absent, so every getter falls back on it.
     */
    fun has(key: String): Boolean = raw != null && raw.has(key) && !raw.isNull(key)

    fun str(key: String, fallback: String = ""): String {
        if (!has(key)) return fallback
        // Rejects the literal "null" text so a stringified null value never leaks out as a word;
        // the fallback is returned instead.
        val s = raw!!.opt(key)?.toString()?.takeIf { it != "null" }
        return s ?: fallback
    }

    /**
     * Blank strings count as absent, so "" or "   " both give null.
     */
    fun strOrNull(key: String): String? = str(key).takeIf { it.isNotBlank() }

    fun int(key: String, fallback: Int = 0): Int {
        if (!has(key)) return fallback
        return raw!!.optInt(key, fallback)
    }

    fun long(key: String, fallback: Long = 0L): Long {
        if (!has(key)) return fallback
        return raw!!.optLong(key, fallback)
    }

    fun float(key: String, fallback: Float = 0f): Float {
        if (!has(key)) return fallback
        val v = raw!!.opt(key)
        return when (v) {
            is Number -> v.toFloat()
            is String -> v.replace(',', '.').toFloatOrNull() ?: fallback
            else -> fallback
        }
    }

    fun floatOrNull(key: String): Float? {
        if (!has(key)) return null
        val v = raw!!.opt(key)
        return when (v) {
            is Number -> v.toFloat()
            is String -> v.replace(',', '.').toFloatOrNull()
            else -> null
        }
    }

    fun bool(key: String, fallback: Boolean = false): Boolean {
        if (!has(key)) return fallback
        val v = raw!!.opt(key)
        return when (v) {
            is Boolean -> v
            is Number -> v.toInt() != 0
            is String -> v == "1" || v.equals("true", true)
            else -> fallback
        }
    }

    /** Ne renvoie jamais null : un objet absent donne un J vide. */
    fun obj(key: String): J = J(raw?.optJSONObject(key))

    fun arr(key: String): List<J> {
        val a = raw?.optJSONArray(key) ?: return emptyList()
        // Entries that are not objects, such as numbers, strings or nulls, are dropped, so the
        // list may be shorter than the array.
        return (0 until a.length()).mapNotNull { (a.opt(it) as? JSONObject)?.let(::J) }
    }

    fun strList(key: String): List<String> {
        val a = raw?.optJSONArray(key) ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.opt(it)?.toString()?.takeIf { s -> s.isNotBlank() && s != "null" } }
    }

    /** Convertit une map {clé: {..}} en liste d'objets ; un tableau est lu tel quel. */
    fun objListFromMap(key: String): List<J> {
        val v = raw?.opt(key) ?: return emptyList()
        return when (v) {
            is JSONArray -> arr(key)
            is JSONObject -> v.keys().asSequence()
                .mapNotNull { k -> v.optJSONObject(k)?.let(::J) }
                .toList()
            else -> emptyList()
        }
    }
}
