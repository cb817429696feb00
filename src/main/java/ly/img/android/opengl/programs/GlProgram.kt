package ly.img.android.opengl.programs

import android.opengl.GLES20
import android.util.Log
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.textures.GlTexture

/**
 * A shader program, compiled and linked lazily in the current context. The fragment shader samples
 * `u_image` with `sampler2D`; its second variant samples an external (OES) texture instead, and
 * [setUniformImage] switches to the variant the texture needs.
 */
abstract class GlProgram(private val vertexShader: String, private val fragmentShader: String) : GlObject() {

  /**
   * Index 0 is the `sampler2D` program and 1 the `samplerExternalOES` one. NO_HANDLE means the
   * variant is not built in the current context.
   */
  private val programHandles = intArrayOf(NO_HANDLE, NO_HANDLE)
  /**
   * Each variant is its own program, so locations are cached per variant.
   */
  private val uniformLocations = arrayOf(HashMap<String, Int>(), HashMap<String, Int>())
  private var variant = 0

  /**
   * Selects the variant for external (OES) textures or for 2D textures. Takes effect on [use].
   */
  fun setUseDynamicInput(useExternal: Boolean) {
    variant = if (useExternal) 1 else 0
  }

  fun use() {
    GLES20.glUseProgram(programHandle())
  }

  fun getUniformLocation(name: String): Int {
    val locations = uniformLocations[variant]
    // A missing uniform is cached as -1 too, so it is looked up only once.
    return locations[name] ?: GLES20.glGetUniformLocation(programHandle(), name).also { locations[name] = it }
  }

  /**
   * Binds [texture] to `u_image` on texture unit 0, in the variant that samples it.
   */
  fun setUniformImage(texture: GlTexture) {
    // The variant is switched before use(), so the matching program is bound when the sampler is
    // set.
    setUseDynamicInput(texture.isExternalTexture)
    use()
    texture.bindTexture(getUniformLocation("u_image"), 0)
  }

  /**
   * Draws the whole viewport with this program.
   */
  fun blitToViewPort() {
    val shape = fullViewportShape ?: GlShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, true).also { fullViewportShape = it }
    shape.enable(this)
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, GlShape.VERTICES_COUNT)
    shape.disable()
  }

  private var fullViewportShape: GlShape? = null

  private fun programHandle(): Int {
    if (programHandles[variant] == NO_HANDLE) {
      val fragmentSource = if (variant == 1) {
        "#extension GL_OES_EGL_image_external : require\n" + fragmentShader.replace("sampler2D", "samplerExternalOES")
      } else {
        fragmentShader
      }
      val program = GLES20.glCreateProgram()
      val vertex = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader)
      val fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
      GLES20.glAttachShader(program, vertex)
      GLES20.glAttachShader(program, fragment)
      // Both variants share the attribute slots, so a shape stays bound when the variant changes.
      GLES20.glBindAttribLocation(program, ATTRIBUTE_POSITION, "a_position")
      GLES20.glBindAttribLocation(program, ATTRIBUTE_TEXTURE_COORDINATE, "a_texCoord")
      // Attribute locations only take effect when they are bound before the link.
      GLES20.glLinkProgram(program)
      // Only flagged for deletion: GL frees them together with the program they are attached to.
      GLES20.glDeleteShader(vertex)
      GLES20.glDeleteShader(fragment)
      val status = IntArray(1)
      GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
      if (status[0] != GLES20.GL_TRUE) {
        // A failed link is only logged. The handle is still stored, so the program is not built
        // again.
        Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program))
      }
      programHandles[variant] = program
      // Locations of an older program do not hold for this one.
      uniformLocations[variant].clear()
    }
    return programHandles[variant]
  }

  private fun compileShader(type: Int, source: String): Int {
    val shader = GLES20.glCreateShader(type)
    GLES20.glShaderSource(shader, source)
    GLES20.glCompileShader(shader)
    val status = IntArray(1)
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
    if (status[0] != GLES20.GL_TRUE) {
      Log.e(TAG, "Could not compile shader: " + GLES20.glGetShaderInfoLog(shader))
    }
    return shader
  }

  override fun onRelease() {
    // Deletes both variants, then forgets the handles as a rebound does.
    programHandles.forEach { if (it != NO_HANDLE) GLES20.glDeleteProgram(it) }
    onRebound()
  }

  override fun onRebound() {
    super.onRebound()
    // Names from a lost context are forgotten, not deleted.
    programHandles.fill(NO_HANDLE)
  }

  companion object {
    private const val TAG = "GlProgram"
    private const val NO_HANDLE = -1

    /**
     * Fixed slots shared with the shapes, so no location lookup is needed.
     */
    const val ATTRIBUTE_POSITION = 0
    const val ATTRIBUTE_TEXTURE_COORDINATE = 1

    /**
     * Passes the position through and hands the texture coordinate to the fragment shader.
     */
    const val SHAPE_VERTEX_SHADER = """
      attribute vec4 a_position;
      attribute vec2 a_texCoord;
      varying vec2 v_texCoord;
      void main() {
        gl_Position = a_position;
        v_texCoord = a_texCoord;
      }
    """
  }
}
