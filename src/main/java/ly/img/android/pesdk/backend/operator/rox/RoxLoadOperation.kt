/*
 * Loads the editor's source into a tiled GL texture and answers each render request by copying the
 * requested region into a framebuffer texture. In preview mode it also copies a square part into a
 * shared preview texture. glSetup creates the textures once and uploads the source once the load
 * state reports its info is ready. doOperation first tries the answer from
 * sourceTextureAsRequestedOrNull. Otherwise it updates the composition and loaded flags, uploads
 * the source if needed, reads the tiles, and flags the result incomplete when data is missing.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.net.Uri
import android.opengl.GLES20

import androidx.annotation.WorkerThread

import kotlin.math.min
import kotlin.math.roundToInt

import ly.img.android.R
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlSourceTileTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Loads the editor source into a tiled source texture and delivers the requested regions of it.
 */
open class RoxLoadOperation : RoxGlOperation() {
    private val loadState: LoadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
    private val saveState: EditorSaveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }
    private val loadSettings: LoadSettings by lazy { stateHandler.getStateModel(LoadSettings::class.java) }

    /**
     * Holds the last uploaded source URI, and is null before any upload; uploadImageToTexture
     * skips the work when loadSettings.source still equals it.
     */
    private var sourceUri: Uri? = null
    private lateinit var sourceTileTexture: GlSourceTileTexture
    private val requestedTexture: GlFrameBufferTexture by SetupInit { GlFrameBufferTexture() }

    override val estimatedMemoryConsumptionFactor: Float
        get() = 1f

    /**
     * Set by onRelease and cleared by the next preview request, which then calls reloadVideo.
     */
    private var reloadNeeded: Boolean = false

    /**
     * True while requests are answered by sourceTextureAsRequestedOrNull; when doOperation turns
     * it back to false, videoLoaded and pictureLoaded are recomputed from the tile texture.
     */
    var compositionMode: Boolean = false
    private var videoLoaded: Boolean = false
    private var pictureLoaded: Boolean = false

    val previewShape: GlRect by SetupInit { GlRect() }

    override fun glSetup(): Boolean {
        // The guard keeps the tile texture and its onUpdate hook after a release, so a repeated
        // glSetup call does not replace them.
        if (!::sourceTileTexture.isInitialized) {
            sourceTileTexture = GlSourceTileTexture().apply {
                // Tile updates re-render the operation, except in export mode, where dirty flags
                // are not raised here.
                onUpdate = {
                    if (!saveState.isInExportMode)
                        flagAsDirty()
                }
            }

            // Sized at 72 density-scaled pixels per side; for example, a density of 2.0 gives
            // 144×144.
            previewTexture = GlFrameBufferTexture((72 * uiDensity).roundToInt(), (72 * uiDensity).roundToInt())
                    .also { it.setBehave(GLES20.GL_LINEAR) }
        }

        // Returns false, meaning setup is not finished, until the source info is ready.
        if (loadState.isSourceInfoReady()) {
            uploadImageToTexture()
            return true
        }

        return false
    }

    override fun onRelease() {
        super.onRelease()
        reloadNeeded = true

        // onRelease can run before glSetup has created the tile texture, so the guard is required.
        if (::sourceTileTexture.isInitialized) {
            sourceTileTexture.stopVideoAndAudioDecoding()
        }
    }

    override fun doOperation(requested: Requested): GlTexture? {
        val preLoaderAnswer = sourceTextureAsRequestedOrNull(requested)
        if (preLoaderAnswer != null) {
            // On the first switch into composition mode, any loaded video is stopped and marked
            // unloaded.
            if (!compositionMode && videoLoaded) {
                compositionMode = true
                sourceTileTexture.stopVideo()
                videoLoaded = false
            }
            compositionMode = true
            if (requested.isPreviewMode) {
                previewTexture?.let {
                    // Square region for the preview texture
                    val previewRegion = MultiRect.obtain(0, 0, requested.width, requested.height).apply {
                        val size = min(width, height)
                        setSize(size, size, null)
                    }

                    it.copyChunkOf(preLoaderAnswer, previewRegion, requested.width, requested.height)
                    previewRegion.recycle()
                }
            }
            return preLoaderAnswer
        }

        // A full-quality request made before any video or picture is loaded is flagged incomplete.
        if (!requested.isPreviewMode && !videoLoaded && !pictureLoaded)
            flagAsIncomplete()

        if (compositionMode) {
            compositionMode = false

            videoLoaded = sourceTileTexture.hasSource() && loadState.sourceType == LoadState.SourceType.VIDEO
            pictureLoaded = sourceTileTexture.hasSource() && loadState.sourceType == LoadState.SourceType.IMAGE
        }

        // Full-quality requests upload the source when the tile texture has none; preview requests
        // only handle a pending reload.
        if (!requested.isPreviewMode) {
            if (!sourceTileTexture.hasSource()) {
                uploadImageToTexture()
            }
        } else if (reloadNeeded) {
            reloadNeeded = false
            reloadVideo()
        }

        val isComplete = sourceTileTexture.loadBufferedTexture(
                requested.region,
                requestedTexture.apply { changeSize(requested.width, requested.height) },
                !requested.isPreviewMode
        )
        // loadBufferedTexture returns false while some tiles are not yet available.
        if (!isComplete)
            flagAsIncomplete()

        if (requested.isPreviewMode)
            previewTexture?.let { t ->
                val previewRegion = MultiRect.obtain(requested.region).apply {
                    val size = min(width, height)
                    setSize(size, size, null)
                }

                sourceTileTexture.loadBufferedTexture(previewRegion, t, false)
                previewRegion.recycle()
            }

        // canCache is set to true only after an image source is uploaded, so other states
        // re-render each time.
        if (!canCache)
            flagAsDirty()

        return requestedTexture
    }

    private fun reloadVideo() {}

    @WorkerThread
    open fun uploadImageToTexture() {
        // Does nothing before glSetup has created the tile texture, or when the source URI is
        // unchanged.
        if (::sourceTileTexture.isInitialized) {
            val newUri = loadSettings.source
            if (sourceUri != newUri) {
                sourceUri = newUri
                when (loadState.sourceType) {
                    LoadState.SourceType.BROKEN -> {
                        videoLoaded = false
                        // A broken source shows a bundled placeholder drawable instead.
                        sourceTileTexture.setSource(ImageSource.create(R.drawable.imgly_broken_or_missing_file), false)
                    }
                    LoadState.SourceType.VIDEO -> Unit
                    else -> {
                        videoLoaded = false
                        pictureLoaded = true
                        // The export-mode flag is passed along with the image source.
                        sourceTileTexture.setSource(ImageSource.create(loadSettings.source), saveState.isInExportMode)
                        canCache = true
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Shared by all instances and bound to the GL context, starting as null; glSetup assigns
         * it.
         */
        var previewTexture: GlFrameBufferTexture? by GlObject.GlContextBound<GlFrameBufferTexture?> { null }
    }
}
