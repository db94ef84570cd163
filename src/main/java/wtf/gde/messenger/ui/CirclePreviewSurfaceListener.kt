/*
 * Plays a video file in a loop on a TextureView's surface and stores the MediaPlayer in a one-slot
 * array, so other code holding the same array can release it. A player is built when the surface
 * appears, prepared asynchronously and started once ready. When the surface is destroyed, the
 * player and the wrapped Surface are both released.
 */
package wtf.gde.messenger.ui

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import java.io.File

class CirclePreviewSurfaceListener(
    private val file: File,
    private val holder: Array<MediaPlayer?>,
    private val textureView: TextureView
) : TextureView.SurfaceTextureListener {
    /**
     * Wraps the texture for the player and is kept so it can be released when the texture goes
     * away.
     */
    private var surface: Surface? = null
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        val p = MediaPlayer()
        try {
            p.setDataSource(file.absolutePath)
            p.setSurface(Surface(st).also { surface = it })
            p.isLooping = true
            p.setVolume(1f, 1f)
            p.setOnVideoSizeChangedListener { _, vw, vh ->
                if (vw > 0 && vh > 0) textureView.post {
                    // Stretch the longer side so the video fills the view without distortion
                    val a = vw.toFloat() / vh
                    // For a 1920x1080 video, a is about 1.78, so x is scaled by 1.78 and y by 1
                    // about the view's centre. For 720x1280, a is 0.5625, so y is scaled by about
                    // 1.78.
                    textureView.setTransform(Matrix().apply { setScale(if (a > 1f) a else 1f, if (a < 1f) 1f / a else 1f, textureView.width / 2f, textureView.height / 2f) })
                }
            }
            p.setOnPreparedListener { it.start() }
            // Returning true marks errors as handled, so playback just stops and nothing is
            // thrown.
            p.setOnErrorListener { _, _, _ -> true }
            p.prepareAsync()
            // The slot is set only after every setup call succeeded; on an exception the player is
            // released and the slot is left unchanged.
            holder[0] = p
        } catch (_: Exception) { try { p.release() } catch (_: Exception) {} }
    }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        try { holder[0]?.release() } catch (_: Exception) {}
        holder[0] = null
        surface?.release(); surface = null
        // Returning true tells TextureView it may release the SurfaceTexture itself.
        return true
    }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
