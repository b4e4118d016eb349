/*
 * Shows one pasted group's parsed items as rows, each with an editable amount and a remove button,
 * and on save returns the kept items as an activity result. The rows list pairs each item with its
 * field, so what the user removes or edits in the views decides what save builds. The group_index
 * extra is sent back unchanged so the caller can tell which group the result replaces.
 */
package com.synerel.two_d_online

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.synerel.two_d_online.utils.ParsedItem

/** One pasted group: change an item's amount or remove it, then hand the group back. */
class ClipboardDetailActivity : AppCompatActivity() {

    /**
     * Kept in screen order. Removing a row drops its pair, so save skips that row.
     */
    private val rows = mutableListOf<Pair<ParsedItem, EditText>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clipboard_detail)

        // This is -1 when the extra is absent and is passed back as is.
        val groupIndex = intent.getIntExtra("group_index", -1)
        @Suppress("UNCHECKED_CAST")
        val items = intent.getSerializableExtra("items") as? ArrayList<ParsedItem> ?: arrayListOf()
        findViewById<TextView>(R.id.tvOriginalText).text = intent.getStringExtra("original_text") ?: ""

        val llItems = findViewById<LinearLayout>(R.id.llItems)
        for (item in items) {
            val row = layoutInflater.inflate(R.layout.item_clipboard_detail, llItems, false)
            row.findViewById<TextView>(R.id.tvNumber).text = item.number
            val etAmount = row.findViewById<EditText>(R.id.etAmount)
            etAmount.setText(item.amount.toString())
            // The remove listener captures this pair. Each row has its own EditText, so remove
            // matches this row even when two items are equal.
            val entry = item to etAmount
            rows.add(entry)
            row.findViewById<Button>(R.id.btnRemove).setOnClickListener {
                rows.remove(entry)
                llItems.removeView(row)
            }
            llItems.addView(row)
        }

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnSave).setOnClickListener {
            // An amount that is not an integer, or is zero or less, drops its item rather than
            // failing the save. For example, "250" gives a copy with amount 250, while "" or "0"
            // leaves the item out.
            val result = ArrayList(rows.mapNotNull { (item, etAmount) ->
                etAmount.text.toString().toIntOrNull()?.takeIf { it > 0 }?.let { item.copy(amount = it) }
            })
            // result is empty when every row was removed or left without a valid amount.
            setResult(RESULT_OK, Intent().putExtra("group_index", groupIndex).putExtra("result_items", result))
            finish()
        }
    }
}
