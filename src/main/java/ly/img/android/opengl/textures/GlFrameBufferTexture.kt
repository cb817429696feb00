package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.opengl.GLES20
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import ly.img.android.opengl.GlRawBitmap
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw

/**
 * A texture with a frame buffer to record into. Row 0 of the texture is the bottom of what was
 * drawn. Recording nests: [startRecord] saves the bound frame buffer and viewport, [stopRecord]
 * brings them back.
 */
open class GlFrameBufferTexture @JvmOverloads constructor(width: Int = 1, height: Int = 1) : GlTexture() {

  init {
    // Set before the first attach, which allocates storage of this size.
    this.width = width
    this.height = height
  }

  /**
   * 0 is the default frame buffer and never a generated name, so it marks "none".
   */
  private var frameBufferHandle = NO_FRAME_BUFFER
  /**
   * Holds one saved target per open startRecord; the last one is restored first.
   */
  private val savedTargets = ArrayList<IntArray>()

  override fun onAttach(handle: Int) {
    super.onAttach(handle)
    // attach() has bound the texture, so the storage goes to it.
    allocateStorage()
    val handles = IntArray(1)
    GLES20.glGenFramebuffers(1, handles, 0)
    frameBufferHandle = handles[0]
    val previous = IntArray(1)
    // The current binding is put back afterwards, so attaching during another recording keeps that
    // target.
    GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0)
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle)
    GLES20.glFramebufferTexture2D(
      GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, handle, 0
    )
    val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
    if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
      // An incomplete frame buffer is only logged.
      Log.e(TAG, "Frame buffer incomplete: $status")
    }
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous[0])
  }

  private fun allocateStorage() {
    // Null data allocates the storage without contents.
    GLES20.glTexImage2D(
      GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
      GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
    )
  }

  /**
   * Resizes the texture; its storage is only allocated again if the size changed.
   */
  fun changeSize(width: Int, height: Int) {
    if (width != this.width || height != this.height) {
      this.width = width
      this.height = height
      // If the texture is not attached yet, the new size is allocated on attach.
      if (isAttached()) {
        // Storage is allocated for the bound texture, so this one is bound first.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)
        allocateStorage()
      }
    }
  }

  fun changeSize(texture: GlTexture) {
    changeSize(texture.width, texture.height)
  }

  /**
   * Makes this texture the render target until [stopRecord], with a viewport of its size.
   *
   * @param clear whether to clear it first
   * @param clearColor the ARGB colour to clear with
   */
  @JvmOverloads
  fun startRecord(clear: Boolean = false, clearColor: Int = 0) {
    // Creates the texture and frame buffer if needed, before the current binding is saved.
    attach()
    // saved[0] is the frame buffer; saved[1..4] are the viewport x, y, width and height.
    val saved = IntArray(5)
    GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, saved, 0)
    GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, saved, 1)
    savedTargets.add(saved)
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle)
    GLES20.glViewport(0, 0, width, height)
    if (clear) {
      // Premultiplied, so 0x80FFFFFF clears to about (0.5, 0.5, 0.5, 0.5).
      val alpha = Color.alpha(clearColor) / 255f
      GLES20.glClearColor(
        Color.red(clearColor) / 255f * alpha,
        Color.green(clearColor) / 255f * alpha,
        Color.blue(clearColor) / 255f * alpha,
        alpha
      )
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }
  }

  /**
   * Brings back the frame buffer and viewport that were bound before the matching [startRecord].
   */
  fun stopRecord() {
    // A stopRecord without a matching start does nothing.
    if (savedTargets.isNotEmpty()) {
      val saved = savedTargets.removeAt(savedTargets.size - 1)
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, saved[0])
      GLES20.glViewport(saved[1], saved[2], saved[3], saved[4])
    }
  }

  /**
   * Clears to transparent black when [clear] is set. stopRecord runs even if [block] throws.
   */
  inline fun record(clear: Boolean = false, block: () -> Unit) {
    startRecord(clear)
    try {
      block()
    } finally {
      stopRecord()
    }
  }

  /**
   * Takes the size and content of [texture].
   */
  fun copyFrom(texture: GlTexture) {
    changeSize(texture)
    // Shared by all instances through the companion.
    val program = copyProgram ?: GlProgramShapeDraw().also { copyProgram = it }
    record(true) {
      program.setUniformImage(texture)
      program.blitToViewPort()
    }
  }

  /**
   * Fills this texture, at its own size, with [region] of [texture], a region in the top-down pixel
   * space of [width] x [height] the texture covers.
   */
  fun copyChunkOf(texture: GlTexture, region: RectF, width: Int, height: Int) {
    val program = copyProgram ?: GlProgramShapeDraw().also { copyProgram = it }
    val shape = chunkShape ?: GlRect().also { chunkShape = it }
    // Flips the region to bottom-up. With height 1000, top 100 and bottom 300 become 700..900.
    shape.setTexture(RectF(region.left, height - region.bottom, region.right, height - region.top), null, width, height)
    record(true) {
      shape.drawWith(program) {
        it.setUniformImage(texture)
      }
    }
  }

  /**
   * Reads the pixels of the box at ([x], [y]) (GL coordinates, bottom-up) into [raw].
   */
  fun copyToRaw(raw: GlRawBitmap, x: Int, y: Int, w: Int, h: Int) {
    // Reads from the start of the buffer, which must hold w * h * 4 bytes.
    raw.buffer.position(0)
    readPixels(x, y, w, h, raw.buffer)
  }

  fun copyToBitmap(): Bitmap = copyToBitmap(0, 0, width, height)

  /**
   * Reads the box at ([x], [y]) (GL coordinates, bottom-up) into an upright bitmap.
   */
  fun copyToBitmap(x: Int, y: Int, w: Int, h: Int): Bitmap {
    val rowSize = w * 4
    val pixels = ByteBuffer.allocateDirect(rowSize * h).order(ByteOrder.nativeOrder())
    readPixels(x, y, w, h, pixels)
    val upright = ByteBuffer.allocate(rowSize * h)
    val row = ByteArray(rowSize)
    // glReadPixels gives the bottom row first, so copying from the last row gives the top row
    // first. E.g. for h = 3 the order is rows 2, 1, 0.
    for (line in h - 1 downTo 0) {
      pixels.position(line * rowSize)
      pixels.get(row)
      upright.put(row)
    }
    upright.position(0)
    return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { it.copyPixelsFromBuffer(upright) }
  }

  private fun readPixels(x: Int, y: Int, w: Int, h: Int, buffer: ByteBuffer) {
    // Binds this frame buffer so the pixels are read from this texture. The old target is restored
    // afterwards.
    startRecord()
    // Rows are packed with no padding between them.
    GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1)
    GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)
    stopRecord()
  }

  override fun onRelease() {
    if (frameBufferHandle != NO_FRAME_BUFFER) {
      GLES20.glDeleteFramebuffers(1, intArrayOf(frameBufferHandle), 0)
    }
    frameBufferHandle = NO_FRAME_BUFFER
    super.onRelease()
  }

  override fun onRebound() {
    // The frame buffer of a lost context is forgotten, not deleted.
    frameBufferHandle = NO_FRAME_BUFFER
    super.onRebound()
  }

  companion object {
    private const val TAG = "GlFrameBufferTexture"
    private const val NO_FRAME_BUFFER = 0

    /**
     * Shared by all instances and created on the first chunk copy.
     */
    private var copyProgram: GlProgramShapeDraw? by GlObject.GlContextBound { null }
    private var chunkShape: GlRect? by GlObject.GlContextBound { null }
  }
}
