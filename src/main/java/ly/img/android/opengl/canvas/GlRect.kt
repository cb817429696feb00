package ly.img.android.opengl.canvas

import android.graphics.RectF
import android.opengl.GLES20
import ly.img.android.opengl.programs.GlProgram
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * A rectangle shape whose corners are placed from a top-down rect (image, world or pixel space),
 * mapped into clip space of the current target. By default it covers the whole viewport with the
 * full texture.
 */
open class GlRect : GlShape(FILL_VIEWPORT_VERTICES_DATA, false) {

  /**
   * Scratch space for the 4 corners, x and y each, reused by every call.
   */
  private val points = FloatArray(VERTICES_COUNT * 2)

  /**
   * Places the shape at [rect], mapped by [transformation], relative to [region], the world rect
   * the current target covers.
   */
  fun setShape(rect: RectF, transformation: Transformation?, region: RectF) {
    setShape(rect, transformation, region.left, region.top, region.width(), region.height())
  }

  /**
   * Places the shape at [rect], mapped by [transformation], on a target of [width] x [height]
   * pixels.
   */
  fun setShape(rect: RectF, transformation: Transformation?, width: Int, height: Int) {
    setShape(rect, transformation, 0f, 0f, width.toFloat(), height.toFloat())
  }

  /**
   * Places the shape at [rect] mapped by [transformation] into the pixels of the current viewport.
   */
  fun setShapeInViewport(rect: RectF, transformation: Transformation) {
    val viewport = IntArray(4)
    GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0)
    // Only the viewport size is used; its x and y offset are not added.
    setShape(rect, transformation, viewport[2], viewport[3])
  }

  /**
   * Sets the texture coordinates to [rect], mapped by [transformation], of a texture with [width]
   * x [height] pixels. The rect is taken in GL's bottom-up texture rows: its top edge goes to the
   * bottom vertices, so a caller flips a top-down rect itself.
   */
  fun setTexture(rect: RectF, transformation: Transformation?, width: Int, height: Int) {
    mapCorners(rect, transformation, true)
    for (i in 0 until VERTICES_COUNT) {
      // Texture coordinates follow the positions; dividing by size gives 0 to 1, e.g. x 64 in a
      // 256 wide texture gives 0.25.
      shapeData[VERTICES_COUNT * 2 + i * 2] = points[i * 2] / width
      shapeData[VERTICES_COUNT * 2 + i * 2 + 1] = points[i * 2 + 1] / height
    }
    invalidateData()
  }

  fun draw() {
    // 4 vertices as a strip form two triangles covering the quad; enable must come first.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTICES_COUNT)
  }

  /**
   * Enables the shape with [program], lets [block] set the uniforms, draws and disables it.
   */
  inline fun <P : GlProgram> drawWith(program: P, block: (P) -> Unit) {
    enable(program)
    block(program)
    draw()
    disable()
  }

  private fun setShape(rect: RectF, transformation: Transformation?, x: Float, y: Float, w: Float, h: Float) {
    mapCorners(rect, transformation, false)
    for (i in 0 until VERTICES_COUNT) {
      // Region left maps to -1, right to 1; e.g. x 50 in width 200 from 0 gives -0.5.
      shapeData[i * 2] = (points[i * 2] - x) / w * 2f - 1f
      // Y flips, since clip y grows upward; e.g. y 50 in height 200 from 0 gives 0.5.
      shapeData[i * 2 + 1] = 1f - (points[i * 2 + 1] - y) / h * 2f
    }
    invalidateData()
  }

  /**
   * Writes the corners in strip order: bottom left, bottom right, top left, top right, each on
   * screen; for texture rows ([bottomUp]) the rect's top is the lower edge.
   */
  private fun mapCorners(rect: RectF, transformation: Transformation?, bottomUp: Boolean) {
    // For texture rows the rect's top becomes the lower edge, which flips the image.
    val lower = if (bottomUp) rect.top else rect.bottom
    val upper = if (bottomUp) rect.bottom else rect.top
    points[0] = rect.left; points[1] = lower
    points[2] = rect.right; points[3] = lower
    points[4] = rect.left; points[5] = upper
    points[6] = rect.right; points[7] = upper
    // Applied after the edges are chosen, so a rotation turns the whole quad.
    transformation?.mapPoints(points)
  }
}
