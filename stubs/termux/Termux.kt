/*
 * Stand-in for Termux (com.termux), the app that runs the device-side shell for the terminal.
 * Given a RUN_COMMAND service intent, it does what Termux's RunCommandService does: runs the
 * command (with /bin/sh on this machine instead of Termux's own shell) and, when it ends, answers
 * through the PendingIntent the intent carries, with the "result" bundle Termux sends.
 * src/test/java/stubs/termux/TermuxDevice.kt makes com.termux installed and feeds it the intents.
 */
package stubs.termux

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.io.IOException
import kotlin.concurrent.thread

object Termux {
    const val RUN_COMMAND = "com.termux.RUN_COMMAND"

    fun run(context: Context, intent: Intent) {
        if (intent.action != RUN_COMMAND) return
        val arguments = intent.getStringArrayExtra("com.termux.RUN_COMMAND_ARGUMENTS").orEmpty()
        val answer = intent.getParcelableExtra("com.termux.RUN_COMMAND_PENDING_INTENT", PendingIntent::class.java)
        val main = Handler(Looper.getMainLooper())
        thread(isDaemon = true, name = "termux") {
            val result = Bundle()
            try {
                val process = ProcessBuilder(listOf("/bin/sh") + arguments).start()
                var stdout = ""
                val reader = thread { stdout = process.inputStream.bufferedReader().readText() }
                result.putString("stderr", process.errorStream.bufferedReader().readText())
                reader.join()
                result.putString("stdout", stdout)
                result.putInt("exitCode", process.waitFor())
                result.putInt("err", -1)
                result.putString("errmsg", "")
            } catch (exception: IOException) {
                result.putInt("err", 1)
                result.putString("errmsg", "Failed to run the command: ${exception.message}")
            }
            // Broadcasts belong on the main thread.
            main.post { answer?.send(context, 0, Intent().putExtra("result", result)) }
        }
    }
}
