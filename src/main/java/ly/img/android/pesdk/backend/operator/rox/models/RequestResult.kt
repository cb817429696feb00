/*
 * Holds one render result, either a Bitmap or a GlTexture, and converts it lazily into the other
 * form when a caller asks for it. The converted copy is cached, so later calls reuse it. setResult
 * records which form was stored natively. Instances come from the companion Recycler because the
 * constructor is private. recycle() hands an instance back, and onRecycle resets its state for
 * reuse.
 */
package ly.img.android.pesdk.backend.operator.rox.models

import android.graphics.Bitmap
import androidx.annotation.WorkerThread
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler

class RequestResult private constructor() : Recyclable, ResultI, SourceResultI {
    override var isDirtySource: Boolean = true
    override var isComplete: Boolean = true

    private var glTexture: GlTexture? = null
    private var bitmap: Bitmap? = null

    override var alsoRecyclable: Recyclable? = null

    override var nativeType = SourceResultI.Type.None
        private set

    override val byteSize: Int
        get() {
            // Only a stored or cached bitmap is counted, so a result that has only a texture
            // reports 0.
            return bitmap?.byteCount ?: 0
        }

    override fun setResult(result: GlTexture): ResultI {
        glTexture = result
        nativeType = SourceResultI.Type.GlTexture
        return this
    }

    override fun setResult(result: Bitmap): ResultI {
        nativeType = SourceResultI.Type.Bitmap
        bitmap = result
        return this
    }

    /**
     * Only the bitmap is recycled here; the texture reference is dropped without being released.
     * isComplete and isDirtySource go back to their initial true so a pooled instance starts
     * clean.
     */
    override fun onRecycle() {
        nativeType = SourceResultI.Type.None
        bitmap?.recycle()
        bitmap = null
        glTexture = null

        isComplete = true
        isDirtySource = true
    }

    override fun asSourceResult(): SourceResultI = this

    override fun asBitmap(): Bitmap {
        bitmap?.run {
            return this
        }

        // With neither a bitmap nor a texture this throws. A texture that is not a frame buffer is
        // first copied into a new GlFrameBufferTexture of the same width and height so it can be
        // read back. The read-back bitmap is cached, which also makes byteSize non-zero.
        val glTex = glTexture ?: throw RuntimeException("No result available")
        return (glTex as? GlFrameBufferTexture ?: GlFrameBufferTexture(
            glTex.width,
            glTex.height
        ).apply {
            copyFrom(glTex)
        }).copyToBitmap().also { bitmap = it }
    }

    override fun asGlTexture(): GlTexture {
        glTexture?.run {
            return this
        }

        // The bitmap is uploaded into a fresh GlImageTexture and cached. nativeType keeps naming
        // the original Bitmap form.
        return GlImageTexture().also { newTex ->
            newTex.setBitmap(bitmap ?: throw RuntimeException("No result available"))
            glTexture = newTex
        }
    }

    fun set(requestResult: RequestResult) {
        isComplete = requestResult.isComplete
        isDirtySource = requestResult.isDirtySource

        nativeType = requestResult.nativeType

        // References are shared, not copied, so both instances then point at the same bitmap and
        // texture.
        glTexture = requestResult.glTexture
        bitmap = requestResult.bitmap
    }

    override fun hasResult(): Boolean {
        // This checks the stored objects, while isEmpty checks only nativeType.
        return bitmap != null || glTexture != null
    }

    @WorkerThread
    override fun recycle() {
        Companion.recycle(this)
    }

    fun isEmpty(): Boolean {
        return nativeType == SourceResultI.Type.None
    }

    override fun hashCode(): Int {
        // The hash uses only the bitmap. Objects that equals treats as equal share that bitmap, so
        // they hash alike.
        var result = bitmap?.hashCode() ?: 0
        result = 31 * result
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RequestResult

        if (glTexture != other.glTexture) return false
        if (bitmap != other.bitmap) return false
        if (nativeType != other.nativeType) return false

        return true
    }

    /**
     * Called by the garbage collector; reports an instance that was collected without being recycled.
     */
    @Suppress("DEPRECATION")
    protected fun finalize() {
        Companion.wastedObjectDetected(this)
    }

    /**
     * The companion is the pool that creates instances through the private constructor.
     */
    companion object : Recycler<RequestResult>(30, { RequestResult() })
}
