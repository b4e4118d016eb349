/*
 * Renders a text button whose click runs a SubmitDialogToggle bound to the shared showSubmitDialog
 * state.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Suppress("FunctionName")
class KeypadSubmitDialogButton(
    private val showSubmitDialog: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember(showSubmitDialog) {
                SubmitDialogToggle(
                    showSubmitDialog = showSubmitDialog
                )
            },
            content = {}
        )
    }
}
