/*
 * Decides what happens to a keypad entry once its numbers have been split into allowed and blocked
 * lists. With no blocked numbers, the allowed entries go straight to
 * processEntriesWithBreakLimitCheck. With some blocked, a dialog asks the user first, and with all
 * of them blocked it only warns. Every path ends by putting the shared keypad state back to an
 * empty number field. The handler owns none of that state: it writes into the MutableState and
 * list objects the caller hands in.
 */
package com.synerel.two_d_online.keypad

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.synerel.two_d_online.store.CloseNumberStore

@Suppress("FunctionName")
class KeypadBlockedNumbersHandler(
    private val ctx: Context,
    private val onCheckBreakLimit: ((String, Int, (Boolean, Int, String, Boolean) -> Unit) -> Unit),
    private val batches: SnapshotStateList<Batch>,
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val onEntryAdded: (String, Int) -> Unit,
    private val numberInput: MutableState<String>,
    private val newAmountExpected: MutableState<Boolean>,
    private val reverseAmountDigits: MutableState<String>,
    private val isReverse: MutableState<Boolean>,
    private val activeField: MutableState<ActiveField>,
    private val selectedKeyword: MutableState<String?>,
    private val editingReverse: MutableState<Boolean>,
    private val amountUseSlash: MutableState<Boolean>,
    private val originalInputText: MutableState<String?>,
    private val totalAmount: MutableState<Int>
) : (List<CloseNumberStore.Entry>, List<CloseNumberStore.Entry>) -> Unit {

    /**
     * Called as a plain two-argument function: blocked picks the branch, and allowed is what gets
     * processed.
     */
    override fun invoke(allowed: List<CloseNumberStore.Entry>, blocked: List<CloseNumberStore.Entry>) {
        // When both lists are empty this test fails, so the else branch processes an empty list
        // and still resets the input.
        if (blocked.isNotEmpty()) {
            // Each blocked number appears once in the message, so blocked entries 12, 12 and 34
            // read "12, 34".
            val blockedNums = blocked.map { it.number }.distinct().joinToString(", ")
            // Nothing is saved on this path, so the warning only clears input, and batches,
            // displayEntries and totalAmount stay as they were.
            if (allowed.isEmpty()) {
                // All numbers blocked - show warning and reset input
                AlertDialog.Builder(ctx)
                    .setTitle("ပိတ်ဂဏန်း")
                    .setMessage("$blockedNums သည် ပိတ်ဂဏန်းဖြစ်လို့ မရပါ")
                    .setPositiveButton("OK") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .setCancelable(false)
                    .show()

                // Reset input state
                numberInput.value = ""
                // The same reset appears in every branch. It leaves originalInputText and
                // totalAmount untouched, so only the editing fields return to a fresh number
                // entry.
                newAmountExpected.value = true
                reverseAmountDigits.value = ""
                isReverse.value = false
                activeField.value = ActiveField.Number
                selectedKeyword.value = null
                editingReverse.value = false
                amountUseSlash.value = false
            } else {
                // Some allowed, some blocked - ask user
                AlertDialog.Builder(ctx)
                    .setTitle("ပိတ်ဂဏန်း တွေ့ရှိပါသည်")
                    .setMessage("ပိတ်ဂဏန်း: $blockedNums\n\nဆက်လက်ထည့်သွင်းလိုပါသလား?")
                    .setPositiveButton("ယူပါမယ်") { dialog, _ ->
                        dialog.dismiss()
                        // User wants to continue with allowed numbers
                        processEntriesWithBreakLimitCheck(
                            ctx = ctx,
                            entries = allowed,
                            inputRaw = originalInputText.value,
                            onCheckBreakLimit = onCheckBreakLimit,
                            batches = batches,
                            displayEntries = displayEntries,
                            onSetTotal = TotalAmountUpdater(totalAmount),
                            onBreak = TotalAmountClearer(totalAmount),
                            onEntryAdded = onEntryAdded
                        )
                        // Reset input
                        numberInput.value = ""
                        // This reset runs only after the user confirms, so until then the keypad
                        // keeps what was typed. setCancelable(false) stops back and outside taps
                        // from closing the dialog. originalInputText is read when the button is
                        // pressed, not when invoke ran.
                        newAmountExpected.value = true
                        reverseAmountDigits.value = ""
                        isReverse.value = false
                        activeField.value = ActiveField.Number
                        selectedKeyword.value = null
                        editingReverse.value = false
                        amountUseSlash.value = false
                    }
                    .setNegativeButton("မယူပါ") { dialog, _ ->
                        dialog.dismiss()
                        // User cancels - reset input
                        numberInput.value = ""
                        // Declining drops the allowed entries as well: nothing is processed, and
                        // the input is cleared as in the other branches.
                        newAmountExpected.value = true
                        reverseAmountDigits.value = ""
                        isReverse.value = false
                        activeField.value = ActiveField.Number
                        selectedKeyword.value = null
                        editingReverse.value = false
                        amountUseSlash.value = false
                    }
                    .setCancelable(false)
                    .show()
            }
        } else {
            // No blocked numbers - process normally
            processEntriesWithBreakLimitCheck(
                ctx = ctx,
                entries = allowed,
                inputRaw = originalInputText.value,
                onCheckBreakLimit = onCheckBreakLimit,
                batches = batches,
                displayEntries = displayEntries,
                onSetTotal = TotalAmountSetter(totalAmount),
                onBreak = TotalAmountReset(totalAmount),
                onEntryAdded = onEntryAdded
            )
            // Reset input
            numberInput.value = ""
            // Here the reset follows the processing call directly, with no dialog from this
            // handler in between.
            newAmountExpected.value = true
            reverseAmountDigits.value = ""
            isReverse.value = false
            activeField.value = ActiveField.Number
            selectedKeyword.value = null
            editingReverse.value = false
            amountUseSlash.value = false
        }
    }
}
