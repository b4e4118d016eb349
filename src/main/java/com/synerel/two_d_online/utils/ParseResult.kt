package com.synerel.two_d_online.utils

import java.io.Serializable

/** What CopyLogic.parse read from a text, in the order it builds it. */
data class ParseResult(
    val successfulItems: List<ParsedItem>,
    val rawItems: List<ParsedItem>,
    val invalidLines: List<String>,
    val successfulLines: List<String>,
    val totalAmount: Int
) : Serializable
