/*
 * Bundles a user's profile in one immutable value: follow counts and flags, several book lists,
 * library items, communiques and an optional background URL and credit.
 */
package com.welrorel.app.data

data class ProfileData(
    val user: User,
    val owner: Boolean,
    val followers: Int,
    val following: Int,
    val isFollowing: Boolean,
    val written: List<Book>,
    val recent: List<Book>,
    val favorites: List<Book>,
    val later: List<Book>,
    val soon: Book?,
    val library: List<ProfileLibraryItem> = emptyList(),
    val communiques: List<Communique>,
    val bgUrl: String?,
    val bgCredit: String?,
    val isBlocked: Boolean = false,
)
