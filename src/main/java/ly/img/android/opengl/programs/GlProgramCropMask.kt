package ly.img.android.opengl.programs

import android.graphics.Color
import android.graphics.RectF
import android.opengl.GLES20

/**
 * Draws the image inside a circle and the mask colour outside of it, with a soft edge. The target
 * covers the same region as the image texture, so each fragment samples its own pixel; its world
 * position (top-down, like the circle) is rebuilt from the chunk the target covers.
 */
class GlProgramCropMask : GlProgram(SHAPE_VERTEX_SHADER, FRAGMENT_SHADER) {

  /**
   * Sets the world rect [chunk] that the target of [width] x [height] pixels covers. The image rect
   * is not needed for that: fragments outside of it lie outside of the circle anyway.
   */
  fun setChunkWorldCords(chunk: RectF, imageRect: RectF, width: Int, height: Int) {
    // z and w carry width and height, not right and bottom, since the shader computes x + uv.x *
    // z.
    GLES20.glUniform4f(getUniformLocation("u_chunkRect"), chunk.left, chunk.top, chunk.width(), chunk.height())
  }

  /**
   * Sets the mask colour (ARGB), premultiplied like the rest of the pipeline.
   */
  fun setUniformBgColor(color: Int) {
    // E.g. 0x80FF0000 gives alpha 128/255 = 0.502 and red 1.0 * 0.502 = 0.502.
    val alpha = Color.alpha(color) / 255f
    GLES20.glUniform4f(
      getUniformLocation("u_bgColor"),
      Color.red(color) / 255f * alpha,
      Color.green(color) / 255f * alpha,
      Color.blue(color) / 255f * alpha,
      alpha
    )
  }

  fun setUniformTexSize(width: Int, height: Int) {
    // Must be the target's pixel size, since gl_FragCoord / u_texSize gives the 0..1 uv of the
    // fragment.
    GLES20.glUniform2f(getUniformLocation("u_texSize"), width.toFloat(), height.toFloat())
  }

  /**
   * Sets the radius of the circle in world pixels.
   */
  fun setUniformSize(radius: Float) {
    GLES20.glUniform1f(getUniformLocation("u_size"), radius)
  }

  /**
   * Sets the width of the soft edge in world pixels.
   */
  fun setUniformGradientSize(feather: Float) {
    GLES20.glUniform1f(getUniformLocation("u_gradientSize"), feather)
  }

  /**
   * Sets the centre of the circle in world coordinates.
   */
  fun setUniformStartPosition(x: Float, y: Float) {
    GLES20.glUniform2f(getUniformLocation("u_startPosition"), x, y)
  }

  companion object {
    /**
     * Example: a 100x100 target over chunk (0, 0, 200, 200). The fragment at (25.5, 75.5) has uv
     * (0.255, 0.755) and world (51, 49); y is flipped because gl_FragCoord counts bottom-up. t is
     * 0 inside u_size and 1 beyond u_size + u_gradientSize.
     */
    private const val FRAGMENT_SHADER = """
      precision highp float;
      uniform sampler2D u_image;
      uniform vec4 u_chunkRect;
      uniform vec2 u_texSize;
      uniform vec4 u_bgColor;
      uniform float u_size;
      uniform float u_gradientSize;
      uniform vec2 u_startPosition;
      void main() {
        vec2 uv = gl_FragCoord.xy / u_texSize;
        vec2 world = vec2(u_chunkRect.x + uv.x * u_chunkRect.z, u_chunkRect.y + (1.0 - uv.y) * u_chunkRect.w);
        float t = smoothstep(u_size, u_size + u_gradientSize, distance(world, u_startPosition));
        gl_FragColor = mix(texture2D(u_image, uv), u_bgColor, t);
      }
    """
  }
}
