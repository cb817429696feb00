package ly.img.android.opengl.programs

/**
 * Draws the bound texture unchanged on the shape's quad.
 */
class GlProgramShapeDraw : GlProgram(SHAPE_VERTEX_SHADER, FRAGMENT_SHADER) {
  companion object {
    /**
     * Samples with `sampler2D`, so GlProgram can swap in its external-texture variant.
     */
    private const val FRAGMENT_SHADER = """
      precision mediump float;
      uniform sampler2D u_image;
      varying vec2 v_texCoord;
      void main() {
        gl_FragColor = texture2D(u_image, v_texCoord);
      }
    """
  }
}
