/*
 * Draws the top bar of the lounge screens: a brand glyph and app name, an optional active playlist
 * name, an optional expiry chip, then search, VPN, settings and exit buttons. Sizes, fonts, height
 * and padding all come from the WindowProfile, so compact windows get a tighter layout from the
 * same code. expiryChipFromXtream turns a Unix seconds string into a label and active flag whose
 * two parts match the header's expiryLabel and expiryOk parameters. The header itself does no date
 * work and only forwards clicks to the callbacks it receives.
 */
package com.normerel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.normerel.app.R
import com.normerel.app.ui.responsive.WindowProfile
import com.normerel.app.ui.responsive.tvClickable
import com.normerel.app.ui.responsive.tvFocusRingOnly
import com.normerel.app.ui.theme.focusGold
import com.normerel.app.ui.theme.loungeTeal
import com.normerel.app.ui.theme.loungeTextMuted
import com.normerel.app.ui.theme.navySurface

/**
 * Marque + (optionnel) playlist active + icônes (TV) — compact sur petits écrans,
 * confortable sur grands écrans / TV.
 */
@Composable
fun LoungeHeader(
    profile: WindowProfile,
    /** Nom de la playlist actuellement active (null ou vide = non affiché). */
    playlistName: String?,
    /** Libellé d'expiration déjà formaté (null ou vide = non affiché). */
    expiryLabel: String?,
    /** Validité du compte (true = actif, false = expiré/erreur) — pilote la couleur. */
    expiryOk: Boolean,
    onSearch: () -> Unit,
    onVpn: () -> Unit,
    onSettings: () -> Unit,
    onExit: () -> Unit,
    /** Tap sur le nom de playlist → sélecteur de playlist. Null = nom non cliquable. */
    onSwitchPlaylist: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Each button box is 32 dp on compact profiles and 38 dp otherwise, with a 16 or 20 dp glyph,
    // which leaves an 8 or 9 dp margin around the glyph on each side.
    val iconSize = if (profile.isCompact()) 32.dp else 38.dp
    val glyph = if (profile.isCompact()) 16.dp else 20.dp
    // The background comes before statusBarsPadding, so the navy fill extends under the status bar
    // while the row's content starts below it. Swapping the two would leave the status bar area
    // unpainted.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(navySurface.copy(alpha = 0.96f))
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(profile.headerHeight)
                .padding(horizontal = profile.screenPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The brand glyph is decorative, so it has no content description; the app name next
            // to it carries the meaning.
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(if (profile.isCompact()) 18.dp else 22.dp),
                tint = focusGold,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.app_name),
                color = Color.White,
                fontSize = profile.bodyFont,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Names that are null, empty or only whitespace are all treated as absent. weight(1f,
            // fill = false) lets a long name shrink and ellipsize, capping it at its weighted
            // share of the free width without stretching short names.
            if (!playlistName.isNullOrBlank()) {
                Spacer(Modifier.width(10.dp))
                // The modifier order puts the padding inside the clickable area, so the 4 by 2 dp
                // padding enlarges the tap and focus target around the text.
                Text(
                    text = playlistName,
                    color = loungeTextMuted,
                    fontSize = profile.labelFont,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .then(
                            if (onSwitchPlaylist != null) Modifier.tvClickable(
                                shape = RoundedCornerShape(8.dp),
                                focusBorderWidth = 2.dp,
                                focusScale = 1f,
                                onClick = onSwitchPlaylist,
                            )
                            else Modifier
                        )
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                )
            } else {
                // Espace flexible à droite du logo si pas de playlist (pousse les icônes).
                Spacer(Modifier.weight(1f))
            }
            // Chip d'expiration — discret.
            if (!expiryLabel.isNullOrBlank()) {
                // The outer padding spaces the chip from its neighbours, and the clip and
                // background then give a rounded tint behind the inner padding. Inactive accounts
                // use the same red tint as the exit icon.
                Text(
                    text = expiryLabel,
                    modifier = Modifier
                        .padding(horizontal = 8.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.White.copy(alpha = 0.06f))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = if (expiryOk) focusGold else Color(0xFFFF8A80),
                    fontSize = profile.labelFont,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
            // With a playlist name shown, this spacer alone pushes the icons to the end. Without
            // one, it and the spacer in the else branch split the free width equally, so the
            // expiry chip lands about halfway between the title and the icons.
            Spacer(Modifier.weight(1f))
            // All four buttons share the same box size and focus ring shape; the 19 dp corner
            // radius is half the 38 dp box.
            IconButton(
                onClick = onSearch,
                modifier = Modifier
                    .size(iconSize)
                    .tvFocusRingOnly(shape = RoundedCornerShape(19.dp)),
            ) {
                // The content descriptions come from string resources, so screen readers announce
                // each button in the app's language.
                Icon(
                    imageVector = Icons.Filled.Search,
                    contentDescription = stringResource(R.string.search),
                    modifier = Modifier.size(glyph),
                    tint = Color.White,
                )
            }
            IconButton(
                onClick = onVpn,
                modifier = Modifier
                    .size(iconSize)
                    .tvFocusRingOnly(shape = RoundedCornerShape(19.dp)),
            ) {
                // Only the VPN glyph is teal; search and settings stay white.
                Icon(
                    imageVector = Icons.Filled.VpnKey,
                    contentDescription = stringResource(R.string.vpn),
                    modifier = Modifier.size(glyph),
                    tint = loungeTeal,
                )
            }
            IconButton(
                onClick = onSettings,
                modifier = Modifier
                    .size(iconSize)
                    .tvFocusRingOnly(shape = RoundedCornerShape(19.dp)),
            ) {
                Icon(
                    imageVector = Icons.Filled.Settings,
                    contentDescription = stringResource(R.string.settings),
                    modifier = Modifier.size(glyph),
                    tint = Color.White,
                )
            }
            IconButton(
                onClick = onExit,
                modifier = Modifier
                    .size(iconSize)
                    .tvFocusRingOnly(shape = RoundedCornerShape(19.dp)),
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ExitToApp,
                    contentDescription = stringResource(R.string.exit_app),
                    modifier = Modifier.size(glyph),
                    tint = Color(0xFFFF8A80),
                )
            }
        }
    }
}

/**
 * Libellé d'expiration à partir d'un timestamp Unix UTC (s).
 * Renvoie un couple (label, isActive), ou null si la date est absente ou illisible.
 */
fun expiryChipFromXtream(
    expDate: String?,
    forever: String,
    expired: String,
    formatDate: (Long) -> String,
): Pair<String, Boolean>? {
    // A missing or blank date returns null, so the caller can hide the chip.
    if (expDate.isNullOrBlank()) return null
    // A non-numeric string also returns null rather than throwing.
    val ts = expDate.toLongOrNull() ?: return null
    // Zero or negative values are read as no expiry, giving the forever label and an active flag.
    if (ts <= 0L) return forever to true  // Compte illimité
    val nowMs = System.currentTimeMillis()
    // The timestamp is in seconds, so it is scaled to milliseconds to compare with
    // currentTimeMillis; for example, 90 becomes 90000.
    val expMs = ts * 1000L
    // Only a strictly earlier time counts as expired, so an expiry equal to the current
    // millisecond still returns active.
    if (expMs < nowMs) return expired to false
    // formatDate receives milliseconds, not the original seconds.
    return formatDate(expMs) to true
}
