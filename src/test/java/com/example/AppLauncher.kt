package com.example

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.stubs.PushWorkerStub
import com.example.stubs.UpdateHostStub
import java.io.File
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its host does: with the push worker and the update host (stubs/) serving, the
 * launcher activity of the manifest is started; then the texts of the first screen are printed and
 * its picture is written to target/start/home.png. The update host offers the installed release unless
 * target/start/updates holds another version.json. The device holds one Google account, so the app can sign in
 * with Google. Not part of the test run (README: start the app).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val out = File("target/start").apply { mkdirs() }
        PushWorkerStub.serve(context)
        val updates = File(out, "updates").apply { mkdirs() }
        val installed = context.packageManager.getPackageInfo(context.packageName, 0)
        File(updates, "version.json").takeUnless { it.exists() }?.writeText(
            JSONObject().put("versionName", installed.versionName).put("versionCode", installed.longVersionCode)
                .put("downloadUrl", "https://updates-worker.example/downloads/android/app-release.apk").toString()
        )
        UpdateHostStub.serve(updates)
        shadowOf(AccountManager.get(context)).addAccount(Account("device.owner@gmail.com", "com.google"))

        val launch = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            compose.waitForIdle()
            compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                .forEach { text -> println("screen: $text") }
            val picture = File(out, "home.png")
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("screenshot: ${picture.absolutePath}")
        }
    }
}
