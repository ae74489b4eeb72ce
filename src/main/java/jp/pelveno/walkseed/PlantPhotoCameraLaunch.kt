/*
 * Shows a snackbar with a photo action, and if it is tapped, creates an empty JPEG file and
 * exposes it through a FileProvider URI for the camera to write to. The target coordinates and the
 * file are stored as pending state before the camera starts, and cleared again if launching
 * throws. If the snackbar is dismissed instead, nothing else happens.
 */
package jp.pelveno.walkseed

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider

import java.io.File

internal suspend fun launchCameraAfterSnackbar(
    snackbarHostState: SnackbarHostState,
    plantMsg: String,
    context: Context,
    target: LatLng,
    pendingPhotoLat: MutableState<Double?>,
    pendingPhotoLng: MutableState<Double?>,
    pendingPhotoFile: MutableState<File?>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>
) {
    val r = snackbarHostState.showSnackbar(
        plantMsg, "写真を残す",
        duration = SnackbarDuration.Short
    )
    if (r == SnackbarResult.ActionPerformed) {
        // Falls back to internal app storage when getExternalFilesDir returns null, as it does
        // when external storage is unavailable.
        val dir = (context.getExternalFilesDir(null) ?: context.filesDir).resolve("photos")
        dir.mkdirs()
        val f = dir.resolve("seed_${System.currentTimeMillis()}.jpg")
        // Creation failures are ignored, and the URI is still built for the path.
        runCatching { f.createNewFile() }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", f)
        pendingPhotoLat.value = target.latitude
        pendingPhotoLng.value = target.longitude
        pendingPhotoFile.value = f
        // If the camera can't be started, drop the pending photo state again
        runCatching { cameraLauncher.launch(uri) }.onFailure {
            simLog("CAMERA_LAUNCH_FAIL ${it.javaClass.simpleName}:${it.message}")
            pendingPhotoLat.value = null
            pendingPhotoLng.value = null
            pendingPhotoFile.value = null
        }
    }
}
