package org.garlanix.kotlin

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadRemoteFile(model: MaiViewModel, context: Context, uri: Uri, onError: (String) -> Unit) {
  try {
    // Staging runs on the IO dispatcher, off the caller's thread.
    val attachment = withContext(Dispatchers.IO) { stageAttachment(context, uri) }
    model.command(
      "fileUpload",
      "path" to attachment.path,
      "name" to attachment.name
    )
  } catch (e: Exception) {
    // Failures are reported, not rethrown, but cancellation goes on; a null message becomes empty.
    if (e is CancellationException) throw e
    onError(e.localizedMessage ?: "")
  }
}
