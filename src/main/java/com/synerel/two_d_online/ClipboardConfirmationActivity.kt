/*
 * Shows parsed entries grouped by the text they came from, lets the user open a group to edit it
 * or long-press to delete it, and saves the confirmed entries as a voucher. onCreate fills
 * groupedData and displayKeys from the ParseResult extra. SummaryAdapter reads those same two
 * collections, so every change to them is followed by a notify call and updateTotal. Brake limits
 * and existing amounts are fetched on a background thread and parsed on the UI thread, and saving
 * is refused until that has worked. A save runs three stages in order: a brake check with per-item
 * dialogs, a closed-number check through CloseNumberStore, and a form POST on a background thread.
 */
package com.synerel.two_d_online

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.synerel.two_d_online.store.CloseNumberStore
import com.synerel.two_d_online.utils.ParseResult
import com.synerel.two_d_online.utils.ParsedItem
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.DecimalFormat
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ClipboardConfirmationActivity : AppCompatActivity() {

    private lateinit var rvItems: RecyclerView
    private lateinit var tvTotalAmount: TextView
    private lateinit var tvTitle: TextView
    private lateinit var btnSave: Button
    private lateinit var btnCancel: Button
    private lateinit var btnBack: ImageView

    /**
     * Ids and names come from the launching intent. An id of 0 means the extra was missing, and
     * saveVoucherToBackend refuses to save in that case.
     */
    private var subUserId: Int = 0
    private var subUserName: String = ""
    private var parentUserId: Int = 0
    private var sessionId: Int = 0
    private var sessionName: String = ""

    /**
     * A brake value of 0 or less means that brake is off, because checkBrakeLimitsAndProceed only
     * collects positive values.
     */
    private var agentBrake: Int = 0
    private var subUserBrake: Int = 0
    private var globalBrake: Int = 0
    /**
     * Chooses which existing amounts the brake check counts: userAmounts when true, totalAmounts
     * when false.
     */
    private var isOnMode: Boolean = false
    /**
     * Set only after a response with status "success" has been parsed, and it gates every save.
     */
    private var brakeLoaded = false

    /**
     * Groups entries by their original text, and displayKeys holds those keys in the order they
     * were first seen. The two must stay in step: a key removed from one is removed from the
     * other, because the adapter indexes groupedData through displayKeys.
     */
    val groupedData = mutableMapOf<String, MutableList<ParsedItem>>()
    val displayKeys = mutableListOf<String>()

    /**
     * All three maps are keyed by the number left-padded to three digits, the same form used when
     * an item is looked up. For example, "7" becomes "007" and "42" becomes "042".
     */
    private val brakeLimits = mutableMapOf<String, Int>()
    private val totalAmounts = mutableMapOf<String, Int>()
    private val userAmounts = mutableMapOf<String, Int>()

    lateinit var adapter: SummaryAdapter

    /**
     * Receives the edited group back from ClipboardDetailActivity. The group_index sent out by
     * openDetailPage says which row to replace.
     */
    private val detailLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {

            // A missing extra gives -1, which fails the range check below, so nothing changes.
            val index = result.data?.getIntExtra("group_index", -1) ?: -1

            // If the list is absent or of another type, the result is ignored and the group is
            // left as it was.
            val updatedList = result.data?.getSerializableExtra("result_items")
                    as? ArrayList<ParsedItem> ?: return@registerForActivityResult

            // The bounds check covers the case where the key list changed while the detail screen
            // was open.
            if (index >= 0 && index < displayKeys.size) {

                val key = displayKeys[index]

                // The group is replaced with a new mutable copy, so later removals in
                // saveVoucherToBackend can modify it.
                groupedData[key] = updatedList.toMutableList()

                // Only this row is redrawn, but the grand total depends on every group, so
                // updateTotal runs as well.
                adapter.notifyItemChanged(index)
                updateTotal()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clipboard_confirmation)

        rvItems = findViewById(R.id.rvItems)
        tvTotalAmount = findViewById(R.id.tvTotalAmount)
        tvTitle = findViewById(R.id.tvTitle)
        btnSave = findViewById(R.id.btnSave)
        btnCancel = findViewById(R.id.btnCancel)
        btnBack = findViewById(R.id.btnBack)

        // Get data from intent
        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""
        parentUserId = intent.getIntExtra("parent_user_id", 0)
        sessionId = intent.getIntExtra("session_id", 0)
        sessionName = intent.getStringExtra("session_name") ?: ""

        // Without a ParseResult the groups stay empty, and the screen shows no rows and a total of
        // zero.
        val parseResult = intent.getSerializableExtra("parse_result") as? ParseResult
        val allItems = parseResult?.successfulItems

        // Entries with the same originalText go into one group. The first time a key appears, it
        // is added to displayKeys, which fixes the row order. For example, texts A, B, A give two
        // rows: A holding two items, then B.
        allItems?.forEach { item ->

            val key = item.originalText

            if (!groupedData.containsKey(key)) {
                groupedData[key] = mutableListOf()
                displayKeys.add(key)
            }

            groupedData[key]?.add(item)
        }

        tvTitle.text = "ထည့်သွင်းထားတဲ့ စာရင်းများကို မှန်/မမှန် စစ်ဆေး အတည်ပြုပါ"

        // The adapter must exist before updateTotal or any notify call, since both the adapter and
        // the total read the groups built above.
        setupRecyclerView()
        updateTotal()

        // Fetch brake limits from API
        fetchBrakeLimits()

        btnBack.setOnClickListener { finish() }

        btnCancel.setOnClickListener { finish() }

        btnSave.setOnClickListener { saveVoucherToBackend() }
    }

    /**
     * Runs the network call on a plain thread so the UI thread is not blocked. Only a 200 response
     * is parsed. Any other code or exception leaves the brake state unchanged, apart from a
     * printed stack trace.
     */
    private fun fetchBrakeLimits() {
        Thread {
            try {
                val sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE)
                val adminId = sharedPref.getInt("ADMIN_ID", 0)
                // The agent id defaults to parentUserId when the preference has no USER_ID.
                val agentId = sharedPref.getInt("USER_ID", parentUserId)
                
                // Locale.US keeps the digits ASCII, so the date query value has the yyyy-MM-dd
                // form whatever the device locale is.
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                val today = sdf.format(java.util.Date())
                
                val urlString = "https://lottery.example/backend/get_brake_limits.php" +
                        "?date=$today" +
                        "&session_id=$sessionId" +
                        "&admin_id=$adminId" +
                        "&agent_id=$agentId" +
                        "&sub_user_id=$subUserId"
                
                val url = java.net.URL(urlString)
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                
                if (conn.responseCode == 200) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    // Parsing moves back to the UI thread because the fields it writes are read by
                    // click handlers and dialogs there.
                    runOnUiThread { parseBrakeLimits(response) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Nothing changes unless status is "success". The three maps are cleared first, so a repeated
     * fetch replaces the earlier data instead of merging with it. brakeLoaded is set only after
     * every section has been read without an exception.
     */
    private fun parseBrakeLimits(jsonString: String) {
        try {
            val json = org.json.JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                brakeLimits.clear()
                totalAmounts.clear()
                userAmounts.clear()
                
                // Get per-number brake values
                if (json.has("brake_limits") && !json.isNull("brake_limits")) {
                    val limits = json.getJSONObject("brake_limits")
                    val keys = limits.keys()
                    while (keys.hasNext()) {
                        val number = keys.next()
                        val limitObj = limits.getJSONObject(number)
                        val brakeLimit = limitObj.optInt("brake_limit", 0)
                        // A per-number limit of 0 or less is not stored, so that number falls back
                        // to the global, agent and sub-user brakes.
                        if (brakeLimit > 0) {
                            brakeLimits[number.padStart(3, '0')] = brakeLimit
                        }
                    }
                }
                
                // Store the brake values
                agentBrake = json.optInt("agent_brake", 0)
                subUserBrake = json.optInt("sub_user_brake", 0)
                globalBrake = json.optInt("global_brake", 0)
                isOnMode = json.optBoolean("is_on_mode", false)
                
                // Get existing amounts from API
                if (json.has("total_amounts") && !json.isNull("total_amounts")) {
                    val totals = json.getJSONObject("total_amounts")
                    val keys = totals.keys()
                    while (keys.hasNext()) {
                        val number = keys.next()
                        val amount = totals.getInt(number)
                        // Keys are padded here so they match item numbers padded the same way
                        // during the check. For example, a key "5" from the API is stored as
                        // "005".
                        totalAmounts[number.padStart(3, '0')] = amount
                    }
                }
                
                if (json.has("user_amounts") && !json.isNull("user_amounts")) {
                    val userTotals = json.getJSONObject("user_amounts")
                    val keys = userTotals.keys()
                    while (keys.hasNext()) {
                        val number = keys.next()
                        val amount = userTotals.getInt(number)
                        userAmounts[number.padStart(3, '0')] = amount
                    }
                }
                brakeLoaded = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setupRecyclerView() {
        // The adapter gets the activity's own displayKeys and groupedData, not copies. Removing or
        // replacing entries in them changes what the adapter shows once it is notified.
        adapter = SummaryAdapter(displayKeys, groupedData) { position, key ->
            openDetailPage(position, key)
        }

        // The click callback passes the clicked row's position and key, and openDetailPage sends
        // that index to the detail screen.
        rvItems.layoutManager = LinearLayoutManager(this)
        rvItems.adapter = adapter
    }

    /**
     * Sums the amounts of every item in every group. The pattern "#,###" adds grouping separators,
     * so 12500 shows as 12,500.
     */
    fun updateTotal() {

        val total = groupedData.values.sumOf { list ->
            list.sumOf { it.amount }
        }

        tvTotalAmount.text = "စုစုပေါင်း: ${DecimalFormat("#,###").format(total)}"
    }

    private fun openDetailPage(index: Int, key: String) {

        // The group is sent as an ArrayList so it can travel as a Serializable extra. The index
        // comes back in the result and tells detailLauncher which row to replace.
        val items = groupedData[key] ?: return

        val intent = Intent(this, ClipboardDetailActivity::class.java)

        intent.putExtra("original_text", key)
        intent.putExtra("items", ArrayList(items))
        intent.putExtra("group_index", index)

        detailLauncher.launch(intent)
    }

    /**
     * Runs the guards first, then the brake check. Items that pass go to the closed-number check,
     * and the surviving items go to proceedWithSave. Each stage continues in a callback, so
     * nothing after a stage's call runs in order with that stage's dialogs.
     */
    private fun saveVoucherToBackend() {

        // The check is for the intent ids defaulting to 0 when no extras were given.
        if (subUserId == 0 || parentUserId == 0) {
            Toast.makeText(this, "Invalid user data", Toast.LENGTH_SHORT)
                .show()

            Log.e(
                "ClipboardSave",
                "Invalid IDs: sub=$subUserId, parent=$parentUserId"
            )

            return
        }

        if (groupedData.isEmpty()) {
            Toast.makeText(this, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
            return
        }

        // Items are flattened in groupedData's iteration order, which sets the order of the brake
        // dialogs.
        val allItems = mutableListOf<ParsedItem>()

        groupedData.values.forEach { list ->
            allItems.addAll(list)
        }

        // Until the brake limits are in, nothing can be checked against them: ask for them again
        if (!brakeLoaded) {
            // Pressing save again starts another fetch, and a later press succeeds once a
            // successful response has been parsed.
            Toast.makeText(this, "Brake limits not loaded yet, try again", Toast.LENGTH_SHORT).show()
            fetchBrakeLimits()
            return
        }

        // First check brake limits for all items
        checkBrakeLimitsAndProceed(allItems) { approvedItems ->

            if (approvedItems.isEmpty()) {
                // If every item was skipped or refused at the brake stage, nothing is saved and no
                // message is shown.
                return@checkBrakeLimitsAndProceed
            }

            // The closed-number check sees only the brake-approved numbers and amounts. Amounts
            // reduced in a brake dialog are passed in their reduced form.
            val closeCheckItems = approvedItems.map { CloseNumberStore.Entry(it.number, it.amount) }

            CloseNumberStore.checkEntriesForClosedNumbers(this, closeCheckItems) { allowed, blocked ->

            if (blocked.isNotEmpty()) {

                val blockedNums = blocked.map { it.number }.distinct().joinToString(", ")

                // When every entry is closed there is nothing left to save, so the user only gets
                // a notice.
                if (allowed.isEmpty()) {

                    AlertDialog.Builder(this)
                        .setTitle("ပိတ်ဂဏန်း")
                        .setMessage("$blockedNums သည် ပိတ်ဂဏန်းဖြစ်လို့ မရပါ")
                        .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                        .setCancelable(false)
                        .show()

                    return@checkEntriesForClosedNumbers
                }

                AlertDialog.Builder(this)

                    .setTitle("ပိတ်ဂဏန်း တွေ့ရှိပါသည်")

                    .setMessage("ပိတ်ဂဏန်း: $blockedNums\n\nဆက်လက်ထည့်သွင်းလိုပါသလား?")

                    .setPositiveButton("ယူပါမယ်") { dialog, _ ->

                        dialog.dismiss()

                        // Removes entries with a blocked number from the on-screen groups,
                        // whatever their amount.
                        val blockedNumbers = blocked.map { it.number }.toSet()

                        groupedData.forEach { (_, list) ->
                            list.removeAll { blockedNumbers.contains(it.number) }
                        }

                        // Groups emptied by that removal are dropped from both collections. The
                        // key list is copied with toList first, so groupedData is not changed
                        // while its keys are being iterated. notifyDataSetChanged is used because
                        // several rows may go at once.
                        groupedData
                            .filterValues { it.isEmpty() }
                            .keys
                            .toList()
                            .forEach { key ->
                                val idx = displayKeys.indexOf(key)
                                if (idx >= 0) {
                                    displayKeys.removeAt(idx)
                                    groupedData.remove(key)
                                }
                            }

                        adapter.notifyDataSetChanged()
                        updateTotal()

                        // The saved set is the brake-approved items whose number and amount pair
                        // appear in allowed. For example, with approved (12,500) and (34,300) and
                        // allowed (34,300), only (34,300) is sent.
                        val finalItems = approvedItems.filter { item ->

                            allowed.any {
                                it.number == item.number &&
                                        it.amount == item.amount
                            }
                        }

                        val totalAmount =
                            finalItems.sumOf { it.amount }

                        Log.d(
                            "ClipboardSave",
                            "Items: ${finalItems.size}, Total: $totalAmount"
                        )

                        // The progress dialog cannot be cancelled. proceedWithSave dismisses it on
                        // every outcome, including failures.
                        val progress = AlertDialog.Builder(this)
                            .setMessage("သိမ်းဆည်းနေပါသည်...")
                            .setCancelable(false)
                            .create()

                        progress.show()

                        proceedWithSave(finalItems, totalAmount, progress)

                    }

                    .setNegativeButton("မယူပါ") { dialog, _ ->

                        dialog.dismiss()
                    }

                    .setCancelable(false)
                    .show()
            }

            else {

                // With no closed numbers, the brake-approved list is saved as it is, with no
                // further prompt.
                val totalAmount = approvedItems.sumOf { it.amount }

                Log.d(
                    "ClipboardSave",
                    "Items: ${approvedItems.size}, Total: $totalAmount"
                )

                val progress = AlertDialog.Builder(this)
                    .setMessage("သိမ်းဆည်းနေပါသည်...")
                    .setCancelable(false)
                    .create()

                progress.show()

                proceedWithSave(approvedItems, totalAmount, progress)
            }
        }
        }
    }

    /**
     * Check brake limits for each number and remove/split items that exceed limits
     */
    private fun checkBrakeLimitsAndProceed(items: List<ParsedItem>, onApproved: (List<ParsedItem>) -> Unit) {
        
        // Items are taken from the front one at a time. Dialog buttons call processNext to
        // continue, so the user settles each over-limit item before the next is looked at. Items
        // within the limit continue straight away.
        val itemsToCheck = items.toMutableList()
        val approvedItems = mutableListOf<ParsedItem>()
        // Counted on copies, so a declined or failed save leaves the fetched amounts for a retry
        val totalAmounts = totalAmounts.toMutableMap()
        val userAmounts = userAmounts.toMutableMap()
        
        fun processNext() {
            if (itemsToCheck.isEmpty()) {
                onApproved(approvedItems)
                return
            }
            
            val item = itemsToCheck.removeAt(0)
            val number = item.number.padStart(3, '0')
            
            // Collect every active brake: per-number, global, agent and sub-user
            val perNumberBrake = brakeLimits[number] ?: 0
            val effectiveLimits = mutableListOf<Int>()
            if (perNumberBrake > 0) effectiveLimits.add(perNumberBrake)
            if (globalBrake > 0) effectiveLimits.add(globalBrake)
            if (agentBrake > 0) effectiveLimits.add(agentBrake)
            if (subUserBrake > 0) effectiveLimits.add(subUserBrake)
            
            // If no brake applies to this number, don't restrict
            if (effectiveLimits.isEmpty()) {
                approvedItems.add(item)
                processNext()
                return
            }
            
            // The tightest brake applies
            val brakeLimit = effectiveLimits.minOrNull() ?: Int.MAX_VALUE
            
            // ON mode counts this user's amounts, otherwise the overall totals
            val currentAmount = if (isOnMode) {
                userAmounts[number] ?: 0
            } else {
                totalAmounts[number] ?: 0
            }
            
            // The result is never below 0, so the first branch below covers a number at its limit
            // or past it. Example: brakes of 5000 per number, 10000 global and 3000 sub-user give
            // a limit of 3000; with 2000 already counted, 1000 remains.
            val remaining = (brakeLimit - currentAmount).coerceAtLeast(0)
            
            when {
                // The only choice is to acknowledge the warning. The item is dropped and nothing
                // is added to the counts.
                remaining <= 0 -> {
                    // Brake full for this number - already at limit
                    AlertDialog.Builder(this)
                        .setTitle("သတိပေးချက်")
                        .setMessage("${item.number} ${item.amount} မရတော့ပါ")
                        .setPositiveButton("ကောင်းပါပီ") { d, _ ->
                            d.dismiss()
                            processNext()
                        }
                        .setCancelable(false)
                        .show()
                }
                // Continuing the example, an item of 1500 with 1000 remaining is offered at 1000.
                // Accepting adds a reduced copy with the same originalText and adds 1000 to the
                // count, leaving 0 for any later item with that number.
                item.amount > remaining -> {
                    // Over brake - ask to adjust
                    AlertDialog.Builder(this)
                        .setTitle("သတိပေးချက်")
                        .setMessage("${item.number} $remaining ပဲရပါမယ်")
                        .setPositiveButton("ယူပါမယ်") { d, _ ->
                            d.dismiss()
                            // The reduced item exists only in approvedItems. The matching group in
                            // groupedData keeps its original amount.
                            val adjustedItem = ParsedItem(item.number, remaining, item.originalText)
                            approvedItems.add(adjustedItem)
                            
                            // Update amounts
                            if (isOnMode) {
                                userAmounts[number] = (userAmounts[number] ?: 0) + remaining
                            } else {
                                totalAmounts[number] = (totalAmounts[number] ?: 0) + remaining
                            }
                            
                            processNext()
                        }
                        .setNegativeButton("မယူပါ") { d, _ ->
                            d.dismiss()
                            // Skip this item
                            processNext()
                        }
                        .setCancelable(false)
                        .show()
                }
                else -> {
                    // Within limit - add to approved
                    approvedItems.add(item)
                    
                    // Update amounts
                    if (isOnMode) {
                        // Adding to the copied count makes later items with the same number see
                        // this one. For example, two items of 800 under a remaining 1000 give 800
                        // approved, then only 200 offered for the second.
                        userAmounts[number] = (userAmounts[number] ?: 0) + item.amount
                    } else {
                        totalAmounts[number] = (totalAmounts[number] ?: 0) + item.amount
                    }
                    
                    processNext()
                }
            }
        }
        
        // The first call starts the chain. onApproved runs once, after the last item is handled,
        // and it receives every approved item, including reduced ones.
        processNext()
    }

    /**
     * Sends each item as a number and amount object inside one JSON array, along with the ids, the
     * total and the session, as a form body. The UI is touched only through runOnUiThread. The
     * activity closes with RESULT_OK only on HTTP 200 with status "success".
     */
    internal fun proceedWithSave(allItems: List<ParsedItem>, totalAmount: Int, progressDialog: androidx.appcompat.app.AlertDialog) {
        val itemsJson = JSONArray()

        for (item in allItems) {
            val itemObj = JSONObject()
            itemObj.put("number", item.number)
            itemObj.put("amount", item.amount)
            itemsJson.put(itemObj)
        }

        Log.d("ClipboardSave", "Items JSON: $itemsJson")

        Thread {
            var connection: HttpURLConnection? = null

            try {

                val url = URL("https://lottery.example/backend/add_voucher.php")

                connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "POST"

                connection.doOutput = true

                connection.connectTimeout = 15000

                connection.readTimeout = 15000

                connection.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded"
                )

                // The JSON array and the session name are URL-encoded because they can contain
                // characters that break form encoding. The numeric fields need no encoding.
                val postData =
                    "sub_user_id=$subUserId" +
                            "&parent_user_id=$parentUserId" +
                            "&total_amount=$totalAmount" +
                            "&items=${URLEncoder.encode(itemsJson.toString(), "UTF-8")}" +
                            "&session_id=$sessionId" +
                            "&session_name=${URLEncoder.encode(sessionName, "UTF-8")}"

                Log.d("ClipboardSave", "Sending request...")
                Log.d("ClipboardSave", "Post data length: ${postData.length}")

                connection.outputStream.use {

                    it.write(postData.toByteArray())
                    it.flush()
                }

                val responseCode = connection.responseCode

                Log.d("ClipboardSave", "Response code: $responseCode")

                // The error stream can be null on a failed response, and the fallback text keeps
                // the log line filled in.
                val responseText = if (responseCode == 200) {

                    connection.inputStream.bufferedReader().use {
                        it.readText()
                    }

                } else {

                    connection.errorStream?.bufferedReader()?.use {
                        it.readText()
                    } ?: "No error details"
                }

                Log.d("ClipboardSave", "Response: $responseText")

                runOnUiThread {

                    // The dialog is dismissed before the result is examined, so it closes whether
                    // the save worked or not.
                    progressDialog.dismiss()

                    if (responseCode == 200) {

                        try {

                            val json = JSONObject(responseText)

                            if (json.optString("status") == "success") {

                                Toast.makeText(
                                    this,
                                    "သိမ်းဆည်းပြီးပါပြီ",
                                    Toast.LENGTH_SHORT
                                ).show()

                                setResult(RESULT_OK)

                                finish()

                            } else {

                                val msg = json.optString("message", "Unknown error")

                                Toast.makeText(
                                    this,
                                    "Error: $msg",
                                    Toast.LENGTH_LONG
                                ).show()

                                Log.e("ClipboardSave", "Server error: $msg")
                            }

                        } catch (e: JSONException) {

                            // A 200 response whose body is not JSON ends up here. The activity
                            // stays open so the user can try again.
                            Toast.makeText(
                                this,
                                "Invalid server response",
                                Toast.LENGTH_LONG
                            ).show()

                            Log.e("ClipboardSave", "JSON parse error: ${e.message}")
                            Log.e("ClipboardSave", "Raw response: $responseText")
                        }

                    } else {

                        Toast.makeText(
                            this,
                            "Server error: $responseCode",
                            Toast.LENGTH_LONG
                        ).show()

                        Log.e("ClipboardSave", "HTTP error $responseCode: $responseText")
                    }
                }

            } catch (e: java.net.SocketTimeoutException) {

                Log.e("ClipboardSave", "Timeout: ${e.message}")

                runOnUiThread {

                    progressDialog.dismiss()

                    Toast.makeText(
                        this,
                        "Connection timeout. Check internet.",
                        Toast.LENGTH_LONG
                    ).show()
                }

            } catch (e: java.net.UnknownHostException) {

                Log.e("ClipboardSave", "Unknown host: ${e.message}")

                runOnUiThread {

                    progressDialog.dismiss()

                    Toast.makeText(
                        this,
                        "Cannot reach server. Check internet.",
                        Toast.LENGTH_LONG
                    ).show()
                }

            } catch (e: Exception) {

                Log.e(
                    "ClipboardSave",
                    "Exception: ${e.javaClass.simpleName} - ${e.message}"
                )

                e.printStackTrace()

                runOnUiThread {

                    progressDialog.dismiss()

                    Toast.makeText(
                        this,
                        "Error: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }

            } finally {

                // The finally block runs after success or any caught exception, so the connection
                // is always released.
                connection?.disconnect()
            }

        }.start()
    }

    /**
     * Removes the whole group under the key, then tells the adapter that this row went away and
     * the rows after it moved.
     */
    private fun showDeleteDialog(position: Int, key: String) {

        AlertDialog.Builder(this)

            .setTitle("ဖျက်ရန် အတည်ပြုပါ")

            .setMessage("'$key' ကို ဖျက်မည်လား?")

            .setPositiveButton("ဖျက်မည်") { _, _ ->

                groupedData.remove(key)

                displayKeys.removeAt(position)

                adapter.notifyItemRemoved(position)

                adapter.notifyItemRangeChanged(
                    position,
                    displayKeys.size
                )

                updateTotal()

                Toast.makeText(
                    this,
                    "ဖျက်ပြီးပါပြီ",
                    Toast.LENGTH_SHORT
                ).show()
            }

            .setNegativeButton("မလုပ်တော့ပါ", null)

            .show()
    }

    /**
     * Draws one row per key, showing the original text and the sum of that group's amounts.
     * Because keys and data are the activity's own collections, the row count and contents follow
     * them once the adapter is notified.
     */
    inner class SummaryAdapter(
        private val keys: List<String>,
        private val data: Map<String, List<ParsedItem>>,
        private val onClick: (Int, String) -> Unit
    ) : RecyclerView.Adapter<SummaryAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {

            val tvOriginal: TextView =
                view.findViewById(R.id.tvOriginalText)

            val tvAmount: TextView =
                view.findViewById(R.id.tvGroupAmount)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

            val view = LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.item_clipboard_summary,
                    parent,
                    false
                )

            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            val key = keys[position]

            // A key with no group is drawn with a total of 0 rather than failing.
            val items = data[key] ?: emptyList()

            val total = items.sumOf { it.amount }

            holder.tvOriginal.text = key

            holder.tvAmount.text =
                DecimalFormat("#,###").format(total)

            holder.itemView.setOnClickListener {

                // adapterPosition is read when the click happens, so the index matches the row's
                // position at that moment even after earlier rows were removed.
                onClick(
                    holder.adapterPosition,
                    key
                )
            }

            holder.itemView.setOnLongClickListener {

                // Here the position is the one captured when the row was bound.
                showDeleteDialog(position, key)

                true
            }
        }

        override fun getItemCount() = keys.size
    }
}
