/*
 * Shows a sub-user's vouchers and refetches them on every resume, so bets added in the keypad
 * appear on return. Each row shows the voucher number, session name and total. The total line sums
 * those totals on the device. Tapping a row opens KeypadActivity in add-to-voucher mode with that
 * voucher's id, session and parent user, plus this sub-user.
 */
package com.synerel.two_d_online

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.synerel.two_d_online.keypad.KeypadActivity
import java.text.DecimalFormat
import org.json.JSONObject

/** A sub-user's vouchers; choosing one opens the keypad to add bets to it. */
class VoucherListActivity : AppCompatActivity() {

    /**
     * Kept as fields because onResume and addToVoucher need them after onCreate.
     */
    private var subUserId = 0
    private var subUserName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""
        findViewById<TextView>(R.id.tvTitle).text = "$subUserName - ဘောင်ချာများ"
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        val df = DecimalFormat("#,###")
        Backend.call("get_vouchers.php?sub_user_id=$subUserId", onError = {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
        }) { json ->
            val data = json.getJSONArray("data")
            // Kept in display order so a tapped position picks its own voucher.
            val vouchers = (0 until data.length()).map { data.getJSONObject(it) }
            val lvItems = findViewById<ListView>(R.id.lvItems)
            lvItems.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, vouchers.map {
                "#${it.getInt("voucher_no")}  ${it.optString("session_name")}  ${df.format(it.getInt("total_amount"))}"
            })
            // Set again on each load, so the listener captures the latest list.
            lvItems.setOnItemClickListener { _, _, position, _ -> addToVoucher(vouchers[position]) }
            // Summed here from the listed vouchers, unlike the combined-numbers screen, which
            // shows the reply's own total.
            findViewById<TextView>(R.id.tvTotal).text =
                "စုစုပေါင်း: ${df.format(vouchers.sumOf { it.getInt("total_amount") })}"
        }
    }

    /**
     * Voucher id, parent user and session come from the tapped voucher, not from the session
     * stored in UserPrefs.
     */
    private fun addToVoucher(voucher: JSONObject) {
        startActivity(
            Intent(this, KeypadActivity::class.java)
                .putExtra("voucher_id", voucher.getInt("id"))
                .putExtra("is_add_to_voucher", true)
                .putExtra("sub_user_id", subUserId)
                .putExtra("sub_user_name", subUserName)
                .putExtra("parent_user_id", voucher.getInt("parent_user_id"))
                .putExtra("session_id", voucher.getInt("session_id"))
                .putExtra("session_name", voucher.optString("session_name"))
        )
    }
}
