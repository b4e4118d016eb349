package com.synerel.two_d_online.store

import android.content.Context
import com.synerel.two_d_online.Backend
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Splits bets against the backend's closed numbers and closed front digits of today's session
 * (the one the start screen keeps in UserPrefs). The answer comes on the main thread.
 */
object CloseNumberStore {

    data class Entry(val number: String, val amount: Int)

    fun checkEntriesForClosedNumbers(
        context: Context,
        entries: List<Entry>,
        onResult: (allowed: List<Entry>, blocked: List<Entry>) -> Unit
    ) {
        val prefs = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val query = "?date=$today&session_id=${prefs.getInt("SELECTED_SESSION_ID", 0)}" +
                "&admin_id=${prefs.getInt("ADMIN_ID", 0)}"
        // A failed fetch blocks nothing, as the other closed-number readers do.
        val allowAll = { _: String -> onResult(entries, emptyList()) }
        Backend.call("get_closed_numbers.php$query", onError = allowAll) { closedJson ->
            Backend.call("get_front_numbers.php$query", onError = allowAll) { frontJson ->
                val closed = numbers(closedJson).map { it.padStart(3, '0') }.toSet()
                val fronts = numbers(frontJson).toSet()
                val (blocked, allowed) = entries.partition {
                    it.number.padStart(3, '0') in closed || it.number.take(1) in fronts
                }
                onResult(allowed, blocked)
            }
        }
    }

    private fun numbers(json: org.json.JSONObject): List<String> {
        val data = json.optJSONArray("data") ?: return emptyList()
        return (0 until data.length()).map { data.getJSONObject(it).getString("number") }
    }
}
