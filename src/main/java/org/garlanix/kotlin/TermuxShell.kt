package org.garlanix.kotlin

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat

/**
 * The device-side shell: Termux runs commands for other apps through its RUN_COMMAND service and
 * reports how they ended through a PendingIntent (TermuxResultReceiver).
 */
object TermuxShell {
    const val PACKAGE = "com.termux"
    const val PERMISSION = "com.termux.permission.RUN_COMMAND"
    const val RUN_COMMAND = "com.termux.RUN_COMMAND"

    fun installed(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(PACKAGE, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    fun permitted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, PERMISSION) == PackageManager.PERMISSION_GRANTED

    /**
     * Has Termux run a shell whose input and output are a loopback connection to port. The
     * service id rides in the result's data URI, so each session gets its own PendingIntent.
     */
    fun start(context: Context, service: String, port: Int) {
        val result = PendingIntent.getBroadcast(
            context, 0,
            Intent(context, TermuxResultReceiver::class.java).setData(Uri.fromParts("termux", service, null)),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        val script = "exec bash -c 'exec 3<>/dev/tcp/127.0.0.1/$port && exec sh <&3 >&3 2>&3'"
        context.startService(
            Intent(RUN_COMMAND).setClassName(PACKAGE, "$PACKAGE.app.RunCommandService")
                .putExtra("$PACKAGE.RUN_COMMAND_PATH", "/data/data/$PACKAGE/files/usr/bin/sh")
                .putExtra("$PACKAGE.RUN_COMMAND_ARGUMENTS", arrayOf("-c", script))
                .putExtra("$PACKAGE.RUN_COMMAND_BACKGROUND", true)
                .putExtra("$PACKAGE.RUN_COMMAND_PENDING_INTENT", result)
        )
    }
}
