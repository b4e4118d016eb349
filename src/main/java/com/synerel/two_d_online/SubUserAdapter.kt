/*
 * Shows one list row per sub-user with sales, commission and net figures, and launches per-user
 * screens from the row buttons. The clipboard button opens a dialog where pasted text is parsed by
 * CopyLogic. Valid items pile up across PAST/ADD rounds, while invalid lines stay in the box to be
 * corrected. Opening the dialog starts two background fetches, one for closed and front numbers
 * and one for brake limits; their results are written on the main thread into locals the ADD
 * handler shares. ADD waits for both fetches, then runs the closed-number check and the brake
 * check in that order, and each check may stop the flow through its own dialog. Items that survive
 * are packed into a ParseResult and sent to ClipboardConfirmationActivity.
 */
package com.synerel.two_d_online

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.synerel.two_d_online.utils.CopyLogic
import com.synerel.two_d_online.utils.ParseResult
import com.synerel.two_d_online.utils.ParsedItem

import java.text.DecimalFormat

/**
 * Adapter over a fixed list reference with edit and delete callbacks. The session and account
 * fields are vars that the click listeners read when a button is pressed, not when the row is
 * bound.
 */
class SubUserAdapter(
    private val subUserList: List<SubUser>,
    private val onEdit: (SubUser) -> Unit,
    private val onDelete: (SubUser) -> Unit,
    private var sessionId: Int = 0,
    private var sessionName: String = "",
    private var isSessionActive: Boolean = true,
    private var isAccountActive: Boolean = true
) : RecyclerView.Adapter<SubUserAdapter.ViewHolder>() {

    /**
     * Overwrites the session fields. Listeners read these fields at click time, so rows already on
     * screen use the new values without a rebind. Nothing here notifies the adapter, and no
     * displayed text depends on these values.
     */
    fun updateSession(sessionId: Int, sessionName: String, isSessionActive: Boolean, isAccountActive: Boolean) {
        this.sessionId = sessionId
        this.sessionName = sessionName
        this.isSessionActive = isSessionActive
        this.isAccountActive = isAccountActive
    }

    /**
     * Looks up every view of the item_sub_user row once per inflated row, so binding a recycled
     * holder needs no further findViewById calls.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvCommissionRate: TextView = view.findViewById(R.id.tvCommissionRate)
        val tvTotal: TextView = view.findViewById(R.id.tvTotal)
        val tvCommissionAmt: TextView = view.findViewById(R.id.tvCommissionAmt)
        val tvNet: TextView = view.findViewById(R.id.tvNet)
        val tvId: TextView = view.findViewById(R.id.tvId)
        val btnEdit: ImageView = view.findViewById(R.id.btnEdit)
        val btnClipboard: ImageView = view.findViewById(R.id.btnClipboard)
        val btnAdd: ImageView = view.findViewById(R.id.btnAdd)
        val btnGanan: TextView = view.findViewById(R.id.btnGanan)
        val btnBaungcha: TextView = view.findViewById(R.id.btnBaungcha)
        val btnAkway: TextView = view.findViewById(R.id.btnAkway)
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row view itself; the parent is
     * passed only so the layout params resolve.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_sub_user, parent, false)
        return ViewHolder(view)
    }

    /**
     * Each bind sets every listener again, so a recycled holder never keeps handlers that point at
     * the item it showed before.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = subUserList[position]
        // The "#,###" pattern groups thousands and drops any fraction, e.g. 1234567 becomes
        // "1,234,567" in a locale whose grouping separator is a comma.
        val df = DecimalFormat("#,###")

        // ✅ Display ID
        holder.tvId.text = "ID NO: ${item.displayId}"
        holder.tvName.text = item.username
        holder.tvCommissionRate.text = "${item.commissionRate}%"
        holder.tvTotal.text = df.format(item.totalSales)
        holder.tvCommissionAmt.text = df.format(item.commissionAmount)
        holder.tvNet.text = df.format(item.netAmount)

        // ✅ Ellipsis Menu (Edit / Delete)
        holder.btnEdit.setOnClickListener { view ->
            val popup = PopupMenu(view.context, view)
            // The click listener below matches items by title text, so these two strings and the
            // when branches must stay identical.
            popup.menu.add("ပြင်ဆင်မည်")
            popup.menu.add("ဖျက်မည်")

            // Returning true marks the click as handled; an unmatched title returns false.
            popup.setOnMenuItemClickListener { menuItem ->
                when (menuItem.title) {
                    "ပြင်ဆင်မည်" -> {
                        onEdit(item)
                        true
                    }
                    "ဖျက်မည်" -> {
                        onDelete(item)
                        true
                    }
                    else -> false
                }
            }
            popup.show()
        }

        // ✅ Clipboard Button - Show preview dialog
        holder.btnClipboard.setOnClickListener {
            // The account check runs before the session check, so when both are closed only the
            // account message appears.
            if (!isAccountActive) {
                Toast.makeText(it.context, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!isSessionActive) {
                Toast.makeText(it.context, "ရောင်းချိန် ပိတ်ထားပါသည် စာရင်းတင်မရပါ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The bound position is captured here; the dialog reads subUserList[position] to pick
            // the sub-user.
            showClipboardPreview(it.context, position)
        }

        // ✅ Add Button - Open KeypadActivity
        holder.btnAdd.setOnClickListener {
            // Same gate as the clipboard button: account state first, then session state, each
            // ending the click with a toast.
            if (!isAccountActive) {
                Toast.makeText(it.context, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!isSessionActive) {
                Toast.makeText(it.context, "ရောင်းချိန် ပိတ်ထားပါသည် စာရင်းတင်မရပါ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val context = it.context
            // The session id and name come from the adapter fields as they stand at click time, so
            // a prior updateSession call is reflected.
            val intent = Intent(context, com.synerel.two_d_online.keypad.KeypadActivity::class.java)
            intent.putExtra("sub_user_id", item.id)
            intent.putExtra("sub_user_name", item.username)
            intent.putExtra("parent_user_id", item.parentUserId)
            intent.putExtra("session_id", sessionId)
            intent.putExtra("session_name", sessionName)
            context.startActivity(intent)
        }

        // ✅ Ganan Button - Open CombinedNumbersActivity
        holder.btnGanan.setOnClickListener {
            // Unlike the add and clipboard buttons, btnGanan, btnBaungcha and btnAkway open their
            // screens whatever the account or session state is.
            val context = it.context
            val intent = Intent(context, CombinedNumbersActivity::class.java)
            intent.putExtra("sub_user_id", item.id)
            intent.putExtra("sub_user_name", item.username)
            context.startActivity(intent)
        }

        // ✅ Baungcha Button - Open VoucherListActivity
        holder.btnBaungcha.setOnClickListener {
            val context = it.context
            val intent = Intent(context, VoucherListActivity::class.java)
            intent.putExtra("sub_user_id", item.id)
            intent.putExtra("sub_user_name", item.username)
            context.startActivity(intent)
        }

        // ✅ Akway Button
        holder.btnAkway.setOnClickListener {
            val context = it.context
            val intent = Intent(context, RangeSummaryActivity::class.java)
            intent.putExtra("sub_user_id", item.id)
            intent.putExtra("user_id", item.parentUserId)
            // base_date is added only when a SELECTED_DATE string was saved in UserPrefs;
            // otherwise the extra is left out entirely.
            val selectedDate = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .getString("SELECTED_DATE", null)
            if (selectedDate != null) {
                intent.putExtra("base_date", selectedDate)
            }
            context.startActivity(intent)
        }
    }

    override fun getItemCount() = subUserList.size

    /**
     * Builds the preview dialog entirely in code. Every piece of state for one dialog lives in
     * locals captured by the fetch callbacks and button lambdas, so each opening starts with empty
     * lists, maps and flags.
     */
    private fun showClipboardPreview(context: Context, position: Int) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        val dm = context.resources.displayMetrics
        // Converts 16dp to pixels, e.g. density 2.0 gives 32 px; half of it is used for the
        // smaller gaps.
        val padding = (16 * dm.density).toInt()

        // Create scrollable layout
        val layout = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }

        val tvTitle = TextView(context).apply {
            text = "Clipboard Preview"
            textSize = 18f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(Color.parseColor("#1976D2"))
            setPadding(0, 0, 0, padding / 2)
            // The title view is still created and added to the layout, but it takes no space while
            // GONE.
            visibility = View.GONE // Hide title
        }

        // Add PAST status text view
        val tvPastStatus = TextView(context).apply {
            text = "PAST ကိုနှိပ်ပါ"
            textSize = 14f
            setTextColor(Color.BLUE)
            setPadding(0, 0, 0, padding / 2)
        }

        val editText = EditText(context).apply {
            hint = "Clipboard text will appear here..."
            textSize = 14f
            setTextColor(Color.BLACK)
            setPadding(padding / 2, padding / 2, padding / 2, padding / 2)
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke(1, Color.GRAY)
                cornerRadius = 8f
            }
            gravity = Gravity.TOP or Gravity.START
            // The multi-line flag keeps pasted line breaks, which the parser uses to tell items
            // and invalid lines apart.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 5
        }

        // Wrap EditText in ScrollView
        val scrollView = android.widget.ScrollView(context).apply {
            // Lets the EditText stretch to fill the fixed-height scroll area even when the text is
            // short.
            isFillViewport = true
            addView(editText, android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }
        // Set fixed height for scrollview (400dp)
        scrollView.layoutParams = android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            (400 * context.resources.displayMetrics.density).toInt()
        )

        // Button container
        val buttonContainer = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.END
            // With weightSum 3 and each button at width 0 and weight 1, the three buttons split
            // the row into equal thirds.
            weightSum = 3f
            setPadding(0, padding, 0, 0)
        }

        val btnCancel = Button(context).apply {
            text = "CANCEL"
            layoutParams = android.widget.LinearLayout.LayoutParams(
                0,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }

        val btnPast = Button(context).apply {
            text = "PAST"
            layoutParams = android.widget.LinearLayout.LayoutParams(
                0,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }

        val btnAdd = Button(context).apply {
            text = "ထည့်မယ်"
            layoutParams = android.widget.LinearLayout.LayoutParams(
                0,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }

        buttonContainer.addView(btnCancel)
        buttonContainer.addView(btnPast)
        buttonContainer.addView(btnAdd)

        layout.addView(tvTitle)
        layout.addView(tvPastStatus)
        layout.addView(scrollView)
        layout.addView(buttonContainer)

        // With setCancelable(false), back presses and outside touches do nothing; only CANCEL or a
        // completed check closes the dialog.
        val dialog = AlertDialog.Builder(context)
            .setView(layout)
            .setCancelable(false) // Disable outside touch dismissal
            .create()
        
        // Valid items kept across PAST/ADD rounds
        val accumulatedValidItems = ArrayList<ParsedItem>()
        
        // Async state for closed and front numbers
        val closedNumbers = mutableListOf<String>()
        // Both lists are filled by the closed-number fetch on the main thread and read by isClosed
        // during the ADD check.
        val frontNumbers = mutableListOf<String>()
        
        // Brake limits state
        val brakeLimits = mutableMapOf<String, Int>()
        // globalBrake and isOnMode are reassigned by the brake fetch callback; because they are
        // captured vars, the ADD handler sees the latest values.
        var globalBrake = 0
        var isOnMode = false
        // totalAmounts holds overall sales per three-digit number, and userAmounts holds this
        // sub-user's sales; isOnMode decides which one the brake check uses.
        val totalAmounts = mutableMapOf<String, Int>()
        val userAmounts = mutableMapOf<String, Int>()
        // True until the closed numbers fetch has completed
        var isFetching = true
        // Set in the brake callback on every outcome, because fetchBrakeLimits calls onComplete
        // with (0, false) on failure too.
        var brakeFetched = false
        
        // Get sub-user info for fetching brake limits
        val currentSubUser = subUserList[position]
        // Session and user ids are read once when the dialog opens, so the brake fetch and the
        // final intent refer to the same sub-user.
        val currentSessionId = sessionId
        val currentParentUserId = currentSubUser.parentUserId
        val currentSubUserId = currentSubUser.id
        
        // Fetch brake limits
        fetchBrakeLimits(
            context,
            currentSessionId,
            currentParentUserId,
            currentSubUserId,
            brakeLimits,
            totalAmounts,
            userAmounts
        ) { global, onMode ->
            globalBrake = global
            // Written on the main thread through handler.post, the same thread as the ADD handler,
            // so the shared state needs no locking.
            isOnMode = onMode
            brakeFetched = true
            // Only logs when the closed-number fetch has already finished; neither fetch waits for
            // the other.
            if (!isFetching) {
                Log.d("SubUserAdapter", "All data fetched")
            }
        }
        
        // Fetch closed numbers
        fetchClosedNumbers(
            context,
            sessionId,
            closedNumbers,
            frontNumbers
        ) {
            // Callback when closed numbers are fetched
            isFetching = false
            // This callback runs only after both the full and front requests have finished or
            // failed.
            Log.d("SubUserAdapter", "Closed numbers: ${closedNumbers.size}, Front numbers: ${frontNumbers.size}")
        }

        // Cancel button click handler
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        // PAST button click handler
        btnPast.setOnClickListener {
            val clip = clipboard.primaryClip
            // Only the first clip item is read; coerceToText turns a non-text clip into text, and
            // a missing clip gives an empty string.
            val clipboardText = clip?.getItemAt(0)?.coerceToText(context)?.toString() ?: ""
            
            // An empty clipboard changes only the status text; the box and the accumulated items
            // stay as they were.
            if (clipboardText.isNotEmpty()) {
                // Display clipboard text in EditText
                editText.setText(clipboardText)
                // Pasting replaces the box content entirely, including any invalid lines kept from
                // an earlier ADD.
                editText.visibility = View.VISIBLE
                
                // Update status text
                tvPastStatus.text = "'ထည့်မယ်' ကိုနှိပ်၍ ရှေ့ဆက်ပါ"
                // Clearing the accumulated items below makes a fresh paste start a new batch
                // instead of adding to the old one.
                tvPastStatus.setTextColor(Color.BLUE)
                
                // Clear accumulated items since we're replacing
                accumulatedValidItems.clear()
            } else {
                // Clipboard is empty
                tvPastStatus.text = "Clipboard မရှိပါ"
            }
        }

        // ADD button click handler
        btnAdd.setOnClickListener {
            // Trimming makes a box holding only whitespace count as empty, so only the accumulated
            // items are used.
            val textBoxContent = editText.text.toString().trim()
            
            // Parse content through CopyLogic
            val combinedRawItems = ArrayList<ParsedItem>()
            
            if (textBoxContent.isNotBlank()) {
                try {
                    // From the ParseResult, invalidLines, successfulItems and rawItems are used
                    // here; rawItems, not successfulItems, are what get accumulated and forwarded.
                    val parseResult = CopyLogic.parse(textBoxContent)
                    
                    if (parseResult.invalidLines.isNotEmpty()) {
                        // Example: five pasted lines with three valid and two invalid; the
                        // rawItems join the accumulated list, the box keeps only the two bad
                        // lines, and the status shows successfulItems.size. A later ADD with
                        // corrected lines adds the new items to these.
                        if (parseResult.successfulItems.isNotEmpty() && parseResult.invalidLines.isNotEmpty()) {
                            // Valid items exist AND invalid items exist
                            accumulatedValidItems.addAll(parseResult.rawItems)
                            
                            // Keep invalid lines in textbox
                            editText.setText(parseResult.invalidLines.joinToString("\n"))
                            // Black status text signals partial success, red signals nothing was
                            // kept.
                            editText.visibility = View.VISIBLE
                            
                            // Update status
                            tvPastStatus.text = "မှန်ကန်သော စာကြောင်းများ(${parseResult.successfulItems.size})ကို သိမ်းဆည်းထားပါသည်။ ကျန်ရှိသော မှားယွင်းစာကြောင်းများကို ပြင်ဆင်ပီးထည့်ပါ။"
                            tvPastStatus.setTextColor(Color.BLACK)
                            
                            // Don't proceed, wait for next PAST+ADD cycle
                            return@setOnClickListener
                        } else {
                            // Only invalid items
                            editText.setText(parseResult.invalidLines.joinToString("\n"))
                            // Nothing is added to the accumulated list here, so items kept from
                            // earlier rounds are unaffected.
                            editText.visibility = View.VISIBLE
                            tvPastStatus.text = "မှားယွင်းသော စာကြောင်းများကို ပြင်ဆင်ပီးထည့်ပါ"
                            tvPastStatus.setTextColor(Color.RED)
                            return@setOnClickListener
                        }
                    }
                    
                    // No invalid lines - combine accumulated valid items + current items
                    combinedRawItems.addAll(accumulatedValidItems)
                    // Accumulated items come first, so earlier rounds keep their order ahead of
                    // the current text.
                    combinedRawItems.addAll(parseResult.rawItems)
                } catch (e: Exception) {
                    // A parse exception shows its message and leaves the box and the accumulated
                    // items unchanged.
                    tvPastStatus.text = "Error: ${e.message}"
                    return@setOnClickListener
                }
            } else {
                // Text is empty - use only accumulated valid items
                combinedRawItems.addAll(accumulatedValidItems)
            }
            
            // The empty check runs before any waiting, so an empty ADD never starts the retry
            // loop.
            if (combinedRawItems.isEmpty()) {
                Toast.makeText(context, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // Wait for closed numbers and brake limits to be fetched
            if (isFetching || !brakeFetched) {
                // Wait a bit more
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    // Still fetching: ADD again, which waits once more
                    if (isFetching || !brakeFetched) {
                        // performClick runs the whole ADD handler again: it re-parses the
                        // unchanged box text, which gives the same items because invalid text
                        // would have returned earlier, and then waits another second while either
                        // flag is still unset.
                        btnAdd.performClick()
                        return@postDelayed
                    }
                    // Proceed with the same logic
                    proceedWithCheck(
                        context, combinedRawItems, closedNumbers, frontNumbers,
                        brakeLimits, globalBrake, isOnMode, totalAmounts, userAmounts,
                        dialog, currentSubUser
                    )
                }, 1000)
                // Returning here stops this click; only the delayed task or a later click
                // continues the flow.
                return@setOnClickListener
            }
            
            // Proceed with check immediately
            proceedWithCheck(
                context, combinedRawItems, closedNumbers, frontNumbers,
                brakeLimits, globalBrake, isOnMode, totalAmounts, userAmounts,
                dialog, currentSubUser
            )
        }

        // The fetches were started before show, so they often finish while the user is still
        // pasting.
        dialog.show()
    }
    
    /**
     * Chains the closed-number check into the brake check; either one may stop the chain through a
     * dialog. The preview dialog stays open until the final step, and the session id and name sent
     * on come from the adapter fields at that moment.
     */
    private fun proceedWithCheck(
        context: Context,
        combinedRawItems: ArrayList<ParsedItem>,
        closedNumbers: List<String>,
        frontNumbers: List<String>,
        brakeLimits: Map<String, Int>,
        globalBrake: Int,
        isOnMode: Boolean,
        totalAmounts: Map<String, Int>,
        userAmounts: Map<String, Int>,
        dialog: AlertDialog,
        currentSubUser: SubUser
    ) {
        // Check closed numbers first
        checkClosedNumbersAndProceed(
            context, combinedRawItems, closedNumbers, frontNumbers
        ) { afterClosedCheck ->
            // Check brake limits
            checkBrakeLimitsAndProceed(
                context, afterClosedCheck, brakeLimits,
                globalBrake, isOnMode, totalAmounts, userAmounts
            ) { finalItems ->
                // All checks passed - create ParseResult from filtered items
                // The total is recomputed from the filtered amounts. Example: 500 and 300 give
                // 800.
                val finalTotal = finalItems.sumOf { it.amount }
                
                // Raw items, invalid lines and successful lines are passed empty, because the
                // items have already been checked here.
                val result = ParseResult(
                    successfulItems = finalItems,
                    rawItems = arrayListOf(),
                    invalidLines = emptyList(),
                    successfulLines = emptyList(),
                    totalAmount = finalTotal
                )
                
                // Close dialog and open confirmation with filtered items
                dialog.dismiss()
                // putExtra accepts this object only because ParseResult implements Parcelable or
                // Serializable.
                val intent = Intent(context, ClipboardConfirmationActivity::class.java)
                intent.putExtra("parse_result", result)
                intent.putExtra("sub_user_id", currentSubUser.id)
                intent.putExtra("sub_user_name", currentSubUser.username)
                intent.putExtra("parent_user_id", currentSubUser.parentUserId)
                intent.putExtra("session_id", sessionId)
                intent.putExtra("session_name", sessionName)
                context.startActivity(intent)
            }
        }
    }
    
    /**
     * One background thread runs the full and front GETs one after the other, each tagged with
     * today's device date and the session id. Every outcome is posted to the main thread, where
     * its list is filled and its flag set; onComplete runs once both flags are true.
     */
    private fun fetchClosedNumbers(
        context: Context,
        sessionId: Int,
        closedNumbers: MutableList<String>,
        frontNumbers: MutableList<String>,
        onComplete: (() -> Unit)? = null
    ) {
        val executor = java.util.concurrent.Executors.newSingleThreadExecutor()
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        
        // The date is formatted as yyyy-MM-dd with Locale.US so the digits stay ASCII whatever the
        // device locale is.
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        val currentDate = sdf.format(java.util.Date())
        
        // Captured by the posted lambdas and written only on the main thread; the second outcome
        // to arrive is the one that triggers onComplete.
        var fetchedFull = false
        var fetchedFront = false
        
        executor.execute {
            try {
                // 1. Fetch Full Closed Numbers
                val urlStr = "https://lottery-api.example/backend/get_closed_numbers.php?date=$currentDate&session_id=$sessionId"
                val url = java.net.URL(urlStr)
                val connection = url.openConnection() as java.net.HttpURLConnection
                connection.requestMethod = "GET"
                // Only a connect timeout is set, and it applies to each request separately.
                connection.connectTimeout = 5000
                
                // A non-200 reply still counts as finished, leaving the list empty as it was when
                // the dialog opened.
                if (connection.responseCode == 200) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        parseClosedNumbers(response, closedNumbers)
                        fetchedFull = true
                        checkComplete(fetchedFull, fetchedFront, onComplete)
                    }
                } else {
                    handler.post {
                        fetchedFull = true
                        checkComplete(fetchedFull, fetchedFront, onComplete)
                    }
                }
                
                // 2. Fetch Front Closed Numbers
                val frontUrlStr = "https://lottery-api.example/backend/get_front_numbers.php?date=$currentDate&session_id=$sessionId"
                // Runs only after the first request has finished or posted its failure, because
                // both share one thread.
                val frontUrl = java.net.URL(frontUrlStr)
                val frontConnection = frontUrl.openConnection() as java.net.HttpURLConnection
                frontConnection.requestMethod = "GET"
                frontConnection.connectTimeout = 5000
                
                if (frontConnection.responseCode == 200) {
                    val response = frontConnection.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        parseFrontNumbers(response, frontNumbers)
                        fetchedFront = true
                        checkComplete(fetchedFull, fetchedFront, onComplete)
                    }
                } else {
                    handler.post {
                        fetchedFront = true
                        checkComplete(fetchedFull, fetchedFront, onComplete)
                    }
                }
            } catch (e: Exception) {
                // Any failure ends both fetches
                e.printStackTrace()
                // An exception in either request marks both as done; if the first request throws,
                // the front request is never sent.
                handler.post {
                    fetchedFull = true
                    fetchedFront = true
                    checkComplete(fetchedFull, fetchedFront, onComplete)
                }
            }
        }
        // shutdown lets the task already queued run to the end, then lets the thread stop, so each
        // call leaves no idle thread behind.
        executor.shutdown()
    }
    
    /**
     * Takes the flags by value, so each caller passes them right after setting its own flag.
     */
    private fun checkComplete(
        fetchedFull: Boolean, 
        fetchedFront: Boolean, 
        onComplete: (() -> Unit)?
    ) {
        if (fetchedFull && fetchedFront) {
            onComplete?.invoke()
        }
    }
    
    /**
     * Expects a JSON object whose status is "success" and whose data array holds objects with a
     * "number" field. The list is cleared only after the body parses, so unparseable text leaves
     * it as it was, while a parsed reply without success leaves it empty.
     */
    private fun parseClosedNumbers(jsonString: String, closedNumbers: MutableList<String>) {
        try {
            val json = org.json.JSONObject(jsonString)
            closedNumbers.clear()
            
            if (json.has("status") && json.getString("status") == "success") {
                if (json.has("data")) {
                    val dataArray = json.getJSONArray("data")
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        // A missing "number" throws; numbers added before that point stay in the
                        // list.
                        val number = item.getString("number")
                        closedNumbers.add(number)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * Same shape and the same clearing rules as parseClosedNumbers, filling the front list.
     */
    private fun parseFrontNumbers(jsonString: String, frontNumbers: MutableList<String>) {
        try {
            val json = org.json.JSONObject(jsonString)
            frontNumbers.clear()
            
            if (json.has("status") && json.getString("status") == "success") {
                if (json.has("data")) {
                    val dataArray = json.getJSONArray("data")
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        val number = item.getString("number")
                        frontNumbers.add(number)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * Splits items into closed and open ones. Grouping by originalText keeps the items from one
     * source line together, so validItems follows the order in which each line first appears.
     * Example: lines A, B, A give all of A's items first, then B's.
     */
    private fun checkClosedNumbersAndProceed(
        context: Context,
        items: List<ParsedItem>,
        closedNumbers: List<String>,
        frontNumbers: List<String>,
        onProceed: (List<ParsedItem>) -> Unit
    ) {
        // Group by original block and check
        val groupedItems = items.groupBy { it.originalText }
        
        // Helper to check if a number is closed (Direct or Front)
        fun isClosed(number: String): Boolean {
            // A number is closed if it is listed directly, or if its first character is in the
            // front list. Example: "371" is closed when "3" is in frontNumbers.
            if (closedNumbers.contains(number)) return true
            // Single-character numbers can only match the direct list, e.g. "5" is never
            // front-closed.
            if (number.length >= 2) {
                val frontDigit = number.substring(0, 1)
                // A number is also closed when its front digit is in the front closed list
                if (frontNumbers.contains(frontDigit)) {
                    Log.d("SubUserAdapter", "Front closed number detected: $number (front digit: $frontDigit)")
                    return true
                }
            }
            return false
        }
        
        val closedItems = mutableListOf<ParsedItem>()
        val validItems = mutableListOf<ParsedItem>()
        
        groupedItems.forEach { (_, groupItems) ->
            groupItems.forEach { item ->
                if (isClosed(item.number)) {
                    closedItems.add(item)
                } else {
                    validItems.add(item)
                }
            }
        }
        
        // With nothing closed, the original list goes on unchanged, skipping both dialogs.
        if (closedItems.isEmpty()) {
            // No closed numbers - proceed
            onProceed(items)
            return
        }
        
        // Single number entry: one group of at most 2 items, all of them closed
        val isSpecialCase = (groupedItems.size == 1) && 
                           (groupedItems.values.first().size <= 2) &&
                           (closedItems.size == groupedItems.values.first().size)
        
        // closedItems is non-empty here, and only the first closed item's source text is tested
        // for markers, even when closed items come from several lines.
        val originalText = closedItems.firstOrNull()?.originalText ?: ""
                           
        // Check for R-Marker (R, ®, (r), အာ, @)
        val rMarkerPattern = Regex("""[Rr®]|\(r\)|အာ|@""")
        
        // Check for Standalone Keywords
        val standaloneKeywords = Regex("ခွေ|ခွေပူး|အကပ်|ထိပ်|နောက်|ဘရိတ်|အပါ|ပါဝါ|ညီ|ကို|ညီကို|အပူး|စုံ|မမ|နက္ခတ်|စုံရှေ့ကပ်|စုံနောက်ကပ်|စုံရှေ့နောက်|မရှေ့ကပ်|မနောက်ကပ်|မရှေ့နောက်")
        
        // The R pattern matches an upper or lower R, ®, "(r)", "@", or the other listed token
        // anywhere in the text.
        val hasR = originalText.contains(rMarkerPattern)
        val hasKeyword = originalText.contains(standaloneKeywords)
        
        // A marker or keyword forces the dialog that can carry on with the open items, even for a
        // single short line.
        val isKeywordCase = hasR || hasKeyword
        
        // Sort closed items by number for display
        val errorClosedItems = closedItems.sortedBy { it.number }
        
        // Example: one line that yields "12" and "21", both closed, with no marker or keyword. The
        // dialog lets the user copy those numbers or close it, and in neither case does the flow
        // continue.
        if (isSpecialCase && !isKeywordCase) {
             AlertDialog.Builder(context)
                .setTitle("ပိတ်ဂဏန်းများမရပါ")
                .setMessage(errorClosedItems.joinToString("\n") { "${it.number} = ${it.amount}" }.trim())
                .setPositiveButton("COPY") { d, _ -> 
                    val copyText = closedItems.joinToString("\n") { it.number }
                    // The copied text holds just the numbers, one per line, without the amounts
                    // the message shows.
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    val clip = android.content.ClipData.newPlainText("closed_numbers", copyText)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(context, "ကော်ပီယူပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                    d.dismiss() 
                }
                .setNegativeButton("ပိတ်မည်") { d, _ -> d.dismiss() }
                .setCancelable(false)
                .show()
        } else {
            // Multiple items or Keyword/R case
            AlertDialog.Builder(context)
                .setTitle("ပိတ်ဂဏန်းများမရပါ")
                .setMessage(errorClosedItems.joinToString("\n") { "${it.number} = ${it.amount}" }.trim())
                .setPositiveButton("ယူမယ်") { d, _ -> 
                    // Proceed with VALID items only
                    if (validItems.isNotEmpty()) {
                        // Only the open items go on; if all were closed, a toast ends the flow
                        // instead. The negative button also ends it, leaving the preview dialog
                        // open.
                        onProceed(validItems)
                    } else {
                        Toast.makeText(context, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
                    }
                    d.dismiss() 
                }
                .setNegativeButton("မယူပါ") { d, _ -> d.dismiss() } // Cancel whole operation
                .setCancelable(false)
                .show()
        }
    }
    
    /**
     * Sends one GET carrying the date, session, admin id from UserPrefs (0 when unset), parent
     * user id and sub-user id. The reply is parsed on the main thread into the three maps.
     * onComplete is called on every path, with (0, false) after a non-200 reply, a network error
     * or bad JSON.
     */
    private fun fetchBrakeLimits(
        context: Context,
        sessionId: Int,
        parentUserId: Int,
        subUserId: Int,
        brakeLimits: MutableMap<String, Int>,
        totalAmounts: MutableMap<String, Int>,
        userAmounts: MutableMap<String, Int>,
        onComplete: (globalBrake: Int, isOnMode: Boolean) -> Unit
    ) {
        val executor = java.util.concurrent.Executors.newSingleThreadExecutor()
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        
        executor.execute {
            try {
                val prefs = context.getSharedPreferences("UserPrefs", android.content.Context.MODE_PRIVATE)
                val adminId = prefs.getInt("ADMIN_ID", 0)
                
                // Use today's date
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                val today = sdf.format(java.util.Date())
                
                val urlString = "https://lottery-api.example/backend/get_brake_limits.php?" +
                        "date=$today&session_id=$sessionId&admin_id=$adminId&agent_id=$parentUserId&sub_user_id=$subUserId"
                
                val url = java.net.URL(urlString)
                val connection = url.openConnection() as java.net.HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 10000
                
                // A non-200 reply reports no brakes, leaving every map empty.
                if (connection.responseCode != java.net.HttpURLConnection.HTTP_OK) {
                    handler.post { onComplete(0, false) }
                    return@execute
                }
                
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                
                handler.post {
                    try {
                        val json = org.json.JSONObject(response)
                        var globalBrake = 0
                        var isOnMode = false
                        
                        if (json.has("status") && json.getString("status") == "success") {
                            // global_brake and is_on_mode default to 0 and false when the fields
                            // are absent.
                            globalBrake = json.optInt("global_brake", 0)
                            isOnMode = json.optBoolean("is_on_mode", false)
                            
                            if (json.has("brake_limits") && !json.isNull("brake_limits")) {
                                val brakeObj = json.getJSONObject("brake_limits")
                                brakeObj.keys().forEach { key ->
                                    val limitObj = brakeObj.getJSONObject(key)
                                    val brakeLimit = limitObj.optInt("brake_limit", 0)
                                    // Limits of 0 or less are not stored, so those numbers fall
                                    // back to the global brake.
                                    if (brakeLimit > 0) {
                                        // Keys are left-padded to three digits to match the lookup
                                        // in checkBrakeLimitsAndProceed, e.g. "7" becomes "007"
                                        // and "45" becomes "045".
                                        brakeLimits[key.padStart(3, '0')] = brakeLimit
                                    }
                                }
                            }
                            
                            if (json.has("total_amounts") && !json.isNull("total_amounts")) {
                                val totalObj = json.getJSONObject("total_amounts")
                                // getInt throws on a value that is not numeric; the catch then
                                // reports (0, false), but entries already stored stay in the maps.
                                totalObj.keys().forEach { key ->
                                    totalAmounts[key.padStart(3, '0')] = totalObj.getInt(key)
                                }
                            }
                            
                            if (json.has("user_amounts") && !json.isNull("user_amounts")) {
                                val userObj = json.getJSONObject("user_amounts")
                                // These per-user sales replace the totals in the brake check when
                                // is_on_mode is true.
                                userObj.keys().forEach { key ->
                                    userAmounts[key.padStart(3, '0')] = userObj.getInt(key)
                                }
                            }
                        }
                        
                        onComplete(globalBrake, isOnMode)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        onComplete(0, false)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { onComplete(0, false) }
            }
        }
        executor.shutdown()
    }
    
    /**
     * Walks the items in order. Each number's brake is its own limit if positive, otherwise the
     * global brake, and its remaining room is the brake minus sales so far minus amounts already
     * accepted earlier in this batch. Example: brake 1000, sold 700, two items of 200 and 300 for
     * one number; the 200 fits, then 300 is cut to 100.
     */
    private fun checkBrakeLimitsAndProceed(
        context: Context,
        items: List<ParsedItem>,
        brakeLimits: Map<String, Int>,
        globalBrake: Int,
        isOnMode: Boolean,
        totalAmounts: Map<String, Int>,
        userAmounts: Map<String, Int>,
        onProceed: (List<ParsedItem>) -> Unit
    ) {
        // With no global brake and no per-number limits, every item goes on with no dialog.
        if (globalBrake == 0 && brakeLimits.isEmpty()) {
            // No brakes set - proceed with all items
            onProceed(items)
            return
        }
        
        val validItems = mutableListOf<ParsedItem>()
        val brokenItems = mutableListOf<Pair<ParsedItem, Int>>() // (item, remainingLimit)
        val adjustedItems = mutableListOf<Triple<ParsedItem, Int, Int>>() // (original, originalAmount, adjustedAmount)
        // Tracks amounts accepted earlier in this batch, so repeated numbers in one paste share a
        // single limit.
        val pendingTotals = mutableMapOf<String, Int>()
        
        for (item in items) {
            val paddedNum = item.number.padStart(3, '0')
            val numLimit = brakeLimits[paddedNum] ?: 0
            // A global brake of 0 with no limit for this number means that number is unrestricted.
            val effectiveBrake = if (numLimit > 0) numLimit else globalBrake
            
            if (effectiveBrake == 0) {
                validItems.add(item)
                continue
            }
            
            // Missing entries count as 0 sales.
            val currentSales = if (isOnMode) userAmounts[paddedNum] ?: 0 else totalAmounts[paddedNum] ?: 0
            val pendingAmt = pendingTotals[paddedNum] ?: 0
            val totalAfter = currentSales + pendingAmt
            
            // Clamped at zero, e.g. brake 500 against 600 sold gives 0 rather than -100.
            val remainingLimit = maxOf(0, effectiveBrake - totalAfter)
            
            // A full number adds nothing to pendingTotals, so later items for it are judged
            // against the same room.
            if (remainingLimit <= 0) {
                // Limit reached
                brokenItems.add(Pair(item, 0))
            } else if (item.amount > remainingLimit) {
                // Partial acceptance
                adjustedItems.add(Triple(item, item.amount, remainingLimit))
                // Only the reduced amount is reserved, so later items for the same number see a
                // remaining room of zero.
                pendingTotals[paddedNum] = pendingAmt + remainingLimit
            } else {
                // Full acceptance
                validItems.add(item)
                pendingTotals[paddedNum] = pendingAmt + item.amount
            }
        }
        
        // With nothing broken or reduced, the original list goes on unchanged.
        if (brokenItems.isEmpty() && adjustedItems.isEmpty()) {
            // No issues - proceed with all items
            onProceed(items)
            return
        }
        
        // Build alert message
        val sb = StringBuilder()
        
        // Broken items are listed with their full amounts and marked as not possible.
        if (brokenItems.isNotEmpty()) {
            sb.append("ဘရိတ်ပြည့်သော ဂဏန်းများ:\n")
            brokenItems.forEach { (item, _) ->
                sb.append("${item.number} = ${item.amount} (မရတော့ပါ)\n")
            }
            sb.append("\n")
        }
        
        if (adjustedItems.isNotEmpty()) {
            sb.append("ဘရိတ်ချိန်ညှိရမည့် ဂဏန်းများ:\n")
            // Each reduced item is shown as number = old amount → new amount.
            adjustedItems.forEach { (orig, origAmt, adjAmt) ->
                sb.append("${orig.number} = $origAmt → $adjAmt\n")
            }
        }
        
        AlertDialog.Builder(context)
            .setTitle("ဘရိတ် စစ်ဆေးချက်")
            .setMessage(sb.toString().trim())
            .setPositiveButton("ဆက်လုပ်မယ်") { d, _ ->
                // Combine valid items and adjusted items
                val finalItems = mutableListOf<ParsedItem>()
                // Accepted items come first and reduced ones after, so the final order can differ
                // from the input order; broken items are dropped.
                finalItems.addAll(validItems)
                // Add adjusted items with their new amounts
                adjustedItems.forEach { (orig, _, adjAmt) ->
                    if (adjAmt > 0) {
                        // The new item keeps the number and source text and replaces only the
                        // amount.
                        finalItems.add(ParsedItem(orig.number, adjAmt, orig.originalText))
                    }
                }
                
                // If every item was broken, a toast ends the flow instead of continuing with an
                // empty list.
                if (finalItems.isNotEmpty()) {
                    onProceed(finalItems)
                } else {
                    Toast.makeText(context, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
                }
                // The negative button ends the flow the same way, leaving the preview dialog and
                // its accumulated items as they were.
                d.dismiss()
            }
            .setNegativeButton("မလုပ်တော့ပါ") { d, _ -> d.dismiss() }
            .setCancelable(false)
            .show()
    }
}
