/*
 * Classifies character sequences as IPv4 literals, IPv6 literals or localhost names. The IPv4
 * check runs a cheap length and character filter before the strict regex. The IPv6 check is a
 * single hand-written scan that counts hex groups and colon runs and allows at most one "::". Dots
 * and '%' fail that scan, so IPv6 forms with an IPv4 tail or a zone suffix are rejected.
 */
package de.evlator.net

fun CharSequence.isIpAddress(
        optionalIP6Brackets: Boolean = false
): Boolean {
    return isIP4Address() || isIP6Address(optionalIP6Brackets)
}

fun CharSequence.isIP4Address(): Boolean {
    return (7 <= length && length < 16)
            && (-1 == indexOfFirst {
        when (it) {
            in '0'..'9', '.' -> false
            else -> true
        }
    })
            && REGEX_IP4.matches(this)
}

fun CharSequence.isIP6Address(
        optionalBrackets: Boolean = false
): Boolean {
    if (length < 2) return false

    var firstIndex: Int
    var lastIndex: Int

    // A leading '[' is accepted only when optional brackets are allowed and a closing ']' is
    // present. The indexes then skip both brackets, so the allowed length grows by two.
    if (optionalBrackets && first() == '[') {
        if (!(4 <= length && length < 48 && last() == ']')) return false
        firstIndex = 1
        lastIndex = length - 2
    } else {
        if (!(2 <= length && length < 46)) return false
        firstIndex = 0
        lastIndex = length - 1
    }

    // A two-character body is valid only as "::". For example, "[::]" gives firstIndex 1 and
    // lastIndex 2.
    if (lastIndex - firstIndex == 1)
        return this[firstIndex] == ':' && this[lastIndex] == ':'

    var hasTwoColonMarks: Boolean
    val maxGroups: Int

    when {
        // A leading colon must be exactly "::" followed by a non-colon. The scan starts after it,
        // with "::" already counted and at most 7 groups left.
        this[firstIndex] == ':' -> {
            // leading "::" is only allowed as exactly two colons
            if (this[firstIndex + 1] != ':') return false
            firstIndex += 2
            if (this[firstIndex] == ':') return false
            hasTwoColonMarks = true
            maxGroups = 7
        }
        // No leading or trailing colon: eight groups are required unless a "::" turns up in the
        // middle.
        this[lastIndex] != ':' -> {
            hasTwoColonMarks = false
            maxGroups = 8
        }
        else -> {
            // trailing "::" is only allowed as exactly two colons
            if (this[lastIndex - 1] != ':' || this[lastIndex - 2] == ':') return false
            lastIndex -= 2
            hasTwoColonMarks = true
            maxGroups = 7
        }
    }

    var i = firstIndex
    var colons = 0
    var groups = 0
    var groupDigits = 0
    loop@while (i <= lastIndex) {
        when (this[i]) {
            in '0'..'9', in 'a'..'f', in 'A'..'F' -> {
                // The first digit of a group counts a new group and resets the colon run. A fifth
                // digit rejects the input.
                groupDigits++
                if (groupDigits == 1) {
                    groups++
                    colons = 0
                }
                else if (groupDigits > 4) return false
            }
            ':' -> when (++colons) {
                1 -> {
                    // A single colon after maxGroups groups rejects the input, because no further
                    // group may follow.
                    if (groups == maxGroups) return false
                    groupDigits = 0
                }
                2 -> {
                    // A second consecutive colon marks "::", which may appear only once. Three
                    // colons in a row always fail.
                    if (hasTwoColonMarks) return false
                    hasTwoColonMarks = true
                }
                3 -> {
                    return false
                }
            }
            else -> return false
        }
        if (i == lastIndex) break@loop
        i++
    }

    // Trace of "2001:db8::1": maxGroups is 8, the middle "::" sets the flag, and the groups 2001,
    // db8 and 1 give 3, so 3 <= 7 returns true.
    return if (hasTwoColonMarks) groups <= 7 else groups == 8
}

fun CharSequence.isLocalhost(): Boolean {
    when {
        // Accepts "localhost" in any case, any valid IPv4 starting with "127.", or the compact
        // form "::1".
        contentEquals("localhost", true) -> return true
        startsWith("127.") && isIP4Address() -> return true
        equals("::1") -> return true
    }
    return false
}

private val REGEX_IP4 = Regex("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|\\d)){3}$")
