/*
 * Switches the Termux stand-in (stubs/termux/Termux.kt) on under Robolectric: com.termux
 * installed, its RUN_COMMAND permission granted or not, and the service intents the app
 * started handed to it.
 */
package stubs.termux

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.Shadows.shadowOf

object TermuxDevice {
    fun install(application: Application, permitted: Boolean) {
        shadowOf(application.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.termux"
            applicationInfo = ApplicationInfo().apply { packageName = "com.termux" }
        })
        val permission = "com.termux.permission.RUN_COMMAND"
        if (permitted) shadowOf(application).grantPermissions(permission) else shadowOf(application).denyPermissions(permission)
    }

    /** Runs the RUN_COMMAND intents started since the last call. */
    fun serve(application: Application) {
        while (true) Termux.run(application, shadowOf(application).nextStartedService ?: return)
    }
}
