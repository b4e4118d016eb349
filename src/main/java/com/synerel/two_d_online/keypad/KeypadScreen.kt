/*
 * A Compose keypad for entering bets. Digits build a number of up to three digits and an amount,
 * while the R key and the keyword buttons pick other bet forms. enter() writes the input in the
 * text form CopyLogic parses, then passes the parsed items to CloseNumberStore, whose answer goes
 * to KeypadBlockedNumbersHandler along with most of the shared AppState. The listed entries and
 * their batches live in AppState, and remove() keeps the two in step. The submit dialog hands the
 * batches to onSaveAction.
 */
package com.synerel.two_d_online.keypad

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.synerel.two_d_online.ledger.AppState
import com.synerel.two_d_online.store.CloseNumberStore
import com.synerel.two_d_online.utils.CopyLogic

private val lightPurple = Color(0xFF9575CD)

/** Keyword forms of CopyLogic that the keypad offers; the digit forms take the typed digits first. */
private val keywords = listOf("ထိပ်", "နောက်", "လယ်", "အပါ", "ဘရိတ်", "ထွိုင်", "ရှေ့ပူး", "နောက်ပူး", "အခွ", "ရာပြည့်")

@Composable
fun KeypadScreen(
    subUserName: String,
    sessionName: String,
    state: AppState,
    onBack: () -> Unit,
    checkBreakLimit: (String, Int, (Boolean, Int, String, Boolean) -> Unit) -> Unit,
    onItemsAdded: (String, Int) -> Unit,
    onItemsRemoved: (String, Int) -> Unit,
    onClearAll: () -> Unit,
    onSaveAction: (List<Batch>, String, String) -> Unit
) {
    // The first state given is kept for the screen's life, whatever the caller passes later.
    val s = remember { state }
    val ctx = LocalContext.current

    // Routes a digit by the focused field. In the number field, digits stop at three, and the
    // third moves focus to the amount unless a keyword is chosen; typing 1, 2, 3 gives 123, and
    // the next digits go to the amount. In the amount field, a reverse amount comes first. Next, a
    // pending newAmountExpected makes the digit replace the old amount. Otherwise the digit is
    // appended.
    fun typeDigit(d: String) {
        when {
            s.activeField.value == ActiveField.Number -> {
                if (s.numberInput.value.length < 3) s.numberInput.value += d
                if (s.numberInput.value.length == 3 && s.selectedKeyword.value == null) {
                    s.activeField.value = ActiveField.Amount
                }
            }
            s.editingReverse.value -> s.reverseAmountDigits.value += d
            s.newAmountExpected.value -> {
                s.amountInput.value = d
                s.newAmountExpected.value = false
            }
            else -> s.amountInput.value += d
        }
    }

    // Deletes from the same target typeDigit writes to, but ignores newAmountExpected, so ⌫ trims
    // the amount that is kept.
    fun deleteDigit() {
        when {
            s.activeField.value == ActiveField.Number -> s.numberInput.value = s.numberInput.value.dropLast(1)
            s.editingReverse.value -> s.reverseAmountDigits.value = s.reverseAmountDigits.value.dropLast(1)
            else -> s.amountInput.value = s.amountInput.value.dropLast(1)
        }
    }

    // Marks the bet as reversed and moves focus to the amount. If an amount is already being
    // typed, later digits go to the reverse amount, giving the 456=500r200 form. From the number
    // field they become the plain amount, giving 456r500.
    fun pressReverse() {
        s.isReverse.value = true
        if (s.activeField.value == ActiveField.Amount && !s.newAmountExpected.value) {
            s.editingReverse.value = true
        }
        s.activeField.value = ActiveField.Amount
    }

    fun enter() {
        val number = s.numberInput.value
        val amount = s.amountInput.value
        val keyword = s.selectedKeyword.value
        // The input in the text forms CopyLogic reads: "123=500", "456r500", "456=500r200", "5 ထိပ် 100".
        val text = when {
            // Number 5, a keyword and amount 100 give "5 <keyword> 100". With no number typed,
            // trim removes the leading space.
            keyword != null -> "$number $keyword $amount".trim()
            s.isReverse.value && s.reverseAmountDigits.value.isNotEmpty() ->
                "$number=${amount.padStart(3, '0')}r${s.reverseAmountDigits.value}"
            s.isReverse.value -> "${number}r$amount"
            else -> "$number=$amount"
        }
        // An empty amount skips parsing, so a number alone never lists anything.
        val items = if (amount.isEmpty()) emptyList() else CopyLogic.parse(text).successfulItems
        if (items.isEmpty()) {
            Toast.makeText(ctx, "ဂဏန်းနှင့် ပမာဏ ထည့်ပါ", Toast.LENGTH_SHORT).show()
            return
        }
        // Stored before the check because the check answers later, after two backend requests, on
        // the main thread.
        s.originalInputText.value = text
        CloseNumberStore.checkEntriesForClosedNumbers(
            ctx,
            items.map { CloseNumberStore.Entry(it.number, it.amount) },
            KeypadBlockedNumbersHandler(
                ctx, checkBreakLimit, s.batches, s.displayEntries, onItemsAdded, s.numberInput,
                s.newAmountExpected, s.reverseAmountDigits, s.isReverse, s.activeField, s.selectedKeyword,
                s.editingReverse, s.amountUseSlash, s.originalInputText, s.totalAmount
            )
        )
    }

    // Removes one listed entry and the matching pair from its batch. The batch is found by
    // inputRaw plus the exact number-amount pair. The list minus operator removes only the first
    // equal pair, so duplicates go one at a time. A batch left empty is dropped, so the batches
    // still match the list.
    fun remove(entry: UiEntry) {
        s.displayEntries.remove(entry)
        val i = s.batches.indexOfFirst { it.inputRaw == entry.inputRaw && (entry.number to entry.amount) in it.numbers }
        if (i >= 0) {
            val left = s.batches[i].numbers - (entry.number to entry.amount)
            if (left.isEmpty()) s.batches.removeAt(i) else s.batches[i] = s.batches[i].copy(numbers = left)
        }
        // Lets the caller undo its count for this number and amount.
        onItemsRemoved(entry.number, entry.amount)
        // The total is recomputed from the remaining list rather than decremented.
        s.totalAmount.value = s.displayEntries.sumOf { it.amount }
    }

    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("<") }
            Text("$subUserName  ·  $sessionName", fontWeight = FontWeight.Bold)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("ဂဏန်း: ${s.numberInput.value}" + (s.selectedKeyword.value?.let { " $it" } ?: "") +
                    (if (s.isReverse.value) " R" else ""),
                color = if (s.activeField.value == ActiveField.Number) Color.Blue else Color.Black)
            Text("ပမာဏ: ${s.amountInput.value}" +
                    (if (s.isReverse.value) " / R: ${s.reverseAmountDigits.value}" else ""),
                color = if (s.activeField.value == ActiveField.Amount) Color.Blue else Color.Black)
        }
        // Weight 1 gives the list the height that the fixed rows leave over.
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            items(s.displayEntries) { entry ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${entry.number} = ${entry.amount}", Modifier.weight(1f))
                    TextButton(onClick = { remove(entry) }) { Text("ဖယ်ရန် ${entry.number}") }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("စုစုပေါင်း: ${s.totalAmount.value}", Modifier.weight(1f), fontSize = 18.sp)
            // Clears the batches, the list and the total together, then lets the caller clear its
            // own counts.
            TextButton(onClick = {
                s.batches.clear()
                s.displayEntries.clear()
                s.totalAmount.value = 0
                onClearAll()
            }) { Text("ရှင်းမည်") }
            Box(contentAlignment = Alignment.Center) {
                // The label is the later child of the Box, so it is drawn on top of the button.
                KeypadSubmitDialogButton(s.showSubmitDialog)()
                Text("တင်မည်")
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // A keyword press moves focus to the amount, so the digits typed so far stay as the
            // number part.
            keywords.forEach { keyword ->
                OutlinedButton(onClick = {
                    s.selectedKeyword.value = keyword
                    s.activeField.value = ActiveField.Amount
                }) { Text(keyword) }
            }
        }
        // R and ⌫ sit in the bottom row; every other key types its own digit.
        listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("R", "0", "⌫"))
            .forEach { keys ->
                Row(Modifier.fillMaxWidth()) {
                    keys.forEach { key ->
                        Box(
                            Modifier.weight(1f).height(48.dp).clickable {
                                when (key) {
                                    "R" -> pressReverse()
                                    "⌫" -> deleteDigit()
                                    else -> typeDigit(key)
                                }
                            },
                            contentAlignment = Alignment.Center
                        ) { Text(key, fontSize = 22.sp) }
                    }
                }
            }
        // The full-width row under the keys runs enter().
        Box(
            Modifier.fillMaxWidth().height(48.dp).clickable { enter() },
            contentAlignment = Alignment.Center
        ) { KeypadAddIcon(lightPurple)() }
    }

    // The toggle, commit, dismiss and cancel paths all change this one flag.
    if (s.showSubmitDialog.value) {
        AlertDialog(
            onDismissRequest = { s.showSubmitDialog.value = false },
            title = { Text("စာရင်းတင်မည်") },
            text = { Text("${s.displayEntries.size} ကွက်  ·  စုစုပေါင်း: ${s.totalAmount.value}") },
            confirmButton = {
                Box(contentAlignment = Alignment.Center) {
                    // Receives the same batches that remove() and the clear button keep in step
                    // with the listed entries.
                    KeypadCommitButton(ctx, onSaveAction, s.batches, s.showSubmitDialog)()
                    Text("အတည်ပြု")
                }
            },
            dismissButton = { TextButton(onClick = { s.showSubmitDialog.value = false }) { Text("မလုပ်တော့ပါ") } }
        )
    }
}
