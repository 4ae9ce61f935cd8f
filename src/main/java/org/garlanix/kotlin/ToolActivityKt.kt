package org.garlanix.kotlin

internal val Message.toolFailed: Boolean
    get() = status.equals("failed", ignoreCase = true) ||
        status.equals("error", ignoreCase = true)

internal fun Message.isActivity(): Boolean = role == "tool" || role == "thought" || role == "plan"

// Groups consecutive activity messages into shared runs; every other message gets its own run
internal fun toolMessageRuns(messages: List<Message>): List<List<Message>> {
    // Only activity messages join a run, and only after another activity; tool, thought, user,
    // tool gives three runs.
    val result = mutableListOf<MutableList<Message>>()
    for (message in messages) {
        if (message.isActivity() && result.lastOrNull()?.lastOrNull()?.isActivity() == true) {
            result.last().add(message)
        } else {
            result += mutableListOf(message)
        }
    }
    return result
}
