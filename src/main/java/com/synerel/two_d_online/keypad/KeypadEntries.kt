package com.synerel.two_d_online.keypad

/** The numbers taken from one keypad input, with the input's text. */
data class Batch(val inputRaw: String, val numbers: List<Pair<String, Int>>)

/** One listed number on the keypad screen. */
data class UiEntry(val inputRaw: String, val number: String, val amount: Int)

enum class ActiveField { Number, Amount }
