package com.sytevel.reader

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sytevel.reader.api.YataApiClient
import com.sytevel.reader.data.OfflineMangaStore
import kotlinx.coroutines.runBlocking
import yata.stub.YataStubServer

/** The stub server shared by every test in this JVM, and the steps tests share around it. */
object StubBackend {
    private val instance by lazy { YataStubServer().start() }

    /** Also points the app at this stub, since another Robolectric sandbox may hold its own. */
    val server: YataStubServer
        get() = instance.also { System.setProperty("yata.server.endpoints", it.baseUrl) }
    private var accounts = 0

    val mangaUrl get() = server.baseUrl + "/site/manga/moonlit-garden/"
    val novelUrl get() = server.baseUrl + "/site/novel/quiet-river/"

    /** A fresh address for each test's account. */
    fun newEmail() = "reader${++accounts}.${System.nanoTime()}@example.com"

    /** Registers and verifies a new account through the client; returns its session token. */
    fun signUp(client: YataApiClient, email: String = newEmail()): String = runBlocking {
        server.offline = false
        client.register(email, "password123")
        client.verifyEmail(email, server.codeFor(email)!!).first
    }

    /** A signed-in store that has seen the welcome carousel, as after a first run. */
    fun signedInStore(token: String, email: String = "reader@example.com") =
        OfflineMangaStore(ApplicationProvider.getApplicationContext<Context>()).apply {
            setHasSeenOnboarding(true)
            setSessionToken(token)
            setUserEmail(email)
        }
}

/** Waits for a text to show, letting the main looper run between looks (the app's calls end there). */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 30_000) = waitFor(timeoutMillis) {
    onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
}

fun ComposeTestRule.waitFor(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        waitForIdle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("Condition not met in $timeoutMillis ms")
        Thread.sleep(20)
    }
}

private val launchedApps = mutableListOf<ActivityScenario<MainActivity>>()

/** Starts MainActivity as a test's own; [closeApps] ends it after the test. */
fun launchApp(intent: Intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)) =
    ActivityScenario.launch<MainActivity>(intent).also { launchedApps += it }

/** Run after each test, so no screen or call a test left running goes on into the next one. */
fun closeApps() {
    launchedApps.forEach { it.close() }
    launchedApps.clear()
}

/** Taps the one node with this text, scrolling it into view first where it sits in a scrolling list. */
fun ComposeTestRule.tap(text: String) =
    onNode(hasText(text)).also { runCatching { it.performScrollTo() } }.performClick()
