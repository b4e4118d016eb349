package com.synerel.two_d_online.keypad

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Submits the listed batches, with their input lines and total, and closes the submit dialog. */
class CommitSubmissionAction(
    @Suppress("UNUSED_PARAMETER") ctx: Context,
    private val onCommitSubmission: (List<Batch>, String, String) -> Unit,
    private val batches: SnapshotStateList<Batch>,
    private val showSubmitDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSubmitDialog.value = false
        val total = batches.sumOf { batch -> batch.numbers.sumOf { it.second } }
        onCommitSubmission(batches.toList(), batches.joinToString("\n") { it.inputRaw }, total.toString())
    }
}

/** Opens or closes the submit dialog. */
class SubmitDialogToggle(private val showSubmitDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showSubmitDialog.value = !showSubmitDialog.value
    }
}

/** Sets the keypad's total to the amount now listed. */
class TotalAmountSetter(private val totalAmount: MutableState<Int>) : (Int) -> Unit {
    override fun invoke(amount: Int) {
        totalAmount.value = amount
    }
}

/** Clears the keypad's total once nothing is listed. */
class TotalAmountReset(private val totalAmount: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        totalAmount.value = 0
    }
}

typealias TotalAmountUpdater = TotalAmountSetter
typealias TotalAmountClearer = TotalAmountReset
