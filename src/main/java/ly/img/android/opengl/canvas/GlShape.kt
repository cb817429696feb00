package ly.img.android.opengl.canvas

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import ly.img.android.opengl.programs.GlProgram

/**
 * A quad of 4 (x, y) clip-space vertices in triangle-strip order with a texture coordinate per
 * vertex, kept in a vertex buffer. A static shape uploads its data once, any other one again after
 * each change.
 *
 * @param vertices the 8 clip-space coordinates
 * @param isStatic true if the data never changes
 */
open class GlShape(vertices: FloatArray, private val isStatic: Boolean) : GlObject() {

  /**
   * Vertex positions followed by texture coordinates; the default texture coordinates put t = 0
   * on the bottom vertices.
   */
  protected val shapeData = FloatArray(VERTICES_COUNT * 4).also {
    for (i in 0 until VERTICES_COUNT * 2) {
      it[i] = vertices[i]
      // Clip -1 to 1 maps to texture 0 to 1; e.g. vertex (-1, -1) gets (0, 0).
      it[VERTICES_COUNT * 2 + i] = (vertices[i] + 1f) / 2f
    }
  }

  /**
   * 4 bytes per float; direct and in native order so GL can read it.
   */
  private val dataBuffer: FloatBuffer = ByteBuffer.allocateDirect(shapeData.size * 4)
    .order(ByteOrder.nativeOrder())
    .asFloatBuffer()

  private var bufferHandle = NO_BUFFER
  private var isDirty = true

  /**
   * Marks the shape data as changed, so it is uploaded before the next draw.
   */
  protected fun invalidateData() {
    isDirty = true
  }

  /**
   * Uses the program and binds the vertex positions to `a_position` and the texture coordinates
   * to `a_texCoord`. Uniforms can be set afterwards.
   */
  fun enable(program: GlProgram) {
    program.use()
    // The name is made lazily on the current context; a new name needs the data uploaded again.
    if (bufferHandle == NO_BUFFER) {
      val handles = IntArray(1)
      GLES20.glGenBuffers(1, handles, 0)
      bufferHandle = handles[0]
      isDirty = true
    }
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferHandle)
    if (isDirty) {
      isDirty = false
      // put leaves the position at the end, so it is reset for GL to read from the start.
      dataBuffer.position(0)
      dataBuffer.put(shapeData).position(0)
      GLES20.glBufferData(
        GLES20.GL_ARRAY_BUFFER, shapeData.size * 4, dataBuffer,
        if (isStatic) GLES20.GL_STATIC_DRAW else GLES20.GL_DYNAMIC_DRAW
      )
    }
    GLES20.glEnableVertexAttribArray(GlProgram.ATTRIBUTE_POSITION)
    // Positions start at byte 0, texture coordinates after 8 floats, at byte 32.
    GLES20.glVertexAttribPointer(GlProgram.ATTRIBUTE_POSITION, 2, GLES20.GL_FLOAT, false, 0, 0)
    GLES20.glEnableVertexAttribArray(GlProgram.ATTRIBUTE_TEXTURE_COORDINATE)
    GLES20.glVertexAttribPointer(
      GlProgram.ATTRIBUTE_TEXTURE_COORDINATE, 2, GLES20.GL_FLOAT, false, 0, VERTICES_COUNT * 2 * 4
    )
  }

  fun disable() {
    GLES20.glDisableVertexAttribArray(GlProgram.ATTRIBUTE_POSITION)
    GLES20.glDisableVertexAttribArray(GlProgram.ATTRIBUTE_TEXTURE_COORDINATE)
    // Unbound so later attribute pointers are not read as offsets into this buffer.
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
  }

  override fun onRelease() {
    if (bufferHandle != NO_BUFFER) {
      GLES20.glDeleteBuffers(1, intArrayOf(bufferHandle), 0)
    }
    // Reset even if nothing was created, so the next enable makes a new name.
    bufferHandle = NO_BUFFER
  }

  override fun onRebound() {
    super.onRebound()
    // The old name belongs to the lost context, so it is forgotten, not deleted.
    bufferHandle = NO_BUFFER
  }

  companion object {
    const val VERTICES_COUNT = 4
    private const val NO_BUFFER = -1

    /**
     * The quad that covers the whole viewport.
     */
    @JvmField
    val FILL_VIEWPORT_VERTICES_DATA = floatArrayOf(
      -1f, -1f,
      1f, -1f,
      -1f, 1f,
      1f, 1f
    )
  }
}
