package wtf.gde.messenger.ui

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import kotlin.Result
import kotlin.coroutines.Continuation

internal class CameraProviderRunnable(
    private val cont: Continuation<ProcessCameraProvider>,
    private val fut: ListenableFuture<ProcessCameraProvider>
) : Runnable {
    /**
     * A failed future resumes cont with the exception that get() throws.
     */
    override fun run() {
        cont.resumeWith(runCatching { fut.get() })
    }
}
