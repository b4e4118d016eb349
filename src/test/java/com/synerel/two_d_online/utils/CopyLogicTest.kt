package com.synerel.two_d_online.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CopyLogicTest {

    private fun bets(text: String) = CopyLogic.parse(text).successfulItems.map { "${it.number}=${it.amount}" }

    @Test
    fun plainReverseAndTwoAmountForms() {
        assertEquals(listOf("123=500", "456=500"), bets("123 456 500"))
        assertEquals(listOf("112=100", "121=100", "211=100"), bets("112 r 100"))
        assertEquals(listOf("123=1000", "132=500", "213=500", "231=500", "312=500", "321=500"), bets("123 1000r500"))
        assertEquals(listOf("123=200", "132=100", "213=100", "231=100", "312=100", "321=100"), bets("123=200r100"))
        assertEquals(listOf("123=1000", "132=500", "213=500", "231=500", "312=500", "321=500"), bets("123 1000အာ500"))
        // A three-digit number before r without '=' is a bet number, so both are reversed at the last amount.
        assertEquals(12, bets("123 456r500").size)
        assertEquals(1500, CopyLogic.parse("123 456 500\n789 500").totalAmount)
    }

    @Test
    fun keywordForms() {
        val top = bets("5 ထိပ် 100")
        assertEquals(100, top.size)
        assertTrue(top.all { it.startsWith("5") && it.endsWith("=100") })
        assertTrue(bets("3 နောက် 10").all { it[2] == '3' })
        assertTrue(bets("4 လယ် 10").all { it[1] == '4' })
        assertEquals((0..9).map { "$it$it$it=50" }, bets("ထွိုင် 50"))
        assertEquals((1..9).map { "${it}00=10" }, bets("ရာပြည့် 10"))
        assertEquals(271, bets("3 အပါ 10").size)
        val brake = bets("5 ဘရိတ် 10")
        assertEquals(100, brake.size)
        assertTrue(brake.all { it.take(3).sumOf { c -> c.digitToInt() } % 10 == 5 })
        assertTrue(bets("ရှေ့ပူး 10").all { it[0] == it[1] })
        assertTrue(bets("နောက်ပူး 10").all { it[1] == it[2] })
        assertTrue(bets("အခွ 10").all { it[0] == it[2] })
        assertEquals((0..9).map { "${it}12=10" }, bets("12 ရှေ့စီးရီး 10"))
        assertEquals((0..9).map { "1${it}2=10" }, bets("12 လယ်စီးရီး 10"))
    }

    @Test
    fun burmeseDigitsJunkAndInvalidLines() {
        assertEquals(listOf("123=500"), bets("၁၂၃ ၅၀၀"))
        val result = CopyLogic.parse("-----\nTotal: 5000\nနေကောင်းလား\n123 500\n345 abc\n12 50")
        assertEquals(listOf("123 500"), result.successfulLines)
        // Lines with a three-digit run that give no bet are invalid; other unread lines are dropped.
        assertEquals(listOf("345 abc"), result.invalidLines)
        // A keyword line whose amount is past Int's range is invalid too, as a numeric one is.
        assertEquals(listOf("5 ထိပ် 99999999999"), CopyLogic.parse("5 ထိပ် 99999999999\n123 500").invalidLines)
        assertEquals(500, result.totalAmount)
    }
}
