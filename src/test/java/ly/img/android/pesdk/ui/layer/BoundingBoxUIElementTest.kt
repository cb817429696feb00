package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.chunk.Transformation
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BoundingBoxUIElementTest {

  /** Keeps its own matrix stack and notes where each line and each corner path lands. */
  private class PlotCanvas : Canvas() {
    /**
     * Starts with an identity matrix; save pushes a copy of the top, and restore pops it.
     */
    private val stack = ArrayList<Matrix>().apply { add(Matrix()) }
    val lines = ArrayList<FloatArray>()
    val corners = ArrayList<FloatArray>()
    /** Whether each draw, in draw order, was inverted. */
    val inverted = ArrayList<Boolean>()

    override fun save(): Int { stack.add(Matrix(stack.last())); return stack.size }
    override fun restore() { stack.removeAt(stack.size - 1) }
    /**
     * preConcat, as Canvas.concat does: the new matrix acts on points before the ones already on
     * the stack.
     */
    override fun concat(matrix: Matrix?) { stack.last().preConcat(matrix) }
    override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
      lines.add(floatArrayOf(startX, startY, stopX, stopY).also { stack.last().mapPoints(it) })
      inverted.add(paint.colorFilter != null)
    }
    override fun drawPath(path: Path, paint: Paint) {
      // Only where the path's origin lands is noted, so each corner is read as drawn at its local
      // origin after a translate.
      corners.add(floatArrayOf(0f, 0f).also { stack.last().mapPoints(it) })
      inverted.add(paint.colorFilter != null)
    }
  }

  private fun assertPoint(x: Float, y: Float, point: FloatArray, offset: Int = 0) {
    assertEquals(x, point[offset], 0.01f)
    assertEquals(y, point[offset + 1], 0.01f)
  }

  /**
   * UI elements read IMGLY's app context, so it is set before any element is built.
   */
  @Before
  fun setUp() = IMGLY.setAppContext(RuntimeEnvironment.getApplication())

  @Test
  fun drawsAndFindsItsHandlesWhereSizePositionAndRotationSay() {
    val box = BoundingBoxUIElement()
    box.setSize(200f, 100f)
    box.setPos(300f, 400f)
    box.rotation = 90f
    val canvas = PlotCanvas()
    box.draw(canvas)

    // 8 dp of padding on each side at density 1: a 216 x 116 box centred on (300, 400), turned a
    // quarter: its top-left corner lands at (358, 292), its top-right at (358, 508).
    assertEquals(4, canvas.corners.size)
    assertPoint(358f, 292f, canvas.corners[0])
    assertPoint(358f, 508f, canvas.corners[1])
    assertPoint(242f, 292f, canvas.corners[2])
    assertPoint(242f, 508f, canvas.corners[3])
    // The top line runs down the right side, from 14 dp + 5 dp after one corner to as much before the other.
    assertEquals(4, canvas.lines.size)
    // 292 + 14 + 5 = 311, and 508 - 19 = 489.
    assertPoint(358f, 311f, canvas.lines[0])
    assertPoint(358f, 489f, canvas.lines[0], 2)

    val topRight = box.elements[1]
    // (350, 500) lies near the top-right corner at (358, 508); (360, 290) lies near the top-left
    // one at (358, 292).
    assertSame(topRight, box.getTouchedElement(350f, 500f))
    assertSame(box.elements[0], box.getTouchedElement(360f, 290f))
    assertNull(box.getTouchedElement(300f, 400f))
    // The middle of the top line touches nothing; only the corners are handles.
    assertNull(box.getTouchedElement(358f, 400f))
  }

  @Test
  fun localBoundsKeepTheLocalSizeUnderAScalingWorld() {
    val line = LineUIElement(thicknessInDp = 2f)
    line.width = 100f
    line.setPos(10f, 20f)
    line.worldTransformation = Transformation.obtain().apply { setScale(2f, 2f) }
    val bounds = line.obtainLocalBounds()
    // At density 1 the 2 dp thickness gives a height of 2, and the world scale of 2 leaves the
    // local 100 x 2 size unscaled.
    assertEquals(RectF(10f, 20f, 110f, 22f), RectF(bounds))
    bounds.recycle()
  }

  private fun invertedDraws(element: UIElement) = PlotCanvas().also { element.draw(it) }.inverted

  @Test
  fun drawsInvertedOnlyOverAColourCloseToItsOwn() {
    val line = LineUIElement(Color.WHITE)
    // Light grey sits close to white, so the line inverts; black is far off and does not.
    line.makeContrastTo(Color.rgb(230, 230, 230))
    assertEquals(listOf(true), invertedDraws(line))
    line.makeContrastTo(Color.BLACK)
    assertEquals(listOf(false), invertedDraws(line))
    line.makeContrastTo(Color.WHITE)
    // Resetting clears the switch even after a close colour set it.
    line.resetContrast()
    assertEquals(listOf(false), invertedDraws(line))

    // A group hands the switch to its elements: over black the blue corners turn, the white lines stay.
    val box = BoundingBoxUIElement()
    box.setSize(200f, 100f)
    box.makeContrastTo(Color.BLACK)
    // The four corners are drawn before the four lines.
    assertEquals(List(4) { true } + List(4) { false }, invertedDraws(box))
    box.resetContrast()
    assertEquals(List(8) { false }, invertedDraws(box))
  }
}
