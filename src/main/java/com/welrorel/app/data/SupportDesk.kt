/*
 * Builds a SupportDesk snapshot from one J value by reading each keyed section and mapping every
 * entry of each list section through that type's own from factory. The sections are read
 * independently of each other, so no step depends on an earlier one. Both app notes come from the
 * single app_notes object, and people and promo_draw are nested objects rather than lists.
 */
package com.welrorel.app.data

data class SupportDesk(
    val comments: List<SupportComment>,
    val profiles: List<SupportProfile>,
    val books: List<SupportBookReport>,
    val feedback: List<SupportFeedback>,
    val log: List<SupportLog>,
    val team: List<SupportPerson>,
    val rayons: List<SupportRayon>,
    val androidNote: String,
    val writerNote: String,
    val people: SupportPeople,
    val promo: List<SupportPromo>,
    val promoDraw: SupportPromo?,
    val me: String,
) {
    companion object {
        fun from(j: J): SupportDesk {
            val comments = j.arr("comments").map(SupportComment::from)
            val profiles = j.arr("profiles").map(SupportProfile::from)
            val books = j.arr("books").map(SupportBookReport::from)
            val feedback = j.arr("feedback").map(SupportFeedback::from)
            val log = j.arr("log").map(SupportLog::from)
            val team = j.arr("team").map(SupportPerson::from)
            val rayons = j.arr("rayons").map(SupportRayon::from)
            // app_notes is read twice, once for each note key, so both notes always come from the
            // same object.
            val androidNote = j.obj("app_notes").str("android")
            val writerNote = j.obj("app_notes").str("writer")
            val people = SupportPeople.from(j.obj("people"))
            val promo = j.arr("promo").map(SupportPromo::from)
            val promoDrawJson = j.obj("promo_draw")
            // A promo draw without a slug counts as absent
            val promoDraw = if (promoDrawJson.str("slug").isBlank()) null else SupportPromo.from(promoDrawJson)
            val me = j.str("me")
            // The constructor takes positional arguments, so they must stay in the declared
            // property order; swapping two neighbouring String values such as androidNote and
            // writerNote would still compile but store each note in the wrong field.
            return SupportDesk(comments, profiles, books, feedback, log, team, rayons, androidNote, writerNote, people, promo, promoDraw, me)
        }
    }
}
