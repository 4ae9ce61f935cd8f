/*
 * Scans terminal output bytes for DEC private mode sequences of the form ESC [ ? n;n h or l and
 * keeps the set of listed modes that are switched on. Parser state lives in fields, so a sequence
 * split across several feed calls is still recognised.
 */
package org.garlanix.kotlin

class TerminalModes {

    private var state = 0
    private var number = 0
    private val parameters = ArrayList<Int>()

    private val enabled = mutableSetOf<Int>()

    val application: Boolean
        get() = enabled.isNotEmpty()

    fun feed(bytes: ByteArray) {
        for (b in bytes) {
            val byte = b.toInt() and 0xff
            // ESC restarts parsing from any state and drops a half-read sequence.
            if (byte == 0x1b) {
                state = 1
                continue
            }
            when (state) {
                1 -> {
                    // ESC c (full reset) drops every tracked mode
                    if (byte == 'c'.code) {
                        enabled.clear()
                    }
                    state = if (byte == '['.code) 2 else 0
                }

                2 -> {
                    parameters.clear()
                    number = 0
                    state = if (byte == '?'.code) 3 else 0
                }

                3 -> if (byte in '0'.code..'9'.code) {
                    number = number * 10 + (byte - '0'.code)
                    // A value above 10000 abandons the sequence, so number cannot grow without
                    // bound.
                    if (number > 10000) state = 0
                } else if (byte == ';'.code && parameters.size < 32) {
                    parameters.add(number)
                    number = 0
                } else if (byte == 'h'.code || byte == 'l'.code) {
                    // The last number is stored too, so ESC[?1049h yields [1049], and an empty
                    // ESC[?h adds 0.
                    parameters.add(number)
                    for (mode in parameters) {
                        if (mode in APPLICATION_MODES) {
                            if (byte == 'h'.code) enabled.add(mode) else enabled.remove(mode)
                        }
                    }
                    state = 0
                } else {
                    state = 0
                }
            }
        }
    }

    private companion object {
        val APPLICATION_MODES = setOf(1, 47, 1047, 1049, 1000, 1002, 1003)
    }
}
