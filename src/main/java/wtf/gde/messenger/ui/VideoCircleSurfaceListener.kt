/*
 * Plays a video file once on a TextureView's surface and stores the MediaPlayer in a one-slot
 * array that other code can reach. When the surface appears, a player is built, prepared
 * asynchronously and started once ready. When playback finishes, ended is set and
 * CircleHub.soundId is cleared if it still names this id. Destroying the surface releases the
 * player and the wrapped Surface.
 */
package wtf.gde.messenger.ui

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File

class VideoCircleSurfaceListener(
    private val file: File,
    private val holder: Array<MediaPlayer?>,
    private val loudNow: State<Boolean>,
    private val textureView: TextureView,
    private val id: String,
    private val ended: MutableState<Boolean>
) : TextureView.SurfaceTextureListener {
    /**
     * Kept so the Surface given to the player can be released when the texture is destroyed.
     */
    private var surface: Surface? = null
    /**
     * Plays once, without looping; the volume is taken from loudNow when the surface appears, and
     * VideoCircle hands later changes to the running player.
     */
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        val p = MediaPlayer()
        try {
            p.setDataSource(file.absolutePath)
            p.setSurface(Surface(st).also { surface = it })
            p.isLooping = false
            // Either full volume or silence on both channels, with no level in between.
            val vol = if (loudNow.value) 1f else 0f
            p.setVolume(vol, vol)
            p.setOnVideoSizeChangedListener { _, vw, vh ->
                if (vw > 0 && vh > 0) textureView.post {
                    // Stretch the longer side so the video fills the view without distortion
                    val a = vw.toFloat() / vh
                    // For a 1920x1080 video, a is about 1.78, so x is scaled by 1.78 and y by 1
                    // about the centre. A 720x1280 video instead scales y by about 1.78.
                    textureView.setTransform(Matrix().apply { setScale(if (a > 1f) a else 1f, if (a < 1f) 1f / a else 1f, textureView.width / 2f, textureView.height / 2f) })
                }
            }
            p.setOnCompletionListener {
                ended.value = true
                // The id is compared first so that a different circle which has since taken
                // soundId keeps it.
                if (CircleHub.soundId == id) CircleHub.soundId = ""
            }
            p.setOnPreparedListener { it.start() }
            // Returning true marks errors as handled; ended is then left as it was.
            p.setOnErrorListener { _, _, _ -> true }
            p.prepareAsync()
            // The slot is filled only after all setup succeeded; on an exception the new player is
            // released instead.
            holder[0] = p
        } catch (_: Exception) { try { p.release() } catch (_: Exception) {} }
    }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        try { holder[0]?.release() } catch (_: Exception) {}
        holder[0] = null
        surface?.release(); surface = null
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true
    }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
