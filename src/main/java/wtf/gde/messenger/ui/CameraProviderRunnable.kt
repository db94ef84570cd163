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
     * A failed future throws from get() here, so cont is not resumed.
     */
    override fun run() {
        cont.resumeWith(Result.success(fut.get()))
    }
}
