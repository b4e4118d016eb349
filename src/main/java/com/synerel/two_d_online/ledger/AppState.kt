package com.synerel.two_d_online.ledger

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.synerel.two_d_online.keypad.ActiveField
import com.synerel.two_d_online.keypad.Batch
import com.synerel.two_d_online.keypad.UiEntry

/** The keypad's state, shared by KeypadScreen and KeypadBlockedNumbersHandler. */
class AppState {
    val numberInput = mutableStateOf("")
    val amountInput = mutableStateOf("")
    /** The next amount digit starts a new amount instead of extending the last one. */
    val newAmountExpected = mutableStateOf(true)
    val reverseAmountDigits = mutableStateOf("")
    val isReverse = mutableStateOf(false)
    val activeField = mutableStateOf(ActiveField.Number)
    val selectedKeyword = mutableStateOf<String?>(null)
    val editingReverse = mutableStateOf(false)
    val amountUseSlash = mutableStateOf(false)
    val originalInputText = mutableStateOf<String?>(null)
    val totalAmount = mutableStateOf(0)
    val batches = mutableStateListOf<Batch>()
    val displayEntries = mutableStateListOf<UiEntry>()
    val showSubmitDialog = mutableStateOf(false)
}
