/*
 * Fetches a sub-user's combined numbers once, when the screen is created. It lists each number
 * with its amount and puts the reply's total_amount under the list. A failed or non-success reply
 * shows a toast and leaves the list empty.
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

/** A sub-user's numbers, each with its summed amount, and the total. */
class CombinedNumbersActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        // The id defaults to 0 when the extra is absent and is still sent in the query.
        val subUserId = intent.getIntExtra("sub_user_id", 0)
        findViewById<TextView>(R.id.tvTitle).text = "${intent.getStringExtra("sub_user_name") ?: ""} - ဂဏန်းပေါင်း"
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        // Groups thousands and drops decimals, so 1250000 shows as 1,250,000.
        val df = DecimalFormat("#,###")
        Backend.call("get_combined_numbers.php?sub_user_id=$subUserId", onError = {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
        }) { json ->
            val data = json.getJSONArray("data")
            val lines = (0 until data.length()).map {
                val o = data.getJSONObject(it)
                "${o.getString("number")}  =  ${df.format(o.getInt("amount"))}"
            }
            findViewById<ListView>(R.id.lvItems).adapter =
                ArrayAdapter(this, android.R.layout.simple_list_item_1, lines)
            // The total is taken from the reply and is not summed from the listed rows.
            findViewById<TextView>(R.id.tvTotal).text = "စုစုပေါင်း: ${df.format(json.getInt("total_amount"))}"
        }
    }
}
