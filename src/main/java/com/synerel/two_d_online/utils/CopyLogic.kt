/*
 * Turns a pasted text message into ParsedItem entries, each a three-digit number string with an
 * integer amount, and wraps them in a ParseResult. parse is the only public entry: it converts
 * Burmese digits to ASCII, splits the text into one normalized group per line, drops lines that
 * isJunkLine flags, and hands each remaining line to parseGroup. parseGroup first tries
 * parseKeywordFormats, whose whole-line keyword patterns expand to fixed sets of numbers. Only if
 * none match does it read bare digit runs, where a trailing r, R, ®, @ or အာ marker asks for
 * permutations. No state is kept between calls; every helper works on its arguments alone.
 */
package com.synerel.two_d_online.utils

object CopyLogic {

    /**
     * Replaces each Burmese digit with the ASCII digit at the same index of the paired string.
     * Later \d regexes need this, because in Java they match only ASCII digits by default. Other
     * characters pass through unchanged.
     */
    private fun convertBurmeseToArabic(text: String): String {
        val burmese = "၁၂၃၄၅၆၇၈၉၀"
        val arabic = "1234567890"
        var result = text
        for (i in burmese.indices) {
            result = result.replace(burmese[i], arabic[i])
        }
        return result
    }

    /**
     * Pads on the left with zeros and never truncates: "7" becomes "007", while a four-character
     * string is returned as it is.
     */
    private fun pad3(n: String) = n.padStart(3, '0')
    private fun pad2(n: String) = n.padStart(2, '0')

    /**
     * Returns the distinct orderings of a three-digit string, or an empty list for any other
     * input. For example, "123" gives six strings, while "112" gives only 112, 121 and 211,
     * because toSet drops the repeats that permute creates.
     */
    private fun generatePermutations3Digits(triplet: String): List<String> {
        if (triplet.length != 3 || !triplet.all { it.isDigit() }) return emptyList()
        return triplet.toList().permute().map { it.joinToString("") }.toSet().toList()
    }

    /**
     * Takes each element in turn as the head and joins it to every permutation of the rest, so n
     * elements yield n! lists, repeats included. `this - d` removes only the first occurrence of
     * d, which keeps the remaining length right when elements repeat.
     */
    private fun <T> List<T>.permute(): List<List<T>> {
        if (isEmpty()) return listOf(emptyList())
        val result = mutableListOf<List<T>>()
        for (i in indices) {
            val d = this[i]
            val remaining = this - d
            for (p in remaining.permute()) {
                result.add(listOf(d) + p)
            }
        }
        return result
    }

    /**
     * Checks run in this order: shorter than two characters, made only of punctuation and
     * whitespace, a header or footer shape such as "total: 5000" or "T=5000", and then rules for
     * lines without digits. A line with digits that passes the first three checks is kept.
     */
    private fun isJunkLine(line: String): Boolean {
        val trimmed = line.trim()
        if (trimmed.length < 2) return true
        
        // Check for separator lines like ---, ==, ___
        if (trimmed.all { it in "-=_.*~#@!+|/\\:;,<>()[]{}\"'" || it.isWhitespace() }) return true
        
        // Check for common headers/footers (both English and Burmese)
        val headerFooterPatterns = listOf(
            Regex("^(နာမည်|အကြိမ်|စုစုပေါင်း|total|name|date|time|bets|amount|voucher|no\\.?|#)[\\s:=\\-].*", RegexOption.IGNORE_CASE),
            Regex("^(T|t|S|s|N|n|A|a)\\s*[=:]\\s*\\d+$"),
            Regex("^[A-Za-z]\\s*=\\s*\\d+$")
        )
        // matches needs the whole trimmed line to fit, so "T=5000" is junk but "T=5000 123" is
        // not.
        for (pattern in headerFooterPatterns) {
            if (pattern.matches(trimmed)) return true
        }
        
        // Check for casual Burmese phrases (murmur lines)
        // But allow if they contain digits or betting keywords
        val casualBurmesePatterns = listOf(
            "နေကောင်းလား", "ကောင်းလား", "ဟုတ်ကဲ့" , "ကဲ", "နော်", "ဟာ", "ပါ", "ဗျာ", "ခင်ဗျာ",
            "ကျေးဇူးတင်", "ကျေးဇူး", "ဒါကဲနော်", "ဒါပဲ", "အိုကေ", "ok", "OK", "Ok", "မင်္ဂလာပါ",
            "ဟယ်လို", "hello", "hi", "bye", "ဘိုင်", "ဟုတ်", "မဟုတ်", "ရပါတယ်", "ရပါပြီ",
            "အဆင်ပြေ", "ပြီးပြီ", "ယူမယ်", "မယူဘူး", "လိုချင်", "မလို", "ထည့်ပေး", "ပို့ပေး",
            "ဘယ်လောက်", "ဘယ်နှစ်", "ဘာလဲ", "ဘာ", "ဘယ်", "ဘယ်သူ", "ကြည့်ပါ", "စစ်ပေး",
            "ပြန်", "ပို့", "ရှင်း", "ပြော"
        )

        // Only digit-free lines reach the phrase and keyword checks, so a line with any digit is
        // never dropped for containing a casual phrase.
        val hasDigits = trimmed.any { it.isDigit() }
        if (!hasDigits) {
            // This is a case-insensitive substring test, so a phrase inside a longer word also
            // marks the line as junk.
            for (pattern in casualBurmesePatterns) {
                if (trimmed.contains(pattern, ignoreCase = true)) return true
            }
            // No digits and no betting keywords: likely murmur
            val bettingKeywords = listOf("ဘရိတ်", "ထွိုင်", "ရာပြည်", "ရာပြည့်", "ရှေ့ပူး", "နောက်ပူး", "အခွ", "အပါ", "ထိပ်", "လယ်", "နောက်", "စီးရီး", "ရှေ့စီးရီး", "လယ်စီးရီး", "နောက်စီးရီး")
            // A digit-free line with none of these keywords is junk; one with a keyword falls
            // through to the next check.
            val hasBettingKeyword = bettingKeywords.any { trimmed.contains(it) }
            if (!hasBettingKeyword) return true
        }
        
        // Short line without digits or spaces and no betting keyword: likely murmur
        if (!hasDigits && !trimmed.contains(" ") && trimmed.length < 15) {
            val bettingKeywords = listOf("ဘရိတ်", "ထွိုင်", "ရာပြည်", "ရာပြည့်", "ရှေ့ပူး", "နောက်ပူး", "အခွ", "အပါ", "ထိပ်", "လယ်", "နောက်", "စီးရီး")
            val hasKeyword = bettingKeywords.any { trimmed.contains(it) }
            if (!hasKeyword) return true
        }
        
        // Reaching here means the line has digits or a betting keyword, and parse hands it to
        // parseGroup.
        return false
    }

    /**
     * Each non-empty line becomes one group, with runs of whitespace collapsed to single spaces;
     * the split treats \r\n and consecutive blank lines alike.
     */
    private fun splitIntoGroups(text: String): List<String> {
        val lines = text.split(Regex("[\\r\\n]+")).map { it.trim() }.filter { it.isNotEmpty() }
        val groups = mutableListOf<String>()
        for (line in lines) {
            val normalized = line.replace(Regex("\\s+"), " ").trim()
            if (normalized.isEmpty()) continue
            groups.add(normalized)
        }
        return groups
    }

    /**
     * If the keyword formats give any items, those are returned. Otherwise the digit runs are read
     * in one of three modes, tried in order: two amounts after a marker, one amount after a marker
     * with permutations, or plain numbers with the last run as the amount. Only runs of exactly
     * three digits become numbers, and an empty result leaves the line unparsed.
     */
    private fun parseGroup(group: String, originalText: String): List<ParsedItem> {
        val results = mutableListOf<ParsedItem>()
        val keywords = parseKeywordFormats(group, originalText)
        if (keywords.isNotEmpty()) return keywords

        var g = group.replace(Regex("\\s+"), " ").trim()
        // Removing spaces around the marker turns "1000 r 500" into "1000r500", which
        // twoAmountPattern needs as one adjacent piece.
        g = g.replace(Regex("\\s*([rR®@])\\s*"), "$1")
        g = g.replace(Regex("\\s*အာ\\s*"), "အာ")
        g = g.trimEnd('.', ' ')

        val rPattern = Regex("([rR®@]|အာ)")
        val hasR = rPattern.containsMatchIn(g)
        val numPattern = Regex("\\d+")
        // \d+ takes maximal runs, so "1234" is one run of length four rather than a three-digit
        // number.
        val allNumbers = numPattern.findAll(g).map { it.value }.toList()

        if (allNumbers.isEmpty()) return results

        // Trailing "<amount>r<amount>", e.g. 1000r500 or 1000အာ500
        val twoAmountPattern = Regex("(\\d+)(?:[rR®@]|အာ)(\\d+)\\s*\\.?\\s*$")
        val twoAmountMatch = twoAmountPattern.find(g)
        
        // At least three runs are needed: one number plus two amounts.
        if (twoAmountMatch != null && allNumbers.size >= 3) {
            val potentialAmt1 = twoAmountMatch.groupValues[1]
            val potentialAmt2 = twoAmountMatch.groupValues[2]
            
            // potentialAmt1 counts as an amount when it is longer than 3 digits,
            // or exactly 3 digits preceded by '='
            val matchStart = twoAmountMatch.range.first
            val charBeforeAmt1 = if (matchStart > 0) g[matchStart - 1] else ' '
            
            // Two-amount mode applies when the first amount is longer than three digits, or is
            // exactly three digits right after '='. "123=100r50" qualifies. "123 100r50" does not,
            // so it falls to the single-amount branch, where 123 and 100 are both permuted at 50.
            val isTwoAmountMode = !(potentialAmt1.length <= 3 && 
                (potentialAmt1.length != 3 || charBeforeAmt1 != '='))

            if (isTwoAmountMode) {
                val amt1 = potentialAmt1.toIntOrNull() ?: return results
                val amt2 = potentialAmt2.toIntOrNull() ?: return results
                // For "123 456 1000r500" the runs are [123, 456, 1000, 500]: 123 and 456 are each
                // added at 1000, and their other five orderings at 500.
                val numbers = allNumbers.dropLast(2).filter { it.length == 3 }

                if (numbers.isNotEmpty()) {
                    for (num in numbers) {
                        results.add(ParsedItem(pad3(num), amt1, originalText))
                        // Excluding the number itself keeps the straight number at amt1 only; for
                        // "112", only 121 and 211 get amt2.
                        generatePermutations3Digits(num).filter { it != num }.forEach { perm ->
                            results.add(ParsedItem(pad3(perm), amt2, originalText))
                        }
                    }
                    // If no three-digit number precedes the amounts, control falls through to the
                    // next branch instead of returning.
                    return results
                }
            }
        }

        // Every ordering of each number, the straight one included, gets the last run as its
        // amount, so "123r100" yields six items at 100.
        if (hasR && allNumbers.size >= 2) {
            // toIntOrNull gives null when the run overflows Int, and the line then returns with no
            // items.
            val amount = allNumbers.last().toIntOrNull() ?: return results
            val numbers = allNumbers.dropLast(1).filter { it.length == 3 }

            if (numbers.isNotEmpty()) {
                for (num in numbers) {
                    generatePermutations3Digits(num).forEach { perm ->
                        results.add(ParsedItem(pad3(perm), amount, originalText))
                    }
                }
                return results
            }
        }

        // Without a marker the last run is the amount: "123 456 500" gives 123 and 456 at 500,
        // while "12 500" gives nothing.
        if (allNumbers.size >= 2) {
            val amount = allNumbers.last().toIntOrNull() ?: return results
            val numbers = allNumbers.dropLast(1).filter { it.length == 3 }
            for (num in numbers) {
                results.add(ParsedItem(pad3(num), amount, originalText))
            }
            return results
        }

        return results
    }

    /**
     * Each pattern uses matchEntire, so any extra text makes it miss. Patterns are tried in order,
     * and the first match returns. Parts may be separated by =, -, ., _, *, / or spaces. An empty
     * list means no format matched or the amount overflowed Int.
     */
    private fun parseKeywordFormats(line: String, originalText: String): List<ParsedItem> {
        val results = mutableListOf<ParsedItem>()
        val normalizedLine = line.replace(Regex("\\s+"), " ").trim()

        // X ဘရိတ် = A (digit sum ends in X)
        var match = Regex("^\\s*(\\d)\\s*ဘရိတ်\\s*[=\\-._*/ ]*\\s*(\\d+)\\s*$").matchEntire(normalizedLine)
        if (match != null) {
            val brakeDigit = match.groupValues[1].toInt()
            val amt = match.groupValues[2].toIntOrNull() ?: return results
            // Keeps numbers whose digit sum ends in the given digit; for 5 that includes 005, 159
            // (sum 15) and 555. Exactly 100 numbers match for each digit.
            for (i in 0 until 1000) {
                val nStr = pad3(i.toString())
                val sum = nStr[0].digitToInt() + nStr[1].digitToInt() + nStr[2].digitToInt()
                if (sum % 10 == brakeDigit) {
                    results.add(ParsedItem(nStr, amt, originalText))
                }
            }
            return results
        }

        // ထွိုင် = A (all triples DDD)
        match = Regex("^\\s*ထွိုင်\\s*[=\\-._*/ ]*\\s*(\\d+)\\s*$").matchEntire(normalizedLine)
        if (match != null) {
            val amt = match.groupValues[1].toIntOrNull() ?: return results
            // Ten items, 000 through 999, with all three digits equal.
            for (d in 0 until 10) {
                results.add(ParsedItem(d.toString() + d.toString() + d.toString(), amt, originalText))
            }
            return results
        }

        // ရာပြည် = A (100, 200, ... 900)
        match = Regex("^\\s*ရာပြ(?:ည်|ည့်)\\.?\\s*[=\\-._*/ ]*\\s*(\\d+)\\s*$").matchEntire(normalizedLine)
        if (match != null) {
            val amt = match.groupValues[1].toIntOrNull() ?: return results
            // Nine items, 100 through 900; 000 is not included.
            for (h in 1 until 10) {
                results.add(ParsedItem("" + h + "00", amt, originalText))
            }
            return results
        }

        // ရှေ့ပူး = A (All XXY)
        match = Regex("^\\s*ရှေ့ပူး\\s*[=\\-._*/ ]*\\s*(\\d+)\\s*$").matchEntire(normalizedLine)
        if (match != null) {
            val amt = match.groupValues[1].toIntOrNull() ?: return results
            // 100 items whose first two digits are equal, such as 001 and 557.
            for (a in 0 until 10) {
                for (b in 0 until 10) {
                    results.add(ParsedItem("" + a + a + b, amt, originalText))
                }
            }
            return results
        }

        // နောက်ပူး = A (All XYY)
        match = Regex("^\\s*နောက်ပူး\\s*[=\\-._*/ ]*\\s*(\\d+)\\s*$").matchEntire(normalizedLine)
        if (match != null) {
            val amt = match.groupValues[1].toIntOrNull() ?: return results
            for (a in 0 until 10) {
                for (b in 0 until 10) {
                    results.add(ParsedItem("" + a + b + b, amt, originalText))
                }
            }
            return results
        }

        // အခွ = A (All XYX)
        match = Regex("^\\s*အခွ\\s*[=\\-._*/ ]*\\s*(\\d+)\\s*$").matchEntire(normalizedLine)
        if (match != null) {
            val amt = match.groupValues[1].toIntOrNull() ?: return results
            // 100 items whose first and last digits are equal, such as 535.
            for (a in 0 until 10) {
                for (m in 0 until 10) {
                    results.add(ParsedItem("" + a + m + a, amt, originalText))
                }
            }
            return results
        }

        // X အပါ = A (Contains X)
        match = Regex("^\\s*(\\d)\\s*အပါ\\s*[=\\-._*/ ]*\\s*(\\d+)\\s*$").matchEntire(normalizedLine)
        if (match != null) {
            val digit = match.groupValues[1]
            val amt = match.groupValues[2].toIntOrNull() ?: return results
            // Any number with the digit in some position: 1000 minus the 729 numbers lacking it,
            // so 271 items.
            for (i in 0 until 1000) {
                val nStr = pad3(i.toString())
                if (nStr.contains(digit)) {
                    results.add(ParsedItem(nStr, amt, originalText))
                }
            }
            return results
        }

        // X ထိပ်/လယ်/နောက် = A
        match = Regex("^\\s*(\\d)\\s*(ထိပ်|လယ်|နောက်)\\s*[=\\-._*/ ]*\\s*(\\d+)\\s*$").matchEntire(normalizedLine)
        if (match != null) {
            val d = match.groupValues[1].toInt()
            val kind = match.groupValues[2]
            val amt = match.groupValues[3].toIntOrNull() ?: return results
            // Each kind fixes one position to d and fills the other two with all 100 combinations.
            when (kind) {
                "နောက်" -> { // Back digit d, others 00-99
                    for (i in 0 until 100) {
                        results.add(ParsedItem(pad2(i.toString()) + d, amt, originalText))
                    }
                }
                "လယ်" -> { // Middle digit d, others 0-9
                    for (a in 0 until 10) {
                        for (b in 0 until 10) {
                            results.add(ParsedItem(a.toString() + d + b, amt, originalText))
                        }
                    }
                }
                "ထိပ်" -> { // Top digit d, others 00-99
                    for (i in 0 until 100) {
                        results.add(ParsedItem(d.toString() + pad2(i.toString()), amt, originalText))
                    }
                }
            }
            return results
        }

        // XY ရှေ့စီးရီး / လယ်စီးရီး / နောက်စီးရီး
        match = Regex("^\\s*(\\d{2})\\s*[=\\-._*/ ]*\\s*(ရှေ့စီးရီး|လယ်စီးရီး|နောက်စီးရီး)\\s*[=\\-._*/ ]*\\s*(\\d+)\\s*$").matchEntire(normalizedLine)
        if (match != null) {
            val pair = match.groupValues[1]
            val kind = match.groupValues[2]
            val amt = match.groupValues[3].toIntOrNull() ?: return results
            val a = pair[0]
            val b = pair[1]
            // The two given digits keep their order, and the free digit runs 0 to 9 in the named
            // position, giving ten items. "35" with the tens-position kind gives 305, 315, … 395.
            when (kind) {
                "ရှေ့စီးရီး" -> { // D + AB (D in hundreds)
                    for (d in 0 until 10) {
                        results.add(ParsedItem(d.toString() + a.toString() + b.toString(), amt, originalText))
                    }
                }
                "နောက်စီးရီး" -> { // AB + D (D in units)
                    for (d in 0 until 10) {
                        results.add(ParsedItem(a.toString() + b.toString() + d, amt, originalText))
                    }
                }
                "လယ်စီးရီး" -> { // A + D + B (D in tens)
                    for (d in 0 until 10) {
                        results.add(ParsedItem(a.toString() + d + b, amt, originalText))
                    }
                }
            }
            return results
        }

        return results
    }

    /**
     * Digits are converted before splitting so every later check sees ASCII digits. The result
     * holds all items, the lines that produced them, and unparsed lines that contain a three-digit
     * run.
     */
    fun parse(text: String): ParseResult {
        val normalizedInput = convertBurmeseToArabic(text.trim())
        val groups = splitIntoGroups(normalizedInput)
        val allBets = mutableListOf<ParsedItem>()
        val invalidLines = mutableListOf<String>()
        val successfulLines = mutableListOf<String>()

        for (group in groups) {
            if (isJunkLine(group)) continue
            if (group.isBlank()) continue

            // The group serves both as the line to parse and as the text stored on each item.
            val parsed = parseGroup(group, group)
            if (parsed.isNotEmpty()) {
                allBets.addAll(parsed)
                successfulLines.add(group)
            } else {
                // Unparsed lines that still contain a 3-digit run count as invalid
                val hasThreeDigitNumber = Regex("\\d{3}").containsMatchIn(group)
                if (hasThreeDigitNumber) {
                    invalidLines.add(group)
                }
            }
        }

        // Sums the amount of every item, so each permutation counts: "123r100" adds 600.
        val totalValidAmount = allBets.sumOf { it.amount }

        return ParseResult(
            allBets,
            allBets,
            invalidLines,
            successfulLines,
            totalValidAmount
        )
    }
}
