/*
 * Receives Termux command results and ignores intents that lack a service name in the data's
 * scheme-specific part or a result bundle. Non-blank errmsg and stderr values are joined by
 * newlines, giving an empty string when neither is present, and passed to the terminal repository.
 */
package org.garlanix.kotlin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class TermuxResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val service = intent.data?.schemeSpecificPart ?: return
        val result = intent.getBundleExtra("result") ?: return
        val error = listOf(result.getString("errmsg"), result.getString("stderr"))
            .filterNotNull()
            .filter(String::isNotBlank)
            .joinToString("\n")
        (context.applicationContext as MaiApplication).repository.terminals.termuxResult(service, error)
    }
}
