/*
 * Shows a full-height bottom sheet that lists the languages from LanguagePacks.targets. Each row
 * shows whether that language is selected and the state of its downloadable pack. On entry, every
 * pack is marked UNKNOWN and its real state is loaded in its own coroutine; the shared `packs` map
 * then drives each row's recomposition. Tapping a row selects the language only when its pack is
 * READY. Otherwise an install prompt opens, and confirming it both selects the code and starts the
 * download through startInstall, which moves the pack from INSTALLING to READY, or to ABSENT on
 * failure.
 */
package com.melmevan.translator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melmevan.translator.core.i18n.Strings
import com.melmevan.translator.core.translate.Lang
import com.melmevan.translator.core.translate.LanguagePacks
import com.melmevan.translator.ui.theme.Tokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LanguageSheet(s: Strings, targetCode: String, onTarget: (String) -> Unit, onDismiss: () -> Unit) {
    // skipPartiallyExpanded = true opens the sheet straight to full height, with no half-height
    // stop in between.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This scope is tied to LanguageSheet's place in the composition, so pack loads and downloads
    // launched from it are cancelled once the sheet leaves the composition.
    val scope = rememberCoroutineScope()

    // Status of each downloadable pack, keyed by language code.
    val packs = remember { mutableStateMapOf<String, Pack>() }
    // A pending "would you like to install?" ask (tapped a language that isn't installed yet).
    val ask = remember { mutableStateOf<Lang?>(null) }
    // The Unit key runs this block once each time the sheet enters composition, so reopening the
    // sheet resets every pack to UNKNOWN before reloading its state.
    LaunchedEffect(Unit) {
        LanguagePacks.targets.forEach { lang ->
            packs[lang.code] = Pack.UNKNOWN
            // Each language gets its own coroutine, so the loads run side by side and one slow
            // pack does not hold back the other rows.
            scope.launch {
                loadPackState(packs, lang)
            }
        }
    }

    // "Would you like to install?" modal.
    ask.value?.let { lang ->
        AlertDialog(
            onDismissRequest = { ask.value = null },
            title = { Text(s.installAskTitle, color = Tokens.white) },
            text = { Text("${lang.native} (${lang.english}) ${s.installAskBody}", color = Tokens.textSoft) },
            confirmButton = {
                TextButton(onClick = {
                    onTarget(lang.code)                 // select the language the user asked for
                    startInstall(packs, scope, lang.code)
                    ask.value = null
                }) { Text(s.confirm, color = Tokens.cyan) }
            },
            dismissButton = {
                TextButton(onClick = { ask.value = null }) { Text(s.no, color = Tokens.textMuted) }
            },
            containerColor = Tokens.surface
        )
    }

    // Swiping the sheet down or tapping the scrim reaches onDismiss, the same callback the
    // header's back button uses.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Tokens.surface
    ) {
        // The top padding equals the status bar height, so the header stays below the status bar
        // when the fully expanded sheet reaches the top of the screen.
        val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        // Padding is applied twice: 20dp on both sides, then the status-bar inset on top and 28dp
        // below the list.
        Column(Modifier.padding(horizontal = 20.dp).padding(top = statusTop, bottom = 28.dp)) {
            // Header — back button and title.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = s.back, tint = Tokens.white)
                }
                Spacer(Modifier.width(4.dp))
                Text(s.langTitle, style = MaterialTheme.typography.headlineSmall, color = Tokens.white, fontWeight = FontWeight.ExtraBold)
            }
            Spacer(Modifier.height(12.dp))

            // ---------- Languages ----------
            Section(s.translateToSection)
            Spacer(Modifier.height(6.dp))
            LazyColumn {
                // A code with no entry yet in `packs` falls back to UNKNOWN, so a row can render
                // before the launch effect has filled the map.
                items(LanguagePacks.targets) { lang ->
                    LangRow(s, lang, selected = lang.code == targetCode, pack = packs[lang.code] ?: Pack.UNKNOWN,
                        onClick = { requestSelect(packs, onTarget, ask, lang) },
                        onInstall = { startInstall(packs, scope, lang.code) })
                }
            }
        }
    }
}

// Kick off a model download for one pack, tracking its state.
private fun startInstall(
    packs: SnapshotStateMap<String, Pack>,
    scope: CoroutineScope,
    code: String
) {
    // A pack already downloading is not downloaded a second time.
    if (packs[code] == Pack.INSTALLING) return
    // The state is written before the coroutine starts, so a second tap arriving before the
    // download returns stops at the guard above, and the row switches to "installing" at once.
    packs[code] = Pack.INSTALLING
    scope.launch {
        val ok = LanguagePacks.install(code)
        // A failed install maps to ABSENT rather than UNKNOWN, so the row shows its Install button
        // again and the user can retry.
        packs[code] = if (ok) Pack.READY else Pack.ABSENT
    }
}

// Tapping a language: installed → select directly; not installed → ask to install.
private fun requestSelect(
    packs: SnapshotStateMap<String, Pack>,
    onTarget: (String) -> Unit,
    ask: MutableState<Lang?>,
    lang: Lang
) {
    // Any state other than READY opens the prompt, including UNKNOWN while the state is still
    // loading and INSTALLING; for example, tapping a row whose pack is downloading asks to install
    // it again, and confirming then only reselects it, because startInstall returns early.
    if (packs[lang.code] == Pack.READY) onTarget(lang.code) else ask.value = lang
}

@Composable
private fun CheckBox(checked: Boolean) {
    // Clipping before the background and border makes the fill follow the 7dp rounded corners of
    // the 22dp square.
    Box(
        Modifier
            .size(22.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(if (checked) Tokens.primary else Tokens.inputBg)
            .border(1.dp, if (checked) Tokens.primary else Tokens.border, RoundedCornerShape(7.dp)),
        contentAlignment = Alignment.Center
    ) {
        // An unchecked box draws no glyph, only the input-coloured fill and the border colour.
        if (checked) Text("✓", color = Tokens.white, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun Section(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.labelMedium,
        color = Tokens.textMuted,
        fontWeight = FontWeight.SemiBold
    )
}

// Language row: check box · flag · native name · English subtitle · install status.
@Composable
private fun LangRow(
    strings: Strings,
    lang: Lang,
    selected: Boolean,
    pack: Pack,
    onClick: () -> Unit,
    onInstall: () -> Unit
) {
    // Because clickable comes after the vertical padding, the 5dp bands above and below the row do
    // not respond to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CheckBox(checked = selected)        // an unchecked box when not yet selected
        Spacer(Modifier.width(12.dp))
        CountryFlag(lang.code)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the name column all leftover width, which pushes the status label or
        // Install button to the row's end.
        Column(Modifier.weight(1f)) {
            Text(lang.native, style = MaterialTheme.typography.titleMedium, color = Tokens.textPrimary, fontWeight = FontWeight.SemiBold)
            Text(lang.english, style = MaterialTheme.typography.labelMedium, color = Tokens.textFaint)
        }
        // Any pack that is neither READY nor INSTALLING, such as UNKNOWN or ABSENT, gets a
        // tappable Install chip. Its own clickable starts the download without selecting the
        // language, unlike a tap on the rest of the row.
        when (pack) {
            Pack.READY -> Text(strings.installed, style = MaterialTheme.typography.labelMedium, color = Tokens.success)
            Pack.INSTALLING -> Text(strings.installing, style = MaterialTheme.typography.labelMedium, color = Tokens.cyan)
            else -> Box(
                Modifier.clip(CircleShape).border(1.dp, Tokens.border, CircleShape)
                    .clickable { onInstall() }.padding(horizontal = 12.dp, vertical = 6.dp),
                contentAlignment = Alignment.TopStart
            ) { Text(strings.install, style = MaterialTheme.typography.labelMedium, color = Tokens.cyan, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * The pill toggle's selected state tints the background with the primary colour at 16% alpha and
 * draws a primary border; otherwise it uses the input background and the plain border colour.
 */
@Composable
private fun Pill(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first, so size or weight given from outside applies before the
    // clip, and the click ripple stays inside the 12dp rounded shape.
    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) Tokens.primary.copy(alpha = 0.16f) else Tokens.inputBg)
            .border(1.dp, if (selected) Tokens.primary else Tokens.border, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // Label colour follows the same selected flag as the background, switching from soft grey
        // to white when selected.
        Text(
            text,
            style = MaterialTheme.typography.labelLarge,
            color = if (selected) Tokens.white else Tokens.textSoft,
            fontWeight = FontWeight.Bold
        )
    }
}
