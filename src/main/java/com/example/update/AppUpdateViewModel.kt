/*
 * Runs the in-app update flow as one state machine held in uiState. A check asks the repository
 * for the latest release, compares its code with the installed one and sets the status to
 * UpdateAvailable, UpToDate or Error. A download streams the APK into a cache folder, writes
 * progress into the same state, and ends in ReadyToInstall or Error. Installing is left to the UI:
 * one-shot events ask it to open the package installer or the unknown-apps settings, and it
 * reports back through onReturnedFromUnknownAppsSettings or reportInstallLaunchFailed. Most public
 * methods read the current status first and return without effect when it does not fit.
 */
package com.example.update

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppUpdateViewModel @JvmOverloads constructor(
    application: Application,
    private val repository: AppUpdateRepository = AppUpdateRepository(),
    private val installer: ApkInstallHandler = ApkInstaller,
    installedVersionOverride: Pair<String, Int>? = null,
) : AndroidViewModel(application) {
    companion object {
        /**
         * Applies only to non-forced checks, and only when the status is UpToDate or
         * UpdateAvailable.
         */
        private const val AUTO_CHECK_COOLDOWN_MS = 30_000L

        // Falls back to the built-in version when the package info is missing or unusable.
        fun readInstalledAppVersion(context: Context): Pair<String, Int> {
            // Any exception from getPackageInfo, such as a missing package, is caught here and
            // turned into the fixed pair passed to getOrDefault.
            return runCatching {
                // The PackageInfoFlags overload exists only from API 33; older releases use the
                // int-flag overload.
                val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getPackageInfo(
                        context.packageName,
                        PackageManager.PackageInfoFlags.of(0),
                    )
                } else {
                    @Suppress("DEPRECATION")
                    context.packageManager.getPackageInfo(context.packageName, 0)
                }
                // Name and code fall back separately, so a blank name with a valid code yields the
                // fallback name paired with the real code.
                val name = packageInfo.versionName?.takeIf { it.isNotBlank() } ?: "1.0.30"
                val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // toInt keeps only the lower 32 bits; a value of zero or below is replaced by
                    // 1030 through the takeIf that follows.
                    packageInfo.longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode
                }.takeIf { it > 0 } ?: 1030
                name to code
            }.getOrDefault("1.0.30" to 1030)
        }
    }

    /**
     * Read once at construction; no later state copy changes currentVersionCode, so every
     * comparison uses this value.
     */
    private val installedInfo = installedVersionOverride ?: readInstalledAppVersion(application)

    private val _uiState = MutableStateFlow(
        AppUpdateUiState(
            currentVersionName = installedInfo.first,
            currentVersionCode = installedInfo.second,
            status = AppUpdateStatus.Idle,
        ),
    )
    val uiState: StateFlow<AppUpdateUiState> = _uiState.asStateFlow()

    /**
     * With replay 0, events emitted while nothing collects are not delivered later; the buffer of
     * 4 lets tryEmit succeed without suspending, and its Boolean result is ignored below.
     */
    private val _events = MutableSharedFlow<AppUpdateEvent>(
        replay = 0,
        extraBufferCapacity = 4,
    )
    val events: SharedFlow<AppUpdateEvent> = _events.asSharedFlow()

    /**
     * Held so that a new check or download cancels the one already running before starting.
     */
    private var checkJob: Job? = null
    private var downloadJob: Job? = null

    /**
     * Builds a new File on each access; the repository receives it as the download target.
     */
    private val updatesDir: File
        get() = File(getApplication<Application>().cacheDir, "updates")

    /**
     * Downloading always blocks a check, while force lets a check through during Checking or
     * ReadyToInstall.
     */
    fun checkForUpdates(force: Boolean = false) {
        val currentStatus = _uiState.value.status
        if (currentStatus is AppUpdateStatus.Downloading) return
        if (currentStatus is AppUpdateStatus.Checking && !force) return
        if (!force && currentStatus is AppUpdateStatus.ReadyToInstall) return
        val last = _uiState.value.lastCheckedAtMs
        val now = System.currentTimeMillis()
        // Skip automatic checks that follow a recent successful one.
        if (!force && last != null && now - last < AUTO_CHECK_COOLDOWN_MS &&
            (currentStatus is AppUpdateStatus.UpToDate || currentStatus is AppUpdateStatus.UpdateAvailable)
        ) {
            return
        }
        checkJob?.cancel()
        checkJob = viewModelScope.launch {
            _uiState.update { it.copy(status = AppUpdateStatus.Checking) }
            when (val fetch = repository.fetchLatestRelease()) {
                is UpdateFetchResult.Success -> {
                    val meta = fetch.release
                    // Always equals the value read at construction.
                    val installed = _uiState.value.currentVersionCode
                    val next = if (AppUpdateLogic.isUpdateAvailable(installed, meta)) {
                        AppUpdateStatus.UpdateAvailable(meta)
                    } else {
                        AppUpdateStatus.UpToDate(meta.versionName, meta.versionCode, meta.releaseDate)
                    }
                    _uiState.update {
                        it.copy(
                            status = next,
                            lastCheckedAtMs = System.currentTimeMillis(),
                        )
                    }
                }
                is UpdateFetchResult.Failure -> {
                    // A failure also stamps lastCheckedAtMs, though the cooldown ignores Error
                    // statuses.
                    _uiState.update {
                        it.copy(
                            status = AppUpdateStatus.Error(fetch.reason),
                            lastCheckedAtMs = System.currentTimeMillis(),
                        )
                    }
                }
            }
        }
    }

    /**
     * The release comes from UpdateAvailable, or from Error's lastKnownRelease so a failed
     * download can be retried; any other status, or an Error without a release, returns.
     */
    fun startDownload() {
        val current = _uiState.value
        val release = when (val status = current.status) {
            is AppUpdateStatus.UpdateAvailable -> status.release
            is AppUpdateStatus.Error -> status.lastKnownRelease
            else -> null
        } ?: return
        // A release that is not newer than the installed code sets UpToDate instead of
        // downloading.
        if (!AppUpdateLogic.isUpdateAvailable(current.currentVersionCode, release)) {
            _uiState.update {
                it.copy(
                    status = AppUpdateStatus.UpToDate(
                        release.versionName,
                        release.versionCode,
                        release.releaseDate,
                    ),
                )
            }
            return
        }
        downloadJob?.cancel()
        // totalBytes starts at -1 when the release has no size, which marks it as unknown.
        downloadJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    status = AppUpdateStatus.Downloading(
                        release = release,
                        progress = 0f,
                        downloadedBytes = 0L,
                        totalBytes = release.fileSizeBytes ?: -1L,
                    ),
                )
            }
            when (val result = repository.downloadApk(release, updatesDir) { downloaded, total ->
                val progress = if (total > 0) (downloaded.toFloat() / total).coerceIn(0f, 1f) else null
                _uiState.update { state ->
                    if (state.status is AppUpdateStatus.Downloading) {
                        state.copy(
                            status = AppUpdateStatus.Downloading(
                                release = release,
                                progress = progress,
                                downloadedBytes = downloaded,
                                totalBytes = total,
                            ),
                        )
                    } else {
                        state
                    }
                }
            }) {
                is ApkDownloadResult.Success -> {
                    // Permission is checked only after the file exists, which picks either the
                    // installer event or the settings event.
                    val canInstall = installer.canRequestPackageInstalls(getApplication())
                    _uiState.update {
                        it.copy(
                            status = AppUpdateStatus.ReadyToInstall(
                                release = release,
                                apkFilePath = result.file.absolutePath,
                                needsUnknownAppsPermission = !canInstall,
                            ),
                        )
                    }
                    if (canInstall) {
                        _events.tryEmit(AppUpdateEvent.LaunchPackageInstaller(result.file))
                    } else {
                        _events.tryEmit(AppUpdateEvent.RequestUnknownAppsPermission)
                    }
                }
                is ApkDownloadResult.Failure -> {
                    // The release is kept in the Error so startDownload can retry without a new
                    // check.
                    _uiState.update {
                        it.copy(
                            status = AppUpdateStatus.Error(result.reason, release),
                        )
                    }
                }
            }
        }
    }

    /**
     * Restores UpdateAvailable with the same release, so the user can start the download again.
     */
    fun cancelDownload() {
        val status = _uiState.value.status
        if (status is AppUpdateStatus.Downloading) {
            downloadJob?.cancel()
            _uiState.update {
                it.copy(status = AppUpdateStatus.UpdateAvailable(status.release))
            }
        }
    }

    /**
     * Drops a finished or failed status back to Idle; a running check or download is left alone.
     */
    fun resetIfIdle() {
        val status = _uiState.value.status
        if (status is AppUpdateStatus.Checking || status is AppUpdateStatus.Downloading) return
        _uiState.update { it.copy(status = AppUpdateStatus.Idle) }
    }

    fun installDownloadedUpdate() {
        // Works only from ReadyToInstall.
        val ready = _uiState.value.status as? AppUpdateStatus.ReadyToInstall ?: return
        val file = File(ready.apkFilePath)
        // If the APK has gone from the cache, the status drops to UpdateAvailable so it can be
        // downloaded again.
        if (!file.exists()) {
            _uiState.update { it.copy(status = AppUpdateStatus.UpdateAvailable(ready.release)) }
            return
        }
        val canInstall = installer.canRequestPackageInstalls(getApplication())
        if (!canInstall) {
            _uiState.update {
                it.copy(
                    status = ready.copy(needsUnknownAppsPermission = true),
                )
            }
            _events.tryEmit(AppUpdateEvent.RequestUnknownAppsPermission)
            return
        }
        _uiState.update {
            it.copy(
                status = ready.copy(needsUnknownAppsPermission = false),
            )
        }
        _events.tryEmit(AppUpdateEvent.LaunchPackageInstaller(file))
    }

    /**
     * Re-reads the permission after the user comes back from settings and launches the installer
     * only when both the permission and the file are present; a missing file leaves the status
     * ReadyToInstall.
     */
    fun onReturnedFromUnknownAppsSettings() {
        val ready = _uiState.value.status as? AppUpdateStatus.ReadyToInstall ?: return
        val canInstall = installer.canRequestPackageInstalls(getApplication())
        _uiState.update {
            it.copy(
                status = ready.copy(needsUnknownAppsPermission = !canInstall),
            )
        }
        if (canInstall) {
            val file = File(ready.apkFilePath)
            if (file.exists()) {
                _events.tryEmit(AppUpdateEvent.LaunchPackageInstaller(file))
            }
        }
    }

    fun reportInstallLaunchFailed() {
        // The release is null for other statuses, and startDownload then returns without acting on
        // the resulting Error.
        val release = when (val status = _uiState.value.status) {
            is AppUpdateStatus.ReadyToInstall -> status.release
            is AppUpdateStatus.UpdateAvailable -> status.release
            else -> null
        }
        _uiState.update {
            it.copy(
                status = AppUpdateStatus.Error(
                    UpdateErrorReason.INSTALL_FAILED,
                    release,
                ),
            )
        }
    }
}
