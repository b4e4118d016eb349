package com.synerel.two_d_online

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.widget.TextView
import java.time.Duration
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.BackendStandIn

/** The backend stand-in anew and the agent of its data signed in, as a sign-in would leave it. */
fun startBackendAndSignIn(accountActive: Boolean = true) {
    BackendStandIn.start()
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit()
        .putInt("USER_ID", 7).putInt("ADMIN_ID", 1).putBoolean("USER_ACCOUNT_IS_ACTIVE", accountActive).commit()
}

/** Runs the main looper until the condition holds; requests to the stand-in answer on it. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition() && System.currentTimeMillis() < end) {
        // Advancing the clock lets posted frames run, so lists lay out what their adapters changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
    assertTrue("timed out waiting for $what", condition())
}

/** Lets requests already made come back (for screens that fetch with nothing to show for it). */
fun settle() = repeat(15) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    Thread.sleep(20)
}

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun Dialog.message(): String = findViewById<TextView>(android.R.id.message).text.toString()

fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun stored(endpoint: String, vararg params: Pair<String, String>) = BackendStandIn.handle(endpoint, mapOf(*params))

fun android.view.View.descendants(): List<android.view.View> =
    listOf(this) + ((this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).descendants() } } ?: emptyList())

fun Dialog.button(text: String) = window!!.decorView.descendants().filterIsInstance<android.widget.Button>().first { it.text == text }
