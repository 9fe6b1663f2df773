package com.welrorel.app.ui.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.welrorel.app.R
import com.welrorel.app.data.AppState
import com.welrorel.app.data.Book
import com.welrorel.app.data.BookReview
import com.welrorel.app.data.ProfileData
import com.welrorel.app.data.ProfileLibraryItem
import com.welrorel.app.data.absUrl
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.ui.Route
import com.welrorel.app.ui.components.ErrorLine
import com.welrorel.app.ui.components.IconBtn
import com.welrorel.app.ui.components.LoadingBox
import com.welrorel.app.ui.components.PageTitle
import com.welrorel.app.ui.components.PhotoBackdrop
import com.welrorel.app.ui.components.ReportReasons
import com.welrorel.app.ui.components.ReviewCard
import com.welrorel.app.ui.components.SectionTitle
import com.welrorel.app.ui.components.TextNav
import com.welrorel.app.ui.components.BmField
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.components.chromeTop
import com.welrorel.app.ui.home.ShelfRow
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors
import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(state: AppState, pseudo: String) {
    val dataState = remember(pseudo) { mutableStateOf<ProfileData?>(null) }
    var data by dataState
    val errState = remember(pseudo) { mutableStateOf<String?>("") }
    var err by errState
    var tab by remember(pseudo) { mutableStateOf("profil") }
    var libQ by remember(pseudo) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    LaunchedEffect(pseudo) {
        try {
            data = state.api.profile(pseudo)
            tab = "profil"
            libQ = ""
        } catch (e: Exception) {
            err = e.friendlyAny()
        }
    }
    val d = data ?: run {
        if (err.isNullOrBlank()) LoadingBox()
        else Column(Modifier.padding(16.dp)) { ErrorLine(err) }
        return
    }
    val avatar = d.user.avatar.absUrl()
    val banner = d.user.banner.absUrl()
    // Arrière-plan photo.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        PhotoBackdrop(d.bgUrl)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = chromeTop(), bottom = 20.dp),
        ) {
            // Bannière large — se réserve sa place immédiatement, même pendant le chargement
            // de l'image.
            if (banner != null) {
                AsyncImage(
                    model = ImageRequest.Builder(ctx).data(banner).allowRgb565(true).crossfade(false).build(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().aspectRatio(3f),
                    contentScale = ContentScale.Crop,
                )
            }
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                var reporting by remember { mutableStateOf(false) }
                // L'avatar remonte dans la bannière quand il y en a une ; les actions sont
                // alignées sur le bas et remontent d'autant.
                val lift = if (banner != null) (-28).dp else 0.dp
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                    if (avatar != null) {
                        AsyncImage(
                            model = ImageRequest.Builder(ctx).data(avatar).size(160).allowRgb565(true).crossfade(false).build(),
                            contentDescription = d.user.displayName,
                            modifier = Modifier
                                .size(72.dp)
                                .offset(y = lift),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    if (!d.owner) {
                        Row(
                            Modifier
                                .weight(1f)
                                .padding(start = 8.dp)
                                .offset(y = lift),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            IconBtn(
                                R.drawable.ic_follow,
                                if (d.isFollowing) "Ne plus suivre" else "Suivre",
                                active = d.isFollowing,
                            ) {
                                scope.launch { followToggle(state, pseudo, d, dataState, errState) }
                            }
                            IconBtn(
                                R.drawable.ic_block,
                                if (d.isBlocked) "Débloquer" else "Bloquer",
                                active = d.isBlocked,
                            ) {
                                scope.launch { blockToggle(state, pseudo, d, dataState, errState) }
                            }
                            IconBtn(
                                R.drawable.ic_flag,
                                "Signaler",
                                active = reporting,
                            ) { reporting = !reporting }
                        }
                    }
                }
                // Panneau de signalement, ouvert par le bouton drapeau.
                if (!d.owner && reporting) {
                    ReportReasons(state, "profile", d.user.pseudo)
                }
                // Nom, puis pseudo sur une ligne avec les liens à droite.
                // Coupé si le pseudo est trop long : les icônes restent.
                PageTitle(d.user.displayName)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "${d.user.pseudo}",
                        style = BmType.lead,
                        color = colors.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Liens (Instagram / X / autre).
                    ProfileLinks(d)
                }
                val bio = d.user.bio
                if (!bio.isNullOrBlank()) {
                    Text(bio, style = BmType.body, color = colors.text)
                }
                Text("${d.followers} abonnés · ${d.following} abonnements", style = BmType.ui, color = colors.muted)
                ErrorLine(err)
            }

            // Onglets : profil · bibliothèque · avis.
            val libraryAvailable = d.library.isNotEmpty() || d.owner
            Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                TextNav(
                    buildList {
                        add("profil" to "Profil")
                        if (libraryAvailable) add("bibliotheque" to "Bibliothèque")
                        add("avis" to "Avis")
                    },
                    tab,
                ) { tab = it }
            }

            // Bibliothèque importée — on n'ouvre une fiche que pour un livre local (welrorelSlug).
            if (tab == "bibliotheque" && libraryAvailable) {
                ProfileLibraryPane(
                    list = d.library,
                    owner = d.owner,
                    letterboxdUrl = profileLetterboxdUrl(d),
                    query = libQ,
                    onQuery = { libQ = it },
                    onBrowse = onBrowse@{ state.go(Route.Bibliotheque) },
                    onConfigure = { state.go(Route.Account) },
                    onOpenLink = { raw ->
                        runCatching {
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(raw)))
                        }
                    },
                    onItemClick = { item ->
                        item.welrorelSlug
                            ?.takeIf { it.isNotBlank() }
                            ?.let { slug -> state.go(Route.Book(slug)) }
                    },
                )
            } else if (tab == "avis") {
                ProfileAvisPane(state, pseudo, d.owner)
            } else {
            // Communiqués, en haut.
            if (d.communiques.isNotEmpty()) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    SectionTitle("Communiqués")
                    d.communiques.forEach { c ->
                        Column(
                            Modifier.fillMaxWidth()
                                .border(1.dp, colors.lineStrong, RectangleShape)
                                .background(colors.raised)
                                .padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Text(c.createdAt.take(10), style = BmType.small, color = colors.accent)
                            Text(c.body, style = BmType.body, color = colors.text)
                            // Pastille « j'aime », accentuée quand on l'a aimée.
                            Text("${c.likes}",
                                modifier = Modifier.border(1.dp, if (c.myLike) colors.lineStrong else colors.line, RectangleShape)
                                    .clickable {
                                        scope.launch {
                                            runCatching {
                                                state.api.likeCommunique(c.id, c.myLike)
                                                data = d.copy(communiques = d.communiques.map {
                                                    if (it.id == c.id) it.copy(myLike = !c.myLike, likes = c.likes + if (c.myLike) -1 else 1)
                                                    else it
                                                })
                                            }.onFailure { err = it.friendlyAny() }
                                        }
                                    }
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                                style = BmType.ui, color = if (c.myLike) colors.accent else colors.text)
                        }
                    }
                }
            }
            // Étagères : Ses écrits · Bientôt · Récemment lus · À lire · Coups de cœur.
            // « Bientôt » n'est pas cliquable, les autres étagères le sont.
            shelf("Ses écrits", d.written, state)
            d.soon?.let { shelf("Bientôt", listOf(it), state, open = false) }
            shelf("Récemment lus", d.recent, state, open = true)
            shelf("À lire", d.later, state, open = true)
            shelf("Coups de cœur", d.favorites, state, open = true)
            }
            // Crédit de la photo d'arrière-plan.
            val bg = d.bgCredit
            if (bg != null) {
                Text(
                    bg.replace(Regex(""), ""),
                    style = BmType.small,
                    color = colors.muted,
                    modifier = Modifier.padding(16.dp),
                )
            }
        }
    }
}

// Un bouton (icône seule) par lien externe : Instagram, X, autre.
@Composable
private fun ProfileLinks(d: ProfileData) {
    val ctx = LocalContext.current
    d.user.instagram?.let { ig ->
        IconBtn(R.drawable.ic_instagram, "Instagram") {
            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/${ig.trim().trimStart(*charArrayOf())}"))) }
        }
    }
    d.user.x?.let { x ->
        IconBtn(R.drawable.ic_x, "") {
            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${x.trim().trimStart(*charArrayOf())}"))) }
        }
    }
    d.user.otherUrl?.takeIf { it.isNotBlank() }?.let { url ->
        // « autre lien » ignore un lien Letterboxd (il a son propre champ).
        if (!url.contains("letterboxd.com", ignoreCase = true)) {
            val label = d.user.otherLabel ?: "Lien"
            IconBtn(R.drawable.ic_planet, label) {
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }
        }
    }
}

private fun profileLetterboxdUrl(profile: ProfileData): String? {
    val primary = profile.user.letterboxd?.trim().orEmpty()
    if (primary.isNotBlank()) {
        if (primary.contains("letterboxd.com", ignoreCase = true)) return primary
        val handle = primary.trimStart(*charArrayOf()).trim().trimEnd(*charArrayOf())
        if (handle.isNotBlank()) return "https://letterboxd.com/$handle/"
    }
    val fallback = profile.user.otherUrl?.trim().orEmpty()
    return fallback.takeIf { it.contains("letterboxd.com", ignoreCase = true) }
}

@Composable
private fun shelf(title: String, books: List<Book>, st: AppState, open: Boolean = true) {
    if (books.isEmpty()) return
    ShelfRow(title, books, false) { if (open) st.go(Route.Book(it.slug)) }
}

@Composable
private fun ProfileLibraryPane(
    list: List<ProfileLibraryItem>,
    owner: Boolean,
    letterboxdUrl: String?,
    query: String,
    onQuery: (String) -> Unit,
    onBrowse: () -> Unit,
    onConfigure: () -> Unit,
    onOpenLink: (String) -> Unit,
    onItemClick: (ProfileLibraryItem) -> Unit,
) {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("welrorel", android.content.Context.MODE_PRIVATE) }
    var size by remember { mutableStateOf(prefs.getString("lib_tile_size", "default") ?: "default") }
    val small = size == "small"

    val needle = query.trim().lowercase()
    val matches = remember(list, needle) {
        if (needle.isEmpty()) list
        else list.filter {
            it.title.lowercase().contains(needle) ||
                it.authors.lowercase().contains(needle)
        }
    }
    val favorites = remember(matches) { matches.filter { it.isFavorite } }
    val columns = if (small) 4 else 3

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        BmField(
            value = query,
            onValueChange = onQuery,
            placeholder = "Chercher un titre ou un auteur…",
        )

        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Taille", style = BmType.small, color = colors.muted)
            Text(
                "Par défaut",
                style = BmType.ui,
                color = if (!small) colors.accent else colors.muted,
                modifier = Modifier.clickable {
                    size = "default"
                    prefs.edit().putString("lib_tile_size", "default").apply()
                },
            )
            Text(
                "Petite",
                style = BmType.ui,
                color = if (small) colors.accent else colors.muted,
                modifier = Modifier.clickable {
                    size = "small"
                    prefs.edit().putString("lib_tile_size", "small").apply()
                },
            )
            Spacer(Modifier.weight(1f))
            if (!letterboxdUrl.isNullOrBlank()) {
                Text(
                    "Letterboxd",
                    style = BmType.ui,
                    color = colors.accent,
                    modifier = Modifier.clickable { onOpenLink(letterboxdUrl) },
                )
            } else if (owner) {
                Text(
                    "Configurer Letterboxd",
                    style = BmType.ui,
                    color = colors.accent,
                    modifier = Modifier.clickable { onConfigure() },
                )
            }
        }

        if (list.isEmpty()) {
            Text(
                if (owner) "Aucun livre pour l’instant." else "Aucun livre dans cette bibliothèque.",
                style = BmType.lead,
                color = colors.muted,
            )
            if (owner) {
                Text(
                    "En enregistrer un",
                    style = BmType.ui,
                    color = colors.accent,
                    modifier = Modifier.clickable { onBrowse() },
                )
            }
            return
        }

        if (favorites.isNotEmpty()) {
            SectionTitle("Favoris")
            LibraryGrid(favorites, columns, small, onItemClick)
            if (matches.isNotEmpty()) {
                SectionTitle("Tous")
            }
        }
        Text(
            "${matches.size} livre${if (matches.size > 1) "" else ""}",
            style = BmType.small,
            color = colors.muted,
        )
        if (matches.isEmpty()) {
            Text("Aucun résultat.", style = BmType.lead, color = colors.muted)
        } else {
            LibraryGrid(matches, columns, small, onItemClick)
        }
    }
}

@Composable
private fun LibraryGrid(
    items: List<ProfileLibraryItem>,
    columns: Int,
    small: Boolean,
    onItemClick: (ProfileLibraryItem) -> Unit,
) {
    val gap = if (small) 8.dp else 12.dp
    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        items.chunked(columns).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { item ->
                    LibraryTile(
                        item = item,
                        small = small,
                        onClick = { onItemClick(item) },
                        modifier = Modifier.weight(1f),
                    )
                }
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun LibraryTile(
    item: ProfileLibraryItem,
    small: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    val clickable = !item.welrorelSlug.isNullOrBlank()
    Column(
        modifier = modifier.clickable(enabled = clickable, onClick = onClick),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .background(colors.sunken)
                .border(1.dp, colors.line, RectangleShape),
            contentAlignment = Alignment.TopStart,
        ) {
            item.coverUrl?.let { cover ->
                AsyncImage(
                    model = ImageRequest.Builder(ctx).data(cover).crossfade(false).build(),
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        item.rating?.let { stars ->
            Text(
                "${stars.toString().replace('.', ',')}",
                style = BmType.small,
                color = colors.accent,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        Text(
            item.title,
            style = if (small) BmType.small else BmType.ui,
            color = colors.text,
            maxLines = if (small) 3 else 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp),
        )
        if (item.authors.isNotBlank()) {
            Text(
                item.authors,
                style = BmType.small,
                color = colors.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun ProfileAvisPane(st: AppState, pseudo: String, owner: Boolean) {
    var reviews by remember(pseudo) { mutableStateOf<List<BookReview>?>(null) }
    var err by remember { mutableStateOf("") }
    LaunchedEffect(pseudo) {
        try {
            reviews = st.api.reviewsForUser(pseudo)
        } catch (e: Exception) {
            err = e.friendlyAny()
            reviews = emptyList()
        }
    }
    val list = reviews
    if (list == null && err.isBlank()) {
        LoadingBox()
        return
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ErrorLine(err)
        if (list.isNullOrEmpty()) {
            Lead(if (owner) "Vous n’avez pas encore publié d’avis." else "Aucun avis pour le moment.")
        } else {
            list.forEach { review ->
                ReviewCard(
                    state = st,
                    review = review,
                    // Le propriétaire peut modifier ses avis ici.
                    canEdit = owner,
                    showBook = true,
                    onUpdate = { updated ->
                        reviews = if (updated == null) list.filter { it.id != review.id }
                        else list.map { if (it.id == review.id) updated else it }
                    },
                )
            }
        }
    }
}
