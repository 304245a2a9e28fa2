/*
 * Hosts the whole app UI in Compose: a splash crossfades into a login or home screen chosen by the
 * loggedIn flow, and a block screen replaces everything when SecurityGate reports a compromised
 * environment. Starting translation runs a chain of permission steps: overlay permission through
 * settings intents with fallbacks, then notification permission on Android 13+, then
 * screen-capture consent, whose result is handed to FloatService as a foreground service. Settings
 * are read as flows from TierManager and written back by coroutines on lifecycleScope. Toasts go
 * through one shared state drawn above every screen.
 */
package com.melmevan.translator

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.melmevan.translator.ads.AppOpenAdManager
import com.melmevan.translator.core.OverlayState
import com.melmevan.translator.core.billing.BillingClient
import com.melmevan.translator.core.i18n.LocalStrings
import com.melmevan.translator.core.i18n.Strings
import com.melmevan.translator.core.i18n.UiLang
import com.melmevan.translator.core.security.SecurityGate
import com.melmevan.translator.core.tier.Tier
import com.melmevan.translator.core.tier.TierManager
import com.melmevan.translator.core.translate.DeviceCaps
import com.melmevan.translator.core.translate.GemmaModel
import com.melmevan.translator.core.translate.Style
import com.melmevan.translator.overlay.FloatService
import com.melmevan.translator.ui.AppToastMsg
import com.melmevan.translator.ui.HomeScreen
import com.melmevan.translator.ui.LanguageSheet
import com.melmevan.translator.ui.LoginScreen
import com.melmevan.translator.ui.OverlayHowTo
import com.melmevan.translator.ui.PurchaseScreen
import com.melmevan.translator.ui.SecurityBlockScreen
import com.melmevan.translator.ui.SplashScreen
import com.melmevan.translator.ui.ToastKind
import com.melmevan.translator.ui.TypedToastHost
import com.melmevan.translator.ui.theme.TookjorTheme
import com.melmevan.translator.ui.theme.Tokens as T
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
	/**
	 * Holds at most one toast; a new message replaces one not yet dismissed, and TypedToastHost
	 * sets it back to null on dismiss.
	 */
	private val appToast = mutableStateOf<AppToastMsg?>(null)
	/**
	 * Usable from launcher callbacks and coroutines outside Compose, since it only writes state
	 * the host observes.
	 */
	fun toast(text: String, kind: ToastKind) { appToast.value = AppToastMsg(text, kind) }

	/** 온디바이스 Nano가 없고, Gemma 모델을 받을 수 있는 기기인데 아직 설치되지 않은 상태인지. */
	private fun needsGemmaInstall(): Boolean {
		// Nano wins outright: when it is available, the Gemma checks are never reached.
		if (DeviceCaps.nanoAvailable()) return false
		return GemmaModel.configured && DeviceCaps.gemmaEligible(this) && !GemmaModel.isPresent(this)
	}

	/**
	 * Assigned in onCreate before the activity starts, as result registration requires;
	 * startProjectionRequest launches it.
	 */
	private lateinit var projectionLauncher: ActivityResultLauncher<Intent>
	/**
	 * Set once in onCreate before setContent and only read by the composition.
	 */
	private var securityBlocked = false

	/**
	 * Assigned at the top of onCreate; every composable and callback below reads it only after
	 * that.
	 */
	lateinit var tiers: TierManager
	/**
	 * Created on first use, either by the post-splash ad or by onStop cancelling a pending show.
	 */
	private val appOpenAd by lazy { AppOpenAdManager(this) }
	// 토스트 등 컴포즈 밖에서 쓰는 UI 문자열 — UI 언어가 바뀌면 onCreate의 collect에서 갱신
	@Volatile var uiStrings: Strings = Strings.EN

	/**
	 * The grant result is ignored, so screen capture is requested whether notifications were
	 * allowed or denied.
	 */
	private val requestNotif = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
		startProjectionRequest()
	}

	@OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
	override fun onCreate(savedInstanceState: Bundle?) {
		// Called before super.onCreate, as the splash screen library expects.
		installSplashScreen()
		enableEdgeToEdge()
		super.onCreate(savedInstanceState)

		// Given the application context rather than the activity.
		tiers = TierManager(applicationContext)
		lifecycleScope.launch {
			tiers.uiLang.collect(UiLangCollector(this@MainActivity))
		}

		// 보안 게이트 — 변조된 환경이면 차단 화면만 띄운다
		securityBlocked = SecurityGate.isCompromised(this)

		// Only an OK result with data starts the service; the result code and data intent travel
		// as the "code" and "data" extras.
		projectionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
			if (res.resultCode == Activity.RESULT_OK && res.data != null) {
				val svc = Intent(this, FloatService::class.java).apply {
					putExtra("code", res.resultCode); putExtra("data", res.data)
				}
				startForegroundService(svc)
				toast(uiStrings.toastTapFloating, ToastKind.INFO)
			} else toast(uiStrings.toastNeedCapture, ToastKind.WARN)
		}

		setContent {
			TookjorTheme {
				if (securityBlocked) {
					// Collects uiLang only to localize the block screen; its action closes every
					// activity in the task, and the early return skips the normal UI.
					SecurityBlockScreen(Strings.of(tiers.uiLang.collectAsState(UiLang.EN).value)) { finishAffinity() }
					return@TookjorTheme
				}
				Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
					// Plain remember, so a recreated activity shows the splash again.
					var showSplash by remember { mutableStateOf(true) }
					// 부팅 시퀀스: 스플래시 → 로그인 여부에 따른 본체 화면
					Crossfade(targetState = showSplash, animationSpec = tween(450), label = "root") { splash ->
					if (splash) { SplashScreen { showSplash = false; showAppOpenAd() } } else {
					// Starts at null, meaning not yet known, which the when below renders as
					// nothing.
					val loggedIn by tiers.loggedIn.collectAsState(initial = null)
					val tier by tiers.tier.collectAsState(initial = Tier.FREE)
					val style by tiers.style.collectAsState(initial = Style.BASIC)
					val uiLang by tiers.uiLang.collectAsState(initial = UiLang.EN)
					val lang by tiers.targetLang.collectAsState(initial = "en")
					val email by tiers.email.collectAsState(initial = "")
					val overlayRunning by OverlayState.running.collectAsState()
					// Kept as a State object rather than delegated, so it can key the effect and
					// also be handed to loadLifetimePrice.
					val accessToken = tiers.accessToken.collectAsState(initial = null)
					val continuousMode by tiers.continuousMode.collectAsState(initial = false)
					val overlayHideSeconds by tiers.overlayHideSeconds.collectAsState(initial = 0)
					val gemmaEnabled by tiers.gemmaEnabled.collectAsState(initial = false)
					// Stays null until loadLifetimePrice fills it, and HomeScreen receives null
					// meanwhile.
					val price = remember { mutableStateOf<BillingClient.Price?>(null) }

					// 세션 토큰이 바뀔 때마다 세션 정보와 가격을 다시 받아온다
					LaunchedEffect(accessToken.value) { loadLifetimePrice(this@MainActivity, accessToken, price) }

					// A MutableState object so signInWithGoogle can receive the flag itself.
					val loginBusy = remember { mutableStateOf(false) }
					var showCheckout by remember { mutableStateOf(false) }
					var showLang by remember { mutableStateOf(false) }
					var showOverlayDialog by remember { mutableStateOf(false) }
					// 홈 레이아웃은 윈도우 폭 클래스에 따라 달라진다
					val widthSizeClass = calculateWindowSizeClass(this@MainActivity).widthSizeClass
					CompositionLocalProvider(LocalStrings provides Strings.of(uiLang)) {
						// The same Strings that LocalStrings provides, passed explicitly to
						// screens that take an s parameter.
						val s = Strings.of(uiLang)
						// 로그인 판정 대기 중(null)엔 아무것도 띄우지 않음
						when (loggedIn) {
							null -> {}
							false -> LoginScreen(s, isLoading = loginBusy.value) {
								loginBusy.value = true
								lifecycleScope.launch {
									// finally clears the busy flag even when sign-in throws, so the
									// button does not stay disabled.
									try { signInWithGoogle(this@MainActivity, loginBusy) } finally { loginBusy.value = false }
								}
							}
							else -> {
								// onStart skips the dialog when overlay permission is already
								// granted; onStyle still saves a non-GENERAL style after warning
								// that AI is missing; onGemma downloads only when enabling while
								// an install is still needed.
								HomeScreen(
									tier = tier, style = style, targetLang = lang, running = overlayRunning,
									email = email, widthSizeClass = widthSizeClass,
									onStart = { if (hasOverlay()) proceedAfterOverlay() else showOverlayDialog = true },
									onStop = { stopOverlay() },
									onLogout = { lifecycleScope.launch { clearSession(this@MainActivity) } },
									onStyle = {
										if (it != Style.GENERAL && needsGemmaInstall()) toast(uiStrings.styleNeedsAI, ToastKind.WARN)
										lifecycleScope.launch { tiers.setStyle(it) }
									},
									onOpenLanguage = { showLang = true },
									onOpenPurchase = { showCheckout = true },
									price = price.value,
									continuousMode = continuousMode,
									overlayHideSeconds = overlayHideSeconds,
									onContinuous = { v -> lifecycleScope.launch { tiers.setContinuousMode(v) } },
									onHideSeconds = { v -> lifecycleScope.launch { tiers.setOverlayHideSeconds(v) } },
									gemmaEnabled = gemmaEnabled,
									onGemma = { v -> lifecycleScope.launch { enableGemma(this@MainActivity, v); if (v && needsGemmaInstall()) downloadGemma() } },
								)
								// Drawn after HomeScreen so each sheet or dialog sits on top of
								// it.
								if (showCheckout) PurchaseScreen(tiers = tiers, s = s, onClose = { showCheckout = false }) {
									lifecycleScope.launch { markInappPurchase(this@MainActivity) }
								}
								// Picking a language saves it in a coroutine, and closing the
								// sheet only hides it.
								if (showLang) LanguageSheet(s, lang, onTarget = { l -> lifecycleScope.launch { applyTargetLang(this@MainActivity, l) } }) { showLang = false }
								// 오버레이 권한 안내 다이얼로그
								if (showOverlayDialog) AlertDialog(
									onDismissRequest = { showOverlayDialog = false },
									confirmButton = {
										TextButton(onClick = { showOverlayDialog = false; launchOverlaySettings() }) {
											Text(s.openSettings, color = T.cyan)
										}
									},
									dismissButton = {
										TextButton(onClick = { showOverlayDialog = false }) { Text(s.no, color = T.textMuted) }
									},
									title = { Text(s.overlayHelpTitle, color = T.white) },
									text = {
										Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
											Text(s.overlayHelpBody, color = T.textSoft)
											// The app name shown in the instructions comes from
											// string resources, so it follows the installed label.
											OverlayHowTo(getString(R.string.app_name))
										}
									},
									containerColor = T.surface,
								)
							}
						}
					}
					}
					}
					// 어떤 화면이든(스플래시·로그인·홈 모두) 위에 얹히는 공용 토스트
					TypedToastHost(appToast.value) { appToast.value = null }
				}
			}
		}
	}

	// ── 오버레이 권한 ────────────────────────────────────────────

	private fun hasOverlay() = Settings.canDrawOverlays(this)

	/** 오버레이 권한 설정 진입.
	 *  ① 제조사 전용 intent(Xiaomi) → ② 공식 intent(명시적 패키지 URI) → ③ 최후 폴백(generic) 순으로 시도한다.
	 *  launch 자체를 resolveActivity()로 한번 더 감싸 런타임 크래시가 나지 않게 한다(예외 발생 시 다음 단계로). */
	fun launchOverlaySettings() {
		// Each attempt returns on success; the generic intent is the last resort and its result is
		// ignored.
		if (miuiOverlayIntent()?.let(::tryLaunch) == true) return
		// The package URI asks for this app's own permission page instead of the list of all apps.
		if (tryLaunch(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))) return
		tryLaunch(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
	}

	/** 해당 intent를 처리할 핸들러가 있으면 실행한다. 없거나 launch에서 예외가 나면 false. */
	private fun tryLaunch(intent: Intent): Boolean {
		// A null resolve means no installed activity can handle the intent.
		if (intent.resolveActivity(packageManager) == null) return false
		// runCatching turns a throwing launch into false, so the caller moves on to the next
		// intent.
		return runCatching { overlayLauncher.launch(intent) }.isSuccess
	}

	/** Xiaomi/Redmi/Poco 기기의 앱 권한 편집 화면 intent. 해당 기기가 아니면 null.
	 *  핸들러가 없으면 호출부의 resolveActivity() 검사에서 걸러져 다음 폴백으로 넘어간다. */
	private fun miuiOverlayIntent(): Intent? {
		val mfr = Build.MANUFACTURER.lowercase()
		// Substring match on the lowercased maker, so "Xiaomi" or "POCO" both pass.
		if ("xiaomi" !in mfr && "redmi" !in mfr && "poco" !in mfr) return null
		return Intent("miui.intent.action.APP_PERM_EDITOR").apply {
			setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
			putExtra("extra_pkgname", packageName)
		}
	}

	/**
	 * Registered in a property initializer, before onCreate. The result code is ignored and the
	 * permission is re-checked, since returning from settings reports nothing useful.
	 */
	private val overlayLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
		if (hasOverlay()) proceedAfterOverlay()
		else toast(uiStrings.overlayHelpBody, ToastKind.WARN)
	}

	private fun proceedAfterOverlay() {
		// Notification permission is requested at runtime only on API 33+; otherwise capture is
		// requested at once. After a request, requestNotif's callback continues the chain.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
			ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
		) { requestNotif.launch(Manifest.permission.POST_NOTIFICATIONS); return }
		startProjectionRequest()
	}

	private fun startProjectionRequest() {
		val mpm = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
		// The system consent screen's result arrives in projectionLauncher's callback.
		projectionLauncher.launch(mpm.createScreenCaptureIntent())
	}

	/** One app-open ad after the splash, for a FREE user only. */
	private fun showAppOpenAd() {
		// first() reads the tier once, so only a user who is FREE at that moment gets the ad.
		lifecycleScope.launch { if (tiers.tier.first() == Tier.FREE) appOpenAd.showWhenReady(this@MainActivity) }
	}

	override fun onStop() {
		super.onStop()
		// A show still waiting for its ad is dropped once the activity leaves the screen.
		appOpenAd.cancelPendingShow()
	}

	/** Downloads the Gemma model in the background and toasts the outcome. */
	private suspend fun downloadGemma() {
		toast(uiStrings.gemmaDownloading, ToastKind.INFO)
		// Suspends until the download ends; the outcome toast then replaces the downloading toast.
		val ok = GemmaModel.download(this)
		if (ok) toast(uiStrings.gemmaReady, ToastKind.OK) else toast(uiStrings.gemmaFailed, ToastKind.ERROR)
	}

	private fun stopOverlay() {
		// Stops through an action sent to the running service rather than stopService, and the
		// toast follows without waiting for the result.
		startService(Intent(this, FloatService::class.java).apply { action = FloatService.ACTION_STOP })
		toast(uiStrings.toastStopped, ToastKind.INFO)
	}
}
