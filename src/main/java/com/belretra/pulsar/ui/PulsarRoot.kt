/*
 * Chooses one full-screen surface from the view model's state and a few local flags, then draws
 * sheets and dialogs on top of it. A splash comes first, then the entry states the view model
 * reports (wipe, calculator, corrupt error or recovery), then the decoy chat, the locked cosmic
 * screen, and finally the mesh shell once the gate is open. Effects keyed on state fields keep the
 * local flags in step, for example by clearing every overlay when the gate closes. The
 * screen-capture decision is recomputed on each recomposition and pushed to the activity only when
 * it changes. A first-run permission dialog is shown once, and that fact is stored in shared
 * preferences.
 */
package com.belretra.pulsar.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belretra.pulsar.MainActivity
import com.belretra.pulsar.PulsarViewModel
import com.belretra.pulsar.core.ThreatLevel
import com.belretra.pulsar.security.PrivacyShield
import com.belretra.pulsar.ui.theme.LocalPulsarPalette
import com.belretra.pulsar.ui.theme.PulsarTheme

@Composable
fun PulsarRoot(viewModel: PulsarViewModel = viewModel()) {
    // Collecting the flow as Compose state means every new state from the view model recomposes
    // this whole tree.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val prefs = remember {
        context.getSharedPreferences("pulsar_prefs", android.content.Context.MODE_PRIVATE)
    }

    // Only the splash flag survives configuration changes, because it uses rememberSaveable. The
    // other flags use plain remember, so a recreated activity starts with every sheet closed.
    var showSplash by rememberSaveable { mutableStateOf(!viewModel.hasPassedSplash()) }
    var showPin by remember { mutableStateOf(false) }
    var showDecoy by remember { mutableStateOf(false) }
    var showRadioDirectory by remember { mutableStateOf(false) }
    var showDisasterFeed by remember { mutableStateOf(false) }

    // First launch onboarding after splash.
    var showOnboarding by remember {
        // Both buttons of the permission dialog write this key as true, so the dialog appears at
        // most until one of them is pressed.
        mutableStateOf(!prefs.getBoolean("perm_onboarded", false))
    }

    // This latches the decoy flag on when decoyMode turns on, but it never clears it. Only the
    // decoy back action, when decoyMode is off, or a gate close, also with decoyMode off, clears
    // it.
    LaunchedEffect(state.decoyMode) {
        if (state.decoyMode) showDecoy = true
    }

    // When the gate closes, every overlay from the unlocked session is dismissed. The decoy flag
    // is kept while decoyMode is still on.
    LaunchedEffect(state.gateOpen) {
        if (!state.gateOpen) {
            showPin = false
            if (!state.decoyMode) showDecoy = false
            showRadioDirectory = false
            showDisasterFeed = false
        }
    }

    // This runs on first composition and again when the splash is dismissed. If the splash was
    // already passed, enterApp runs immediately. The PIN sheet opens only when the entry state
    // asks for it and the gate is still closed.
    LaunchedEffect(showSplash) {
        if (!showSplash) {
            viewModel.enterApp()
            if (state.v7EntryState == "PIN" && !state.gateOpen) {
                showPin = true
            }
        }
    }

    // An invite that arrives while the app is locked prompts for the PIN. It is consumed only
    // after a REAL unlock in the shared sheet below.
    LaunchedEffect(state.pendingInvite) {
        if (state.pendingInvite.isNotBlank() && !state.gateOpen) {
            showPin = true
        }
    }

    val secretMode = ThreatLevel.fromKey(state.threatLevel) == ThreatLevel.SECRET
    val policySecure = state.activePolicy.restrictScreenCapture
    // The policy term counts only while the gate is open and no PIN sheet is showing. For example,
    // with restrictScreenCapture true, gate open and showPin false, true is passed. Opening the
    // PIN sheet turns that term false, and the other inputs then decide.
    val captureBlocked = PrivacyShield.captureBlocked(
        allowScreenshots = state.allowScreenshots,
        secretMode = secretMode,
        policyRequiresCaptureBlock = policySecure && state.gateOpen && !showPin,
        decoyVisible = showDecoy || state.decoyMode,
    )

    // This effect re-runs only when the boolean flips. The safe cast skips non-MainActivity
    // contexts, and runCatching discards any exception the call throws.
    LaunchedEffect(captureBlocked) {
        runCatching {
            (context as? MainActivity)?.applyScreenCapturePolicy(captureBlocked)
        }
    }

    PulsarTheme(survival = state.survivalMode) {
        val palette = LocalPulsarPalette.current
        Box(Modifier.fillMaxSize().background(palette.background), contentAlignment = Alignment.TopStart) {
            // The first matching branch wins. The splash outranks everything, entry states outrank
            // the decoy, and the decoy outranks the locked screen.
            when {
                showSplash -> PulsarSplashScreen {
                    viewModel.noteSplashPassed()
                    showSplash = false
                }
                state.v7EntryState == "WIPE" -> BurnedEmptyScreen(
                    status = state.lastEvent,
                    onCreateProfile = { viewModel.restartAfterBurn() },
                )
                state.v7EntryState == "CALCULATOR" -> CalculatorDisguiseScreen(
                    secret = state.v7CalculatorSecret,
                    onPress = { key -> viewModel.calculatorPress(key) },
                )
                // The corrupt surfaces carry their own PIN sheet, because the shared sheet further
                // down is excluded for these two states.
                state.v7EntryState == "CORRUPT_ERROR" || state.v7EntryState == "CORRUPT_RECOVERY" -> {
                    val corrupt = viewModel.corruptSurface()
                    FakeCorruptScreen(
                        title = corrupt.title,
                        code = corrupt.code,
                        detail = corrupt.detail,
                        action = corrupt.action,
                        showRecoveryInput = state.v7EntryState == "CORRUPT_RECOVERY",
                        onHoldTitle = { millis -> viewModel.holdCorruptTitle(millis) },
                        onRecoveryPhrase = { showPin = true },
                    )
                    // This sheet never calls openGate or shows the decoy. Only a REAL result
                    // closes it, and setup is refused because onSetup returns false.
                    if (showPin) PinSheet(
                        setupRequired = false,
                        onSubmit = { pin ->
                            val gate = viewModel.verifyPin(pin)
                            if (gate == PulsarViewModel.Gate.REAL) showPin = false
                            gate
                        },
                        onSetup = { false },
                        lockSeconds = { viewModel.pinLockRemainingSeconds() },
                        onDismiss = { showPin = false },
                    )
                }
                // Back clears only the local flag. While decoyMode is true in state, the decoy
                // stays on screen.
                showDecoy || state.decoyMode -> DecoyChatScreen(
                    onBack = { if (!state.decoyMode) showDecoy = false },
                    onUnlockRequest = { showPin = true },
                )
                !state.gateOpen -> CosmicDecoyScreen(
                    state = state,
                    onUnlockRequest = { showPin = true },
                    onOpenRadioDirectory = { showRadioDirectory = true },
                    onOpenDisasterFeed = { showDisasterFeed = true },
                    onDismissBanner = { viewModel.dismissDisasterBanner() },
                    onTogglePlayback = { viewModel.toggleRadioPlayback() },
                    onSelectChannel = { id -> viewModel.selectRadioAndPlay(id) },
                    survivalMode = state.survivalMode,
                )
                else -> MeshShell(
                    state = state,
                    viewModel = viewModel,
                    onCloseVault = { viewModel.closeGate() },
                )
            }

            // These sheets are composed after the when block inside the Box, so they are drawn
            // over whichever screen was chosen.
            if (showRadioDirectory) {
                RadioDirectorySheet(
                    state = state,
                    viewModel = viewModel,
                    onDismiss = { showRadioDirectory = false },
                    onOpenUrl = { url ->
                        runCatching {
                            // runCatching drops failures such as there being no activity able to
                            // handle the URL.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                            )
                        }
                    },
                    onOpenChannel = { id -> viewModel.selectRadioAndPlay(id) },
                )
            }

            if (showDisasterFeed) {
                DisasterAlertListSheet(
                    state = state,
                    viewModel = viewModel,
                    onDismiss = { showDisasterFeed = false },
                )
            }

            if (showPin && state.v7EntryState != "CORRUPT_ERROR" && state.v7EntryState != "CORRUPT_RECOVERY") {
                // If no PIN is configured yet, the sheet opens in setup mode, and onSetup stores
                // the new PIN.
                val first = !viewModel.pinConfigured()
                PinSheet(
                    setupRequired = first,
                    onSubmit = { entered ->
                        val gate = viewModel.verifyPin(entered)
                        when (gate) {
                            // A REAL PIN opens the gate, closes both the sheet and the decoy, then
                            // consumes any pending invite, ignoring errors from that step.
                            PulsarViewModel.Gate.REAL -> {
                                viewModel.openGate()
                                showPin = false
                                showDecoy = false
                                runCatching { viewModel.consumePendingInvite() }
                            }
                            // A DECOY result shows the decoy chat but leaves showPin true.
                            PulsarViewModel.Gate.DECOY -> showDecoy = true
                            else -> {}
                        }
                        gate
                    },
                    onSetup = { new ->
                        viewModel.setPin(new)
                    },
                    lockSeconds = { viewModel.pinLockRemainingSeconds() },
                    onDismiss = { showPin = false },
                )
            }

            // The dialog waits until the splash is gone. Either choice marks onboarding as done,
            // and only Continue asks the activity to request permissions.
            if (showOnboarding && !showSplash) {
                PermissionRationaleDialog(
                    onContinue = {
                        prefs.edit().putBoolean("perm_onboarded", true).apply()
                        showOnboarding = false
                        (context as? MainActivity)?.requestPermissionsNow()
                    },
                    onLater = {
                        prefs.edit().putBoolean("perm_onboarded", true).apply()
                        showOnboarding = false
                    },
                )
            }
        }
    }
}
