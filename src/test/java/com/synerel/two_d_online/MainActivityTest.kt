/*
 * Checks MainActivity's sub-user list against BackendStandIn. The list must show each row's id,
 * name, sales total, commission amount and net, and a row must be removable through its popup menu
 * and a confirming dialog.
 */
package com.synerel.two_d_online

import android.content.DialogInterface
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = startBackendAndSignIn()

    /**
     * Columns are joined with " | " in a fixed order, so each row compares as one string.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { i ->
        val row = list.getChildAt(i)
        listOf(R.id.tvId, R.id.tvName, R.id.tvTotal, R.id.tvCommissionAmt, R.id.tvNet)
            .joinToString(" | ") { row.findViewById<TextView>(it).text }
    }

    @Test
    fun listsTheAgentsSubUsersWithTheirVoucherTotals() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvSubUsers)
        waitUntil("the list") { list.childCount == 2 }
        // Aung's 1,500 of sales at 10% gives 150 commission and 1,350 net; Su has no vouchers, so
        // all zeros.
        assertEquals(listOf("ID NO: 1 | Aung | 1,500 | 150 | 1,350", "ID NO: 2 | Su | 0 | 0 | 0"), rows(list))
    }

    @Test
    fun deleteFromTheRowMenuRemovesThatSubUser() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvSubUsers)
        waitUntil("the list") { list.childCount == 2 }
        list.getChildAt(0).findViewById<android.view.View>(R.id.btnEdit).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Item 1 of the row menu deletes; item 0 opens the edit form.
        org.robolectric.Shadows.shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(1))
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // After the confirmed delete, the list must reload down to one row.
        waitUntil("the reload") { list.childCount == 1 }
        assertEquals(listOf("ID NO: 2 | Su | 0 | 0 | 0"), rows(list))
    }
}
