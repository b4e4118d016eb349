/*
 * Hosts a Compose keypad for entering number and amount items and sends them to a backend, either
 * as a new voucher or as additions to an existing one. On create it reads user, voucher and
 * session ids from the Intent and hierarchy ids from SharedPreferences, then starts three
 * background GET requests. Their JSON replies are posted back to the main thread and parsed into
 * the closed-number list, the closed front-digit list, per-number limits, running totals and
 * hierarchy limits. The keypad calls checkBreakLimitForNumber before accepting each entry and
 * reports added, removed and cleared items, so localPendingAmounts tracks unsaved entries. Saving
 * posts the items on a worker thread; a success reply plays a tone and finishes the activity.
 */
package com.synerel.two_d_online.keypad

import android.app.AlertDialog
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.synerel.two_d_online.ledger.AppState
import java.net.URL
import java.net.URLEncoder

/**
 * Validation state is held in the fields below and read synchronously by checkBreakLimitForNumber,
 * so a check made before a fetch returns sees empty lists and zero limits and lets the entry
 * through.
 */
class KeypadActivity : ComponentActivity() {

    /**
     * Read from the Intent in onCreate, with 0 when the extra is absent; saveVoucher is only
     * reached when this is positive.
     */
    private var subUserId = 0
    /**
     * Script names are appended directly to this prefix, so it must keep its trailing slash.
     */
    private val BASE_URL = "https://app-server.example/backend/"

    // Stored closed numbers for local brake validation
    private val closedNumbers = mutableListOf<String>()

    // Stored front digit numbers for local front validation
    private val frontNumbers = mutableListOf<String>()

    // Stored break amounts for local validation (number -> max_amount)
    private val breakAmounts = mutableMapOf<String, Int>()

    // Stored total amounts for local validation (number -> current_total)
    private val totalAmounts = mutableMapOf<String, Int>()

    // Stored per-user amounts for local validation (number -> user's vouchers total)
    private val userAmounts = mutableMapOf<String, Int>()

    // Local pending amounts - tracks items added in current session (not yet saved to server)
    private val localPendingAmounts = mutableMapOf<String, Int>()

    // Global brake limit
    private var globalBreakAmount = 0

    // Current session info
    private var sessionId = 0
    /**
     * Shown on the keypad screen and sent URL-encoded with each new voucher.
     */
    private var sessionName = ""

    // Hierarchy brake limits
    private var agentId = 0
    /**
     * Read from preferences with 0 as the default; it is sent in every fetch query and in the
     * new-voucher form.
     */
    private var adminId = 0
    /**
     * These two limits and globalBreakAmount are set only by parseHierarchyBrakeLimits; zero or
     * below means that level adds no limit.
     */
    private var agentBrakeLimit = 0
    private var subUserBrakeLimit = 0

    // Whether current session is on-mode (true) or wayback (false)
    private var isOnMode = true

    /**
     * Null when construction fails, and every use goes through ?. so a missing tone is skipped;
     * released in onDestroy.
     */
    private var toneGenerator: ToneGenerator? = null

    /**
     * The ids are assigned before the fetches start, because the fetch URLs read sessionId,
     * adminId, agentId and subUserId when they are built on the worker thread.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get data from Intent
        subUserId = intent.getIntExtra("sub_user_id", 0)
        val subUserName = intent.getStringExtra("sub_user_name") ?: ""
        val parentUserId = intent.getIntExtra("parent_user_id", 0)
        // With is_add_to_voucher false or voucherId 0, saving creates a new voucher instead of
        // adding to this one.
        val voucherId = intent.getIntExtra("voucher_id", 0)
        val isAddToVoucher = intent.getBooleanExtra("is_add_to_voucher", false)

        // Get session info from intent
        sessionId = intent.getIntExtra("session_id", 0)
        sessionName = intent.getStringExtra("session_name") ?: ""

        // Get hierarchy IDs from SharedPreferences
        val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        // USER_ID defaults to parentUserId when the key is missing, and a stored 0 also falls back
        // to it; for example USER_ID 0 and parent 12 give agentId 12.
        adminId = prefs.getInt("ADMIN_ID", 0)
        agentId = prefs.getInt("USER_ID", parentUserId)
        if (agentId == 0) agentId = parentUserId

        // Fetch closed numbers, front numbers, and break amounts for local validation
        fetchClosedNumbers(sessionId)
        // The three fetches run on separate threads, so their replies may be applied in any order.
        fetchFrontNumbers(sessionId)
        fetchHierarchyBrakeLimits()

        setContent {
            MaterialTheme {
                Surface {
                    // A new AppState is created whenever this content is set; the four callbacks
                    // keep localPendingAmounts in step with the screen's unsaved items.
                    KeypadScreen(
                        subUserName = subUserName,
                        sessionName = sessionName,
                        state = AppState(),
                        onBack = { finish() },
                        checkBreakLimit = { number, amount, callback ->
                            checkBreakLimitForNumber(number, amount, callback)
                        },
                        // Callback when an item is added to local pending state
                        onItemsAdded = { number, amount ->
                            val paddedNumber = number.padStart(3, '0')
                            localPendingAmounts[paddedNumber] =
                                (localPendingAmounts[paddedNumber] ?: 0) + amount
                        },
                        // Callback when an item is removed (for refund)
                        onItemsRemoved = { number, amount ->
                            val paddedNumber = number.padStart(3, '0')
                            localPendingAmounts[paddedNumber] =
                                ((localPendingAmounts[paddedNumber] ?: 0) - amount).coerceAtLeast(0)
                        },
                        onClearAll = {
                            localPendingAmounts.clear()
                        },
                        onSaveAction = { batches, _, _ ->
                            val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
                            val isUserActive = prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)

                            if (!isUserActive) {
                                // A missing account flag counts as active; when it is false
                                // nothing is sent.
                                Toast.makeText(this@KeypadActivity, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                            } else {
                                // A missing session flag also counts as active; the labelled
                                // return leaves the save lambda without sending anything.
                                val isSessionActive = prefs.getBoolean("SELECTED_SESSION_IS_ACTIVE", true)
                                if (!isSessionActive) {
                                    Toast.makeText(this@KeypadActivity, "ရောင်းချိန်ကို ပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                                    return@KeypadScreen
                                }
                                // Combine all pending numbers into a single items list
                            val allItems = batches.flatMap { batch ->
                                batch.numbers.map { it.first to it.second }
                            }
                            // Items are flattened in batch order without merging repeats; for
                            // example batches [("12",100),("34",50)] and [("12",20)] give three
                            // items and a total of 170.
                            val totalAmount = batches.sumOf { batch ->
                                batch.numbers.sumOf { it.second }
                            }

                            // An empty batch list only shows a message.
                            if (batches.isNotEmpty()) {
                                // The add-to-voucher path needs both the flag and a positive
                                // voucher id; otherwise a new voucher is attempted.
                                if (isAddToVoucher && voucherId > 0) {
                                    // Add items to existing voucher
                                    addItemsToVoucher(voucherId, allItems, totalAmount)
                                } else {
                                    // Both ids must be positive before a new voucher is posted.
                                    if (subUserId > 0 && parentUserId > 0) {
                                        saveVoucher(
                                            subUserId = subUserId,
                                            parentUserId = parentUserId,
                                            items = allItems,
                                            totalAmount = totalAmount,
                                            sessionId = sessionId,
                                            sessionName = sessionName
                                        )
                                    } else {
                                        Toast.makeText(
                                            this@KeypadActivity,
                                            "User ID not found",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            } else {
                                Toast.makeText(
                                    this@KeypadActivity,
                                    "စာရင်းထည့်ပါ",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            } // end else (session active check)
                        }
                    )
                }
            }
        }

        // Initialize sound
        try {
            // Created after setContent on the music stream at volume 100; a constructor exception
            // leaves the field null.
            toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
        } catch (e: Exception) {
            // Sound init failed
            toneGenerator = null
        }
    }

    /**
     * This also runs right after onCreate, so on first start the hierarchy limits are requested
     * twice.
     */
    override fun onResume() {
        super.onResume()
        // Refresh hierarchy brake limits when returning to screen
        fetchHierarchyBrakeLimits()
    }

    /**
     * Check if adding [requestedAmount] for [number] would exceed break limit.
     */
    private fun checkBreakLimitForNumber(
        number: String,
        requestedAmount: Int,
        callback: (allowed: Boolean, adjustedAmount: Int, message: String, isCapped: Boolean) -> Unit
    ) {
        // Padding gives the key form used by every map and list, for example "5" becomes "005" and
        // "12" becomes "012".
        val paddedNumber = number.padStart(3, '0')

        // Check if number is closed
        if (closedNumbers.contains(paddedNumber) || closedNumbers.contains(number)) {
            callback(false, 0, "$number သည် ပိတ်ထားသော ဂဏန်းဖြစ်ပါသည်", false)
            return
        }

        // Check if number belongs to a closed front digit
        if (number.length >= 2) {
            val frontDigit = number.substring(0, 1)
            if (frontNumbers.contains(frontDigit)) {
                callback(false, 0, "$number သည် ထိပ်ပိတ်ထားသော ဂဏန်းဖြစ်ပါသည်", false)
                return
            }
        }

        // Collect ALL applicable break limits (per-number, hierarchy, global)
        // and use the MINIMUM as the strictest limit.
        val allLimits = mutableListOf<Int>()

        // Level 1: Per-number brake limit
        val numberBreakAmount = breakAmounts[paddedNumber] ?: 0
        // Looked up under the padded key, matching how parseHierarchyBrakeLimits stores it.
        if (numberBreakAmount > 0) allLimits.add(numberBreakAmount)

        // Level 2: Global brake amount
        if (globalBreakAmount > 0) allLimits.add(globalBreakAmount)

        // Level 3: Agent brake limit
        if (agentBrakeLimit > 0) allLimits.add(agentBrakeLimit)

        // Level 4: Sub-user brake limit
        if (subUserBrakeLimit > 0) allLimits.add(subUserBrakeLimit)

        // With no positive limit at any level, the full amount is allowed.
        if (allLimits.isEmpty()) {
            callback(true, requestedAmount, "", false)
            return
        }

        // The list is non-empty here, so the fallback is never used and the strictest limit wins.
        val breakAmount = allLimits.minOrNull() ?: Int.MAX_VALUE

        // On-mode: deduct per-user amounts
        // Way-back mode: deduct total amounts
        val currentTotal = if (isOnMode) {
            // On-mode compares against this user's own total for the number, while other modes
            // compare against the combined total.
            userAmounts[paddedNumber] ?: 0
        } else {
            totalAmounts[paddedNumber] ?: 0
        }

        // Add local pending amounts from current session (items added but not yet saved to server)
        val localPending = localPendingAmounts[paddedNumber] ?: 0
        // Unsaved entries from this screen count toward the limit, so repeated entries cannot each
        // use the full remaining amount.
        val adjustedTotal = currentTotal + localPending

        // For example, a per-number limit of 5000 and an agent limit of 3000 give 3000; a total of
        // 1800 plus 700 pending leaves 500, so a request of 800 is capped to 500 and a request of
        // 400 passes unchanged.
        val remaining = (breakAmount - adjustedTotal).coerceAtLeast(0)


        // A full limit rejects the entry with amount 0; the suffix is added only outside on-mode,
        // where the combined total was used.
        if (remaining <= 0) {
            val modeInfo = if (!isOnMode) " (စုပေါင်း)" else ""

            callback(false, 0, "$number သည် ဘရိတ် ပြည့်နေပါသည်$modeInfo", false)
        } else if (requestedAmount > remaining) {
            val cappedMessage = "$number : $remaining Ks ပဲရပါမယ်"
            callback(true, remaining, cappedMessage, true)
        } else {
            callback(true, requestedAmount, "", false)
        }
    }

    /**
     * Fetch hierarchy brake limits: agent, sub-user, global admin level.
     * Also get current totals and existing closed numbers.
     */
    private fun fetchHierarchyBrakeLimits() {
        // Each call makes its own single-thread executor; shutdown after execute lets the queued
        // task finish and then ends the thread, and the Handler moves parsing onto the main thread
        // where the collections are changed.
        val executor = java.util.concurrent.Executors.newSingleThreadExecutor()
        val handler = android.os.Handler(Looper.getMainLooper())
        val sdfDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        // The date is formatted in the device's default time zone, with US locale so digits stay
        // ASCII.
        val currentDate = sdfDate.format(java.util.Date())

        executor.execute {
            try {
                // Every query value is an Int or the formatted date, so none is URL-encoded.
                val urlString = "${BASE_URL}get_brake_limits.php?date=$currentDate&session_id=$sessionId&admin_id=$adminId&agent_id=$agentId&sub_user_id=$subUserId"
                val url = URL(urlString)
                val connection = url.openConnection() as java.net.HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                // A non-200 reply or any exception leaves the earlier limits and totals in place.
                if (connection.responseCode == 200) {
                    val jsonString = connection.inputStream.bufferedReader().use { it.readText() }
                    handler.post { parseHierarchyBrakeLimits(jsonString) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    /**
     * The maps are cleared only after the reply parses and reports success; an exception after
     * that point leaves them partly refilled.
     */
    private fun parseHierarchyBrakeLimits(jsonString: String) {
        try {
            val json = org.json.JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                // Clear old data
                breakAmounts.clear()
                totalAmounts.clear()
                userAmounts.clear()

                // Parse brake_limits
                if (json.has("brake_limits") && !json.isNull("brake_limits")) {
                    val limits = json.getJSONObject("brake_limits")
                    val keys = limits.keys()
                    while (keys.hasNext()) {
                        val number = keys.next()
                        val limitData = limits.getJSONObject(number)
                        // Entries with a limit of zero or less are not stored, so that number
                        // falls back to the other levels.
                        val brakeLimit = limitData.optInt("brake_limit", 0)
                        if (brakeLimit > 0) {
                            breakAmounts[number.padStart(3, '0')] = brakeLimit
                        }
                    }
                }

                // Parse hierarchy-level brake limits
                agentBrakeLimit = json.optInt("agent_brake", 0)
                subUserBrakeLimit = json.optInt("sub_user_brake", 0)
                globalBreakAmount = json.optInt("global_brake", 0)

                // Parse on-mode flag
                isOnMode = json.optBoolean("is_on_mode", true)

                // Parse total_amounts
                if (json.has("total_amounts") && !json.isNull("total_amounts")) {
                    val totals = json.getJSONObject("total_amounts")
                    val keys = totals.keys()
                    while (keys.hasNext()) {
                        val number = keys.next()
                        // getInt throws on a value that is not numeric, which ends parsing through
                        // the catch below.
                        val total = totals.getInt(number)
                        totalAmounts[number.padStart(3, '0')] = total
                    }
                }

                // Parse user_amounts
                if (json.has("user_amounts") && !json.isNull("user_amounts")) {
                    val userAmts = json.getJSONObject("user_amounts")
                    val keys = userAmts.keys()
                    while (keys.hasNext()) {
                        val number = keys.next()
                        val amount = userAmts.getInt(number)
                        userAmounts[number.padStart(3, '0')] = amount
                    }
                }

                // Parse closed numbers from this call too
                if (json.has("closed_numbers")) {
                    val closedArray = json.getJSONArray("closed_numbers")
                    for (i in 0 until closedArray.length()) {
                        val num = closedArray.getString(i).padStart(3, '0')
                        if (!closedNumbers.contains(num)) {
                            closedNumbers.add(num)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fetch current closed numbers for the admin from the server
     */
    private fun fetchClosedNumbers(sessionId: Int) {
        val executor = java.util.concurrent.Executors.newSingleThreadExecutor()
        val handler = android.os.Handler(Looper.getMainLooper())
        val sdfDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        val currentDate = sdfDate.format(java.util.Date())

        executor.execute {
            try {
                // This request and the front-number request send only date, session and admin,
                // unlike the hierarchy request.
                val urlString = "${BASE_URL}get_closed_numbers.php?date=$currentDate&session_id=$sessionId&admin_id=$adminId"
                val url = URL(urlString)
                val connection = url.openConnection() as java.net.HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000

                if (connection.responseCode == 200) {
                    val jsonString = connection.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        parseClosedNumbers(jsonString)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    /**
     * The clear happens only after the text parses as JSON, so malformed text keeps the old list,
     * while valid JSON without success status leaves it empty.
     */
    private fun parseClosedNumbers(jsonString: String) {
        try {
            val json = org.json.JSONObject(jsonString)
            closedNumbers.clear()
            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val dataArray = json.getJSONArray("data")
                for (i in 0 until dataArray.length()) {
                    // getString throws when an element lacks "number", which stops the loop and
                    // keeps only the entries added so far.
                    val num = dataArray.getJSONObject(i).getString("number")
                    // Store in padded format for matching
                    closedNumbers.add(num.padStart(3, '0'))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fetch closed front digit numbers for local validation
     */
    private fun fetchFrontNumbers(sessionId: Int) {
        val executor = java.util.concurrent.Executors.newSingleThreadExecutor()
        val handler = android.os.Handler(Looper.getMainLooper())
        val sdfDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        val currentDate = sdfDate.format(java.util.Date())

        executor.execute {
            try {
                val urlString = "${BASE_URL}get_front_numbers.php?date=$currentDate&session_id=$sessionId&admin_id=$adminId"
                val url = URL(urlString)
                val connection = url.openConnection() as java.net.HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000

                if (connection.responseCode == 200) {
                    val jsonString = connection.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        parseFrontNumbers(jsonString)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    private fun parseFrontNumbers(jsonString: String) {
        try {
            val json = org.json.JSONObject(jsonString)
            // Same clear-then-fill order as parseClosedNumbers.
            frontNumbers.clear()
            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val dataArray = json.getJSONArray("data")
                for (i in 0 until dataArray.length()) {
                    // Stored unpadded, because checkBreakLimitForNumber matches them against a
                    // single first character.
                    frontNumbers.add(dataArray.getJSONObject(i).getString("number"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Add items to an existing voucher
     */
    private fun addItemsToVoucher(voucherId: Int, items: List<Pair<String, Int>>, totalAmount: Int) {
        // Runs the POST on its own worker thread and posts every outcome, including errors, back
        // to the main thread as a toast or via handleAddItemsResponse.
        val executor = java.util.concurrent.Executors.newSingleThreadExecutor()
        val handler = android.os.Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}add_voucher_items.php")
                val connection = url.openConnection() as java.net.HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 5000
                connection.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded"
                )

                // Build items JSON array
                val itemsArray = org.json.JSONArray()
                // Each pair becomes an object with number and amount keys, sent as one URL-encoded
                // form field.
                for (item in items) {
                    val jsonItem = org.json.JSONObject()
                    jsonItem.put("number", item.first)
                    jsonItem.put("amount", item.second)
                    itemsArray.put(jsonItem)
                }

                val data =
                    "voucher_id=$voucherId&items=${URLEncoder.encode(itemsArray.toString(), "UTF-8")}"

                val writer =
                    java.io.OutputStreamWriter(connection.outputStream)
                writer.write(data)
                writer.flush()
                writer.close()

                // Reading the response code waits for the server's reply after the body is
                // written.
                val responseCode = connection.responseCode
                if (responseCode == 200) {
                    val jsonString = connection.inputStream.bufferedReader().use { it.readText() }
                    // The count shown is the number of pairs sent, which can repeat a number.
                    handler.post { handleAddItemsResponse(jsonString, items.size) }
                } else {
                    handler.post {
                        Toast.makeText(
                            this@KeypadActivity,
                            "Server Error: $responseCode",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(
                        this@KeypadActivity,
                        "Network Error: ${e.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Runs on the main thread; success shows the added count, plays a tone and closes the screen,
     * while any other status shows the server message or a default.
     */
    private fun handleAddItemsResponse(jsonString: String, itemCount: Int) {
        try {
            val json = org.json.JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                Toast.makeText(
                    this,
                    "စာရင်း $itemCount ခု ထပ်တိုးပြီးပါပြီ",
                    Toast.LENGTH_SHORT
                ).show()
                try {
                    // A 200 ms acknowledgement tone; any exception from it is ignored so the
                    // screen still closes.
                    toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 200)
                } catch (_: Exception) {
                }
                // Closing the activity drops localPendingAmounts along with it.
                finish()
            } else {
                val msg = if (json.has("message")) json.getString("message") else "Error adding items"
                Toast.makeText(
                    this,
                    msg,
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    private fun saveVoucher(
        subUserId: Int,
        parentUserId: Int,
        items: List<Pair<String, Int>>,
        totalAmount: Int,
        sessionId: Int,
        sessionName: String
    ) {
        // Follows the same worker-thread and main-thread pattern as addItemsToVoucher, using the
        // new-voucher endpoint.
        val executor = java.util.concurrent.Executors.newSingleThreadExecutor()
        val handler = android.os.Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}add_voucher.php")
                val connection = url.openConnection() as java.net.HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 5000
                connection.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded"
                )

                val itemsArray = org.json.JSONArray()
                for (item in items) {
                    val jsonItem = org.json.JSONObject()
                    jsonItem.put("number", item.first)
                    jsonItem.put("amount", item.second)
                    itemsArray.put(jsonItem)
                }

                // Only sessionName and the items JSON are URL-encoded; the other fields are
                // integers.
                val data = "sub_user_id=$subUserId&parent_user_id=$parentUserId" +
                        "&total_amount=$totalAmount&session_id=$sessionId" +
                        "&session_name=${URLEncoder.encode(sessionName, "UTF-8")}" +
                        "&admin_id=$adminId" +
                        "&items=${URLEncoder.encode(itemsArray.toString(), "UTF-8")}"

                val writer =
                    java.io.OutputStreamWriter(connection.outputStream)
                writer.write(data)
                writer.flush()
                writer.close()

                val responseCode = connection.responseCode
                if (responseCode == 200) {
                    val jsonString = connection.inputStream.bufferedReader().use { it.readText() }
                    // The local total is passed along as the fallback for the confirmation
                    // message.
                    handler.post { handleSaveResponse(jsonString, totalAmount) }
                } else {
                    handler.post {
                        Toast.makeText(
                            this@KeypadActivity,
                            "Server Error: $responseCode",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(
                        this@KeypadActivity,
                        "Network Error: ${e.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Handles three outcomes: success closes the screen, "rejected" opens a dialog, and any other
     * status shows a toast; unparseable text shows "Invalid Response".
     */
    private fun handleSaveResponse(jsonString: String, totalAmount: Int) {
        try {
            val json = org.json.JSONObject(jsonString)
            val status = json.optString("status", "")

            if (status == "success") {
                val voucherNo = json.optInt("voucher_no", 0)
                // The server's total is preferred; the locally summed total is shown only when
                // that key is absent.
                val finalAmount = json.optInt("total_amount", totalAmount)
                Toast.makeText(
                    this,
                    "စာရင်းတင်ပြီးပါပြီ - Voucher #$voucherNo (စုစုပေါင်း: $finalAmount)",
                    Toast.LENGTH_SHORT
                ).show()
                try {
                    toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 200)
                } catch (_: Exception) {
                }
                finish()
            } else if (status == "rejected") {
                // Voucher rejected - show error dialog
                val message = json.optString("message", "စာရင်းအားလုံး ပိတ်ထားသည် သို့မဟုတ် ဘရိတ်ပြည့်နေသည်")
                // The dialog stays until dismissed and the activity stays open, so the entries can
                // be changed and saved again.
                AlertDialog.Builder(this)
                    .setTitle("မတင်နိုင်ပါ")
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show()
            } else {
                val message = json.optString("message", "Error saving voucher")
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Releases the tone generator's native resources and clears the field so later ?. calls do
     * nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        toneGenerator?.release()
        toneGenerator = null
    }
}
