package com.synerel.two_d_online.utils

import java.io.Serializable

/** One bet: a number, its amount and the pasted or typed line it came from. */
data class ParsedItem(
    val number: String,
    val amount: Int,
    val originalText: String
) : Serializable
