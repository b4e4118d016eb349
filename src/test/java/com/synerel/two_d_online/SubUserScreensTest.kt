/*
 * Checks the three summary screens reached from the first row's buttons, and adding bets to an
 * existing voucher through the Compose keypad. setUp stores a second voucher for sub-user 1
 * directly in BackendStandIn, next to the voucher from the test data. Each screen is read from its
 * ListView adapter and its total TextView once the reply has filled them.
 */
package com.synerel.two_d_online

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import com.synerel.two_d_online.keypad.KeypadActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SubUserScreensTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        startBackendAndSignIn()
        // A second voucher of the first sub-user: 123 and 789 at 500.
        stored("add_voucher.php", "sub_user_id" to "1", "session_id" to "1",
            "items" to """[{"number":"123","amount":500},{"number":"789","amount":500}]""")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("the list") { main.findViewById<RecyclerView>(R.id.rvSubUsers).childCount == 2 }
    }

    /** Presses the first row's button and starts the screen it opens. */
    private fun <T : Activity> open(button: Int, screen: Class<T>): ActivityController<T> {
        main.findViewById<RecyclerView>(R.id.rvSubUsers).getChildAt(0).findViewById<View>(button).performClick()
        // The intent the row's button started is passed on, so the screen gets the row's extras.
        return Robolectric.buildActivity(screen, shadowOf(main).nextStartedActivity).setup()
    }

    /**
     * Items come from the adapter, not from child views, so rows outside the laid-out area count
     * too.
     */
    private fun Activity.lines(): List<String> {
        val list = findViewById<ListView>(R.id.lvItems)
        return (0 until (list.adapter?.count ?: 0)).map { list.adapter.getItem(it).toString() }
    }

    private fun Activity.total() = findViewById<TextView>(R.id.tvTotal).text.toString()

    @Test
    fun combinedNumbersSumEachNumberOverTheVouchers() {
        val screen = open(R.id.btnGanan, CombinedNumbersActivity::class.java).get()
        // The total is empty until the reply arrives, so it serves as the sign that loading is
        // done.
        waitUntil("the numbers") { screen.total().isNotEmpty() }
        // 123 sums to 1,000 from the data file and 500 from setUp, giving 1,500. 456 and 789 give
        // 500 each, for a total of 2,500.
        assertEquals(listOf("123  =  1,500", "456  =  500", "789  =  500"), screen.lines())
        assertEquals("စုစုပေါင်း: 2,500", screen.total())
    }

    @Test
    fun rangeSummaryShowsSalesCommissionAndNet() {
        val screen = open(R.id.btnAkway, RangeSummaryActivity::class.java).get()
        waitUntil("the summary") { screen.total().isNotEmpty() }
        // Aung's rate is 10%, so 2,500 of sales gives 250 commission and 2,250 net.
        assertEquals(listOf("ရောင်းရငွေ: 2,500", "ကော်မရှင်: 250"), screen.lines())
        assertEquals("အသားတင်: 2,250", screen.total())
    }

    @Test
    fun voucherListShowsEachVoucherAndAddsBetsToTheChosenOne() {
        val controller = open(R.id.btnBaungcha, VoucherListActivity::class.java)
        val screen = controller.get()
        waitUntil("the vouchers") { screen.total().isNotEmpty() }
        // Voucher #2 is the one setUp added: 500 + 500 = 1,000.
        assertEquals(listOf("#1  မနက်  1,500", "#2  မနက်  1,000"), screen.lines())

        val list = screen.findViewById<ListView>(R.id.lvItems)
        // Position 1 chooses voucher #2.
        list.performItemClick(null, 1, 1)
        // Launched through ActivityScenario so the empty Compose rule can find the keypad's nodes.
        ActivityScenario.launch<KeypadActivity>(shadowOf(screen).nextStartedActivity)
        settle()
        "321200".forEach { compose.onNodeWithText(it.toString()).performClick() }
        compose.onNodeWithContentDescription("Add").performClick()
        settle()
        compose.onNodeWithText("တင်မည်").performClick()
        compose.onNodeWithText("အတည်ပြု").performClick()
        waitUntil("the added bets") {
            // 1,000 + 200 = 1,200 on the chosen voucher.
            stored("get_vouchers.php", "sub_user_id" to "1").getJSONArray("data").getJSONObject(1).getInt("total_amount") == 1200
        }

        // Pausing and resuming makes the list fetch again and show the new total.
        controller.pause().resume()
        waitUntil("the new total") { screen.lines() == listOf("#1  မနက်  1,500", "#2  မနက်  1,200") }
    }
}
