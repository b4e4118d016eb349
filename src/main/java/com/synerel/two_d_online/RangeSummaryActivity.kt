/*
 * Builds a date range from the base_date extra, or today, up to today, and fetches the sub-user's
 * summary for that range once when the screen is created. Sales and commission go into the list,
 * and the net amount goes into the total line under it. Errors show as a toast.
 */
package com.synerel.two_d_online

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A sub-user's sales, commission and net from base_date (today when absent) to today. */
class RangeSummaryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        val subUserId = intent.getIntExtra("sub_user_id", 0)
        val userId = intent.getIntExtra("user_id", 0)
        // With Locale.US, yyyy-MM-dd keeps ASCII digits whatever the device locale. This is the
        // form placed in the query and the title.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // base_date is used as given; its format is not checked.
        val fromDate = intent.getStringExtra("base_date") ?: today
        findViewById<TextView>(R.id.tvTitle).text = "$fromDate - $today"
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        // Doubles are shown as whole numbers. DecimalFormat rounds half-even by default, so 2.5
        // shows as 2 and 3.5 as 4.
        val df = DecimalFormat("#,###")
        Backend.call(
            "get_range_summary.php?sub_user_id=$subUserId&user_id=$userId&from_date=$fromDate&to_date=$today",
            onError = { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
        ) { json ->
            findViewById<ListView>(R.id.lvItems).adapter = ArrayAdapter(
                this, android.R.layout.simple_list_item_1, listOf(
                    "ရောင်းရငွေ: ${df.format(json.getDouble("total_sales"))}",
                    "ကော်မရှင်: ${df.format(json.getDouble("commission_amount"))}"
                )
            )
            findViewById<TextView>(R.id.tvTotal).text = "အသားတင်: ${df.format(json.getDouble("net_amount"))}"
        }
    }
}
