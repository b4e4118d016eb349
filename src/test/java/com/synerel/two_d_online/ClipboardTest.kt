/*
 * Tests the clipboard betting flow from the list's first row. Text on the system clipboard is
 * pasted into a preview dialog, and its add button parses and checks it. Accepted bets travel as a
 * ParseResult extra to ClipboardConfirmationActivity, which totals, edits, caps and saves them as
 * a voucher. Views are driven by clicks on buttons found by their text. Results are read from
 * dialogs, toasts and the vouchers BackendStandIn holds for sub-user 1. Timing is steered by
 * advancing the main looper and by BackendStandIn.replyDelayMillis.
 */
package com.synerel.two_d_online

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.synerel.two_d_online.utils.ParseResult
import com.synerel.two_d_online.utils.ParsedItem
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class ClipboardTest {

    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        startBackendAndSignIn()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("the list") { main.findViewById<RecyclerView>(R.id.rvSubUsers).childCount == 2 }
    }

    /** Puts the text on the clipboard, opens the first row's preview and presses PAST. */
    private fun paste(text: String): AlertDialog {
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("bets", text))
        main.findViewById<RecyclerView>(R.id.rvSubUsers).getChildAt(0).findViewById<View>(R.id.btnClipboard).performClick()
        val preview = latestDialog()
        // The button is found by its text among the dialog's views, and the dialog is returned so
        // callers can read its edit box.
        preview.button("PAST").performClick()
        return preview
    }

    /**
     * After the add button, the preview either gives way to a new dialog or starts the
     * confirmation screen, and the wait covers both. If only a screen started, the dialog returned
     * is the preview itself.
     */
    private fun AlertDialog.add(): AlertDialog {
        button("ထည့်မယ်").performClick()
        // A second on the clock: ADD's wait for the closed numbers and brake limits is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitUntil("the preview's answer") { latestDialog() !== this || shadowOf(main).peekNextStartedActivity() != null }
        return latestDialog()
    }

    /**
     * The default argument consumes the next started intent at call time. Tests that build their
     * own intent skip the list.
     */
    private fun confirmation(intent: Intent = shadowOf(main).nextStartedActivity) =
        Robolectric.buildActivity(ClipboardConfirmationActivity::class.java, intent).setup().get()

    private fun ClipboardConfirmationActivity.total() = findViewById<TextView>(R.id.tvTotalAmount).text.toString()

    /**
     * Returns the last voucher of sub-user 1, the one just saved, since BackendStandIn appends
     * each new voucher.
     */
    private fun ClipboardConfirmationActivity.saveAndWait(): JSONObject {
        findViewById<View>(R.id.btnSave).performClick()
        waitUntil("the voucher") { isFinishing }
        val vouchers = stored("get_vouchers.php", "sub_user_id" to "1").getJSONArray("data")
        return vouchers.getJSONObject(vouchers.length() - 1)
    }

    /**
     * Gives the voucher's items as "number=amount" in stored order.
     */
    private fun JSONObject.items() = getJSONArray("items").let { a ->
        (0 until a.length()).map { "${a.getJSONObject(it).getString("number")}=${a.getJSONObject(it).getInt("amount")}" }
    }

    @Test
    fun pastedBetsAreCheckedEditedAndSavedAsAVoucher() {
        // Five lines: two numbers sharing 500, a reversed number, a keyword line, a line that
        // gives no bet, and the closed 777.
        val preview = paste("123 456 500\n123r1000\n5 ထိပ် 100\n345 abc\n777 300")
        val box = preview.window!!.decorView.descendants().filterIsInstance<EditText>().first()
        assertEquals("123 456 500\n123r1000\n5 ထိပ် 100\n345 abc\n777 300", box.text.toString())
        // The first press keeps the lines that parsed and leaves only "345 abc" in the box, so the
        // user can correct it and press again.
        preview.button("ထည့်မယ်").performClick()
        assertEquals("345 abc", box.text.toString())

        box.setText("345 200")
        val closed = preview.add()
        // 777 is closed and is listed as "number = amount"; confirming goes on without it.
        assertEquals("777 = 300", closed.message())
        closed.press(DialogInterface.BUTTON_POSITIVE)

        val screen = confirmation()
        settle()
        // 17,200 = 500 + 500 + 6 × 1000 for the reversed 123 + 100 × 100 for the keyword line +
        // 200 for the corrected 345.
        assertEquals("စုစုပေါင်း: 17,200", screen.total())
        val rows = screen.findViewById<RecyclerView>(R.id.rvItems)
        // Rows come one per accepted line, as the totals show. Editing row 3 from 200 to 300 adds
        // 100, and deleting row 2 removes 10,000, the hundred bets of the keyword line.
        rows.getChildAt(3).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        val detail = Robolectric.buildActivity(ClipboardDetailActivity::class.java, request).setup().get()
        detail.findViewById<EditText>(R.id.etAmount).setText("300")
        detail.findViewById<View>(R.id.btnSave).performClick()
        // Hands the detail screen's result back to the confirmation screen, since Robolectric does
        // not deliver it between separately built activities.
        shadowOf(screen).receiveResult(request, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        assertEquals("စုစုပေါင်း: 17,300", screen.total())

        rows.getChildAt(2).performLongClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("စုစုပေါင်း: 7,300", screen.total())

        val voucher = screen.saveAndWait()
        // Line order is kept and 123r1000 is expanded into its six permutations. 7,300 = 1000 +
        // 6000 + 300.
        assertEquals(listOf("123=500", "456=500", "123=1000", "132=1000", "213=1000", "231=1000", "312=1000", "321=1000", "345=300"), voucher.items())
        assertEquals(7300, voucher.getInt("total_amount"))
    }

    @Test
    fun previewRefusesClosedAndFrontNumbersAndCutsToTheBrake() {
        // A closed number alone is refused, and after OK the test expects the refused number to be
        // left on the clipboard.
        val alone = paste("777 300").add()
        assertEquals("777 = 300", alone.message())
        alone.press(DialogInterface.BUTTON_POSITIVE)
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("777", clipboard.primaryClip!!.getItemAt(0).text)

        // On a slow network ADD waits for the front digits instead of letting 912 through.
        BackendStandIn.replyDelayMillis = 500
        val front = paste("912 200\n123 100").add()
        BackendStandIn.replyDelayMillis = 0
        assertEquals("912 = 200", front.message())
        front.press(DialogInterface.BUTTON_POSITIVE)
        // 912 is refused as a front number, so only the 123 line reaches the confirmation screen.
        val passed = shadowOf(main).nextStartedActivity.getSerializableExtra("parse_result") as ParseResult
        assertEquals(listOf(ParsedItem("123", 100, "123 100")), passed.successfulItems)

        // The brake leaves room for 1000 of 555, so 1500 is cut to 1000 and that is the whole
        // total.
        val brake = paste("555 1500").add()
        assertEquals("ဘရိတ်ချိန်ညှိရမည့် ဂဏန်းများ:\n555 = 1500 → 1000", brake.message())
        brake.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("စုစုပေါင်း: 1,000", confirmation().total())
    }

    @Test
    fun confirmationCapsToTheBrakeAndLeavesClosedNumbersOut() {
        // Built by hand to skip the preview: two 555 lines, the closed 777 and 123 at 2500,
        // together 3800.
        val items = listOf(ParsedItem("555", 1000, "a"), ParsedItem("555", 200, "b"), ParsedItem("777", 100, "c"), ParsedItem("123", 2500, "d"))
        val intent = Intent(main, ClipboardConfirmationActivity::class.java)
            .putExtra("parse_result", ParseResult(items, items, emptyList(), emptyList(), 3800))
            .putExtra("sub_user_id", 1).putExtra("parent_user_id", 7).putExtra("session_id", 1)
        // A three-second delay keeps the brake limits from arriving before the first save press.
        BackendStandIn.replyDelayMillis = 3000
        val screen = confirmation(intent)
        val save = screen.findViewById<View>(R.id.btnSave)
        // Saving before the brake limits are in asks for them again instead of checking nothing.
        save.performClick()
        assertEquals("Brake limits not loaded yet, try again", ShadowToast.getTextOfLatestToast())
        BackendStandIn.replyDelayMillis = 0
        // A second brake-limit request proves the refused save asked for the limits again.
        waitUntil("the brake limits") { BackendStandIn.requests.count { it.first == "get_brake_limits.php" } == 2 }
        settle()
        // Declining the closed numbers and saving again finds the same room under the brakes.
        for (answer in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            save.performClick()
            // The first 555 line, at 1000, fills its room, so the second line's 200 is refused.
            // Next, 123 is cut from 2500 to 2000.
            assertEquals("555 200 မရတော့ပါ", latestDialog().message())
            latestDialog().press(DialogInterface.BUTTON_POSITIVE)
            assertEquals("123 2000 ပဲရပါမယ်", latestDialog().message())
            latestDialog().press(DialogInterface.BUTTON_POSITIVE)
            waitUntil("the closed-number check") { latestDialog().message().startsWith("ပိတ်ဂဏန်း: 777") }
            // The first pass declines at the closed-number question and nothing is saved. The
            // second pass accepts and saves.
            latestDialog().press(answer)
        }
        waitUntil("the voucher") { screen.isFinishing }
        val vouchers = stored("get_vouchers.php", "sub_user_id" to "1").getJSONArray("data")
        // Index 1 is the voucher just saved; index 0 is the one from the test data.
        assertEquals(listOf("555=1000", "123=2000"), vouchers.getJSONObject(1).items())

        val onlyClosed = listOf(ParsedItem("777", 100, "c"))
        // Intent(intent) copies the extras, and parse_result is replaced with only the closed
        // number.
        val refused = confirmation(Intent(intent).putExtra("parse_result", ParseResult(onlyClosed, onlyClosed, emptyList(), emptyList(), 100)))
        settle()
        refused.findViewById<View>(R.id.btnSave).performClick()
        waitUntil("the refusal") { latestDialog().message() == "777 သည် ပိတ်ဂဏန်းဖြစ်လို့ မရပါ" }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).resultCode)
        // Still two vouchers: the declined pass and the refused screen stored nothing.
        assertEquals(2, stored("get_vouchers.php", "sub_user_id" to "1").getJSONArray("data").length())
    }
}
