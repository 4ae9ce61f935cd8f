/*
 * Shows a full-screen dialog that gets camera permission, streams the camera into a preview, and
 * uses ML Kit to read QR codes from the analysis frames. The first code that starts with the
 * pmai-acp connect prefix goes to onResult. ScanHostQr holds the permission, hint, torch and
 * Camera state. CameraQrPreview binds the CameraX use cases and reports back through onCamera,
 * onMessage and onResult. Frames are analysed on one background thread and decode callbacks run on
 * the main executor. Two atomic flags drop callbacks that arrive after disposal and allow at most
 * one delivery per effect.
 */
package org.garlanix.kotlin

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.FlashOff
import androidx.compose.material.icons.outlined.FlashOn
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanHostQr(onClose: () -> Unit, onResult: (String) -> Unit) {
    val context = LocalContext.current
    // The initial value comes from the permission state at first composition; remember keeps it,
    // so it changes only through the launcher callback below.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    var rationale by remember { mutableStateOf(false) }
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // A denial sets rationale, which swaps the waiting text for the explanation and shows "Ask
        // again"; a later grant clears it.
        granted = it
        rationale = !it
    }
    // Keyed on Unit, so the request is made once each time this enters composition, and only if
    // the permission is not already held.
    LaunchedEffect(Unit) {
        if (!granted) permission.launch(Manifest.permission.CAMERA)
    }
    // Turning off the platform default width lets the dialog fill the screen instead of using a
    // narrow dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        var hint by remember { mutableStateOf("Point your camera at the host’s pmai connection QR code.") }
        // This stays null until CameraQrPreview has bound the camera, and it returns to null on
        // dispose; the flash action is shown only while it is non-null and reports a flash unit.
        var camera by remember { mutableStateOf<Camera?>(null) }
        var torch by remember { mutableStateOf(false) }
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                TopAppBar(
                    title = { Text("Scan host QR") },
                    navigationIcon = {
                        IconButton(onClick = onClose) {
                            Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Close")
                        }
                    },
                    actions = {
                        if (camera?.cameraInfo?.hasFlashUnit() == true) {
                            // The state is flipped before it is passed to enableTorch, so the icon
                            // and the requested torch state match.
                            IconButton(
                                onClick = {
                                    torch = !torch
                                    camera?.cameraControl?.enableTorch(torch)
                                }
                            ) {
                                Icon(
                                    if (torch) Icons.Outlined.FlashOff else Icons.Outlined.FlashOn,
                                    if (torch) "Turn flash off" else "Turn flash on"
                                )
                            }
                        }
                    }
                )
            }
        ) { padding ->
            if (!granted) {
                Column(
                    Modifier.fillMaxSize().padding(padding),
                    Arrangement.Center,
                    Alignment.CenterHorizontally
                ) {
                    EmptyState(
                        Icons.Outlined.PhotoCamera,
                        "Camera access",
                        if (rationale) {
                            "Allow camera access to scan a host QR, or return to paste its connection link."
                        } else {
                            "Waiting for camera permission…"
                        }
                    )
                    if (rationale) {
                        TextButton(
                            onClick = { permission.launch(Manifest.permission.CAMERA) },
                            content = { Text("Ask again") }
                        )
                    }
                    TextButton(onClick = onClose, content = { Text("Paste link instead") })
                }
            } else {
                Column(Modifier.fillMaxSize().padding(padding), Arrangement.Top, Alignment.Start) {
                    // weight(1f) gives the preview all the height the hint surface leaves, so the
                    // hint always stays visible at the bottom.
                    CameraQrPreview(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        onCamera = { camera = it },
                        onMessage = { hint = it },
                        onResult = onResult
                    )
                    Surface(tonalElevation = 4.dp) {
                        Text(
                            text = hint,
                            modifier = Modifier.fillMaxWidth().padding(24.dp),
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CameraQrPreview(
    modifier: Modifier,
    onCamera: (Camera?) -> Unit,
    onMessage: (String) -> Unit,
    onResult: (String) -> Unit
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The analyzer and provider listener are created once inside DisposableEffect; reading through
    // these holders makes them call the latest lambdas without rebinding the camera on
    // recomposition.
    val currentResult = rememberUpdatedState(onResult)
    val currentMessage = rememberUpdatedState(onMessage)
    val currentCamera = rememberUpdatedState(onCamera)
    // Keep this View instance alive across recomposition so CameraX binds to
    // the same PreviewView that the AndroidView shows.
    val previewView = remember {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }
    AndroidView(modifier = modifier, factory = { previewView })
    // The effect restarts only when the lifecycle owner or the view changes; the old effect's
    // onDispose runs first and tears down its binding.
    DisposableEffect(owner, previewView) {
        // With a single thread, frames are analysed one at a time; KEEP_ONLY_LATEST then discards
        // frames that arrive while one is still open.
        val executor = Executors.newSingleThreadExecutor()
        val mainExecutor = ContextCompat.getMainExecutor(context)
        val disposed = AtomicBoolean(false)
        val delivered = AtomicBoolean(false)
        val scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
        )
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // Every frame must be closed exactly once, or CameraX stops delivering new ones: the early
        // path closes it here, and otherwise the complete listener closes it after ML Kit has
        // finished with the image.
        analysis.setAnalyzer(executor) { frame ->
            val image = frame.image
            if (image == null || disposed.get() || delivered.get()) {
                frame.close()
                return@setAnalyzer
            }
            scanner.process(InputImage.fromMediaImage(image, frame.imageInfo.rotationDegrees))
                .addOnSuccessListener(mainExecutor) { barcodes ->
                    if (disposed.get()) return@addOnSuccessListener
                    val text = barcodes.firstNotNullOfOrNull { it.rawValue }?.trim()
                    if (text != null) {
                        // Both the prefix and the length cap must hold. A 20000-character payload
                        // with the correct prefix still falls to the "not a pmai host" message.
                        if (text.startsWith("pmai-acp://connect/") &&
                            text.length <= 16384
                        ) {
                            // Several decodes can be in flight at once, so compareAndSet lets only
                            // the first matching one reach onResult. Frames that come later are
                            // closed unread by the check above.
                            if (delivered.compareAndSet(false, true)) {
                                currentResult.value(text)
                            }
                        } else {
                            currentMessage.value(
                                "This QR is not a pmai host connection. Scan the QR shown by /remote serve."
                            )
                        }
                    }
                }
                .addOnFailureListener(mainExecutor) { error ->
                    if (!disposed.get()) {
                        currentMessage.value("Could not read this frame: ${error.localizedMessage}")
                    }
                }
                .addOnCompleteListener { frame.close() }
        }

        // This is set only inside the listener. If disposal happens before the provider is ready,
        // it stays null, the unbind is skipped, and the listener returns early without binding.
        var provider: ProcessCameraProvider? = null
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            if (disposed.get()) return@addListener
            try {
                val bound = providerFuture.get()
                provider = bound
                val selector = when {
                    // The back camera is preferred, and the front camera is used otherwise. If
                    // neither exists, bindToLifecycle throws, and the catch turns this into a hint
                    // that offers pasting the link.
                    bound.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ->
                        CameraSelector.DEFAULT_BACK_CAMERA
                    else -> CameraSelector.DEFAULT_FRONT_CAMERA
                }
                // The returned Camera goes up to ScanHostQr, where it drives the flash button.
                currentCamera.value(
                    bound.bindToLifecycle(owner, selector, preview, analysis)
                )
            } catch (error: Exception) {
                currentMessage.value(
                    "Cannot open the camera: ${error.localizedMessage}. You can paste the connection link instead."
                )
            }
        }, mainExecutor)

        onDispose {
            // Setting the flag first makes success, failure and provider callbacks already queued
            // on the main executor return without touching state.
            disposed.set(true)
            analysis.clearAnalyzer()
            // Unbinds only this effect's two use cases, leaving anything else bound to the
            // provider alone.
            provider?.unbind(preview, analysis)
            scanner.close()
            // shutdown does not interrupt a frame already being analysed; that frame still reaches
            // its complete listener and is closed.
            executor.shutdown()
            // Clearing the camera reference hides the flash button once the binding is gone.
            currentCamera.value(null)
        }
    }
}
