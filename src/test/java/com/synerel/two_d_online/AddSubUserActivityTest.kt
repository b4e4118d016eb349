/*
 * Drives the sub-user form end to end under Robolectric. Each test signs agent 7 in against
 * BackendStandIn, starts MainActivity and waits for its two rows, then builds AddSubUserActivity
 * from the intent the list screen started. The test fills the form through its views and saves
 * with the save button. It waits for the form to finish, then pauses and resumes the list so it
 * reloads and shows what was stored. Refused input is checked through the latest toast and through
 * BackendStandIn's request log.
 */
package com.synerel.two_d_online

import android.content.Context
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import stub.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class AddSubUserActivityTest {

    /**
     * Kept as the controller, not the activity, so backToList can pause and resume it.
     */
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        // Runs before the activity is built, so the screen starts against freshly reset data and
        // signed-in preferences.
        startBackendAndSignIn()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        list = main.get().findViewById(R.id.rvSubUsers)
        // Two rows, Aung and Su as the expected lists below show, must be on screen before any
        // test touches the list.
        waitUntil("the list") { list.childCount == 2 }
    }

    /**
     * The lambda must make MainActivity start the form. nextStartedActivity consumes that intent,
     * so the form is built with the same extras, such as the edited row, that the app sent.
     */
    private fun openForm(open: () -> Unit): AddSubUserActivity {
        open()
        return Robolectric.buildActivity(AddSubUserActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
    }

    private fun AddSubUserActivity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    private fun AddSubUserActivity.save() = findViewById<View>(R.id.btnSave).performClick()

    /**
     * Each row is read as "name rate", for example "Kyaw 8%", in list order. The check repeats
     * until the predicate holds or waitUntil gives up after 15 seconds.
     */
    private fun backToList(shows: (List<String>) -> Boolean) {
        main.pause().resume()
        waitUntil("the list to reload") {
            shows((0 until list.childCount).map { i ->
                list.getChildAt(i).let { "${it.findViewById<TextView>(R.id.tvName).text} ${it.findViewById<TextView>(R.id.tvCommissionRate).text}" }
            })
        }
    }

    @Test
    fun addShowsTheNextIdAndSavesANewSubUser() {
        val form = openForm { main.get().findViewById<View>(R.id.btnAddSubUser).performClick() }
        // Agent 7 has two sub-users, so the next id is 2 + 1 = 3.
        waitUntil("the next id") { form.findViewById<TextView>(R.id.tvNextId).text == "3" }
        form.type(R.id.etUsername, "Kyaw")
        form.type(R.id.etCommission, "8")
        form.type(R.id.etBrake, "2000")
        form.save()
        // Waiting for the form to finish keeps backToList from reloading before the post has
        // landed.
        waitUntil("the save") { form.isFinishing }
        backToList { it == listOf("Aung 10%", "Su 5%", "Kyaw 8%") }
    }

    @Test
    fun editShowsTheRowAndSavesTheChange() {
        // Editing is reached through the row's popup menu, where item 0 is edit; MainActivityTest
        // uses item 1 to delete.
        val form = openForm {
            list.getChildAt(0).findViewById<View>(R.id.btnEdit).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
        }
        // In edit mode the id field shows the row's own id, 1, not the next id.
        assertEquals("1", form.findViewById<TextView>(R.id.tvNextId).text)
        assertEquals("Aung", form.findViewById<TextView>(R.id.etUsername).text.toString())
        assertEquals("3000", form.findViewById<TextView>(R.id.etBrake).text.toString())
        assertTrue(form.findViewById<Switch>(R.id.switchAccountStatus).isChecked)
        form.type(R.id.etCommission, "20")
        form.findViewById<Switch>(R.id.switchAccountStatus).isChecked = false
        form.save()
        waitUntil("the save") { form.isFinishing }
        backToList { it == listOf("Aung 20%", "Su 5%") }
        // stored calls BackendStandIn.handle directly, and that call is logged too. The switch
        // turned off must come back as is_active 0 on the first row.
        assertEquals(0, stored("get_sub_users.php", "parent_user_id" to "7").getJSONArray("data").getJSONObject(0).getInt("is_active"))
    }

    @Test
    fun refusedInputShowsItsMessageAndPostsNothing() {
        val form = openForm { main.get().findViewById<View>(R.id.btnAddSubUser).performClick() }
        // Each case is a name, a commission and the toast expected: an empty name, an empty
        // commission, then a commission above 100.
        val cases = listOf(
            Triple("", "5", "အမည်ထည့်ပေးပါ"),
            Triple("Kyaw", "", "ကော်မရှင် % ထည့်ပေးပါ"),
            Triple("Kyaw", "101", "ကော်မရှင် 0-100 အတွင်း ဖြစ်ရမည်")
        )
        // The form keeps its values between cases, so both fields are overwritten each time.
        for ((name, commission, message) in cases) {
            form.type(R.id.etUsername, name)
            form.type(R.id.etCommission, commission)
            form.save()
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        // The name "Kyaw" is still in place from the last case. The brake message is matched by
        // prefix because text follows the 5000.
        form.type(R.id.etCommission, "5")
        form.type(R.id.etBrake, "5001")
        form.save()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ဘရိတ်သတ်မှတ်ချက်ကျော်နေပါပြီ (5000"))

        form.type(R.id.etBrake, "100")
        // The flag is turned off after the form opened, so the test expects the form to read it
        // when saving.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            .edit().putBoolean("USER_ACCOUNT_IS_ACTIVE", false).commit()
        form.save()
        assertEquals("သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", ShadowToast.getTextOfLatestToast())
        // Gives a request that should not have been sent time to reach BackendStandIn before the
        // log is checked.
        Thread.sleep(300)
        assertTrue(BackendStandIn.requests.none { it.first == "add_sub_user.php" })
    }
}
