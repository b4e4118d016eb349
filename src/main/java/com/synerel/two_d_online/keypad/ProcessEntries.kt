package com.synerel.two_d_online.keypad

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.synerel.two_d_online.store.CloseNumberStore

/**
 * Asks onCheckBreakLimit about each entry in turn, takes the allowed ones (at the capped amount
 * where capped), lists what it took as one Batch for inputRaw, and tells the user why any were
 * capped or refused.
 */
fun processEntriesWithBreakLimitCheck(
    ctx: Context,
    entries: List<CloseNumberStore.Entry>,
    inputRaw: String?,
    onCheckBreakLimit: (String, Int, (Boolean, Int, String, Boolean) -> Unit) -> Unit,
    batches: SnapshotStateList<Batch>,
    displayEntries: SnapshotStateList<UiEntry>,
    onSetTotal: (Int) -> Unit,
    onBreak: () -> Unit,
    onEntryAdded: (String, Int) -> Unit
) {
    val raw = inputRaw ?: ""
    val taken = mutableListOf<Pair<String, Int>>()
    val messages = mutableListOf<String>()
    for (entry in entries) {
        onCheckBreakLimit(entry.number, entry.amount) { allowed, adjustedAmount, message, _ ->
            if (allowed && adjustedAmount > 0) {
                taken.add(entry.number to adjustedAmount)
                // Counted at once, so the next entry of the same number sees it.
                onEntryAdded(entry.number, adjustedAmount)
            }
            if (message.isNotEmpty()) messages.add(message)
        }
    }
    if (taken.isNotEmpty()) {
        batches.add(Batch(raw, taken))
        taken.forEach { (number, amount) -> displayEntries.add(UiEntry(raw, number, amount)) }
    }
    if (displayEntries.isEmpty()) onBreak() else onSetTotal(displayEntries.sumOf { it.amount })
    if (messages.isNotEmpty()) {
        Toast.makeText(ctx, messages.joinToString("\n"), Toast.LENGTH_LONG).show()
    }
}
