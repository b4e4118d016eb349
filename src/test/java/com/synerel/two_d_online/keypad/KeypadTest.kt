/*
 * Tests the Compose keypad opened from the first row's add button. Typed entries are checked for
 * closed numbers and brakes, listed with a running total, and submitted as a voucher of sub-user 1
 * in BackendStandIn. type presses keys as text tokens and lets the check's reply come back.
 * Results are read from Compose nodes, dialogs, toasts and the stored vouchers.
 */
package com.synerel.two_d_online.keypad

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.synerel.two_d_online.MainActivity
import com.synerel.two_d_online.R
import com.synerel.two_d_online.latestDialog
import com.synerel.two_d_online.message
import com.synerel.two_d_online.press
import com.synerel.two_d_online.settle
import com.synerel.two_d_online.startBackendAndSignIn
import com.synerel.two_d_online.stored
import com.synerel.two_d_online.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class KeypadTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        startBackendAndSignIn()
        // The keypad opens from the first row's add button, as the user opens it.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.rvSubUsers)
        waitUntil("the list") { list.childCount == 2 }
        // The row's add button starts the keypad, which is then launched from that same intent.
        list.getChildAt(0).findViewById<View>(R.id.btnAdd).performClick()
        ActivityScenario.launch<KeypadActivity>(shadowOf(main).nextStartedActivity)
        settle()
    }

    /** Presses each key of the text ('+' is the add key) and waits for the closed-number check. */
    private fun type(keys: String) {
        // Tokens are separated by spaces: "+" presses the Add key, and any other token presses its
        // characters one by one.
        for (key in keys.split(" ")) {
            if (key == "+") compose.onNodeWithContentDescription("Add").performClick()
            else key.forEach { compose.onNodeWithText(if (it == 'R') "R" else it.toString()).performClick() }
        }
        // Lets the closed-number request come back, then lets Compose recompose before the caller
        // asserts.
        settle()
        compose.waitForIdle()
    }

    private fun listed(vararg lines: String) = lines.forEach { compose.onNodeWithText(it).assertExists() }

    private fun vouchers() = stored("get_vouchers.php", "sub_user_id" to "1").getJSONArray("data")

    /**
     * The submit button asks for confirmation before anything is posted.
     */
    private fun submit() {
        compose.onNodeWithText("တင်မည်").performClick()
        compose.onNodeWithText("အတည်ပြု").performClick()
        settle()
    }

    @Test
    fun typedBetsAreCheckedListedAndSavedAsAVoucher() {
        type("123500 +")
        // 456 at 200 with R100 gives its five other permutations at 100: 465, 546, 564, 645 and
        // 654.
        type("456200R100 +")
        listed("123 = 500", "456 = 200", "465 = 100", "654 = 100")
        // A closed number is refused with a dialog and nothing is listed.
        type("777100 +")
        assertEquals("777 သည် ပိတ်ဂဏန်းဖြစ်လို့ မရပါ", latestDialog().message())
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // 1500 on 555 is cut to 1000, and a toast reports it.
        type("5551500 +")
        assertEquals("555 : 1000 Ks ပဲရပါမယ်", ShadowToast.getTextOfLatestToast())
        // 2200 = 500 + 200 + 5 × 100 + 1000.
        listed("555 = 1000", "စုစုပေါင်း: 2200")
        // Removing 465 takes 100 off, leaving 2100.
        compose.onNodeWithText("ဖယ်ရန် 465").performClick()
        listed("စုစုပေါင်း: 2100")

        submit()
        // Two vouchers: the one from the test data and this one.
        waitUntil("the voucher") { vouchers().length() == 2 }
        assertEquals("စာရင်းတင်ပြီးပါပြီ - Voucher #2 (စုစုပေါင်း: 2100)", ShadowToast.getTextOfLatestToast())
        val items = vouchers().getJSONObject(1).getJSONArray("items")
        assertEquals(
            listOf("123=500", "456=200", "546=100", "564=100", "645=100", "654=100", "555=1000"),
            (0 until items.length()).map { "${items.getJSONObject(it).getString("number")}=${items.getJSONObject(it).getInt("amount")}" }
        )
    }

    @Test
    fun closedSessionSavesNothing() {
        // The session is closed after the keypad opened, so the test expects submit to read the
        // flag at that moment.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            .edit().putBoolean("SELECTED_SESSION_IS_ACTIVE", false).commit()
        type("123500 +")
        submit()
        assertEquals("ရောင်းချိန်ကို ပိတ်ထားပါသည်", ShadowToast.getTextOfLatestToast())
        // Only the voucher from the test data remains.
        assertEquals(1, vouchers().length())
    }

    @Test
    fun partlyClosedInputAsksFirstAndAFullBrakeIsRefused() {
        type("179R100 +")
        // Of the six permutations of 179, only the closed ones, 917 and 971, are named in the
        // question.
        assertEquals("ပိတ်ဂဏန်း: 917, 971\n\nဆက်လက်ထည့်သွင်းလိုပါသလား?", latestDialog().message())
        // Declining drops the whole entry, so not even 179 is listed.
        latestDialog().press(DialogInterface.BUTTON_NEGATIVE)
        compose.onNodeWithText("179 = 100").assertDoesNotExist()
        type("179R100 +")
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        compose.waitForIdle()
        // Accepting keeps the four open permutations: 4 × 100 = 400.
        listed("179 = 100", "197 = 100", "719 = 100", "791 = 100", "စုစုပေါင်း: 400")
        compose.onNodeWithText("917 = 100").assertDoesNotExist()

        type("5551000 +")
        type("555100 +")
        // 1000 already fills 555's brake, so another 100 is refused. The total stays 400 + 1000 =
        // 1400.
        assertEquals("555 သည် ဘရိတ် ပြည့်နေပါသည် (စုပေါင်း)", ShadowToast.getTextOfLatestToast())
        listed("စုစုပေါင်း: 1400")
    }
}
