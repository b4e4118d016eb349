/*
 * Renders a text button whose click is handled by a CommitSubmissionAction. The action is built
 * from the context, the commit callback, the current batch list and the submit-dialog flag, so the
 * button holds no logic of its own.
 */
package com.synerel.two_d_online.keypad

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

@Suppress("FunctionName")
class KeypadCommitButton(
    private val ctx: Context,
    private val onCommitSubmission: (List<Batch>, String, String) -> Unit,
    private val batches: SnapshotStateList<Batch>,
    private val showSubmitDialog: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        // Nothing is remembered here, so each recomposition builds a fresh action object.
        TextButton(
            onClick = CommitSubmissionAction(
                ctx = ctx,
                onCommitSubmission = onCommitSubmission,
                batches = batches,
                showSubmitDialog = showSubmitDialog
            ),
            content = {}
        )
    }
}
