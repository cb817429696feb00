/*
 * Checks Transformation.setTo, which takes a scale, a rotation in degrees, a flip flag and a pair
 * of points. It then checks what comes back: the first point maps onto the second, scale, rotation
 * and flip read back as set, and mapRotation adds or mirrors angles. EVALUATOR is checked to blend
 * scale and translation halfway into a new object while leaving both ends unchanged.
 */
package ly.img.android.pesdk.backend.model.chunk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransformationTest {

  private fun assertPoint(x: Float, y: Float, point: FloatArray) {
    // Coordinates may be up to 0.01 off after float math.
    assertEquals(x, point[0], 0.01f)
    assertEquals(y, point[1], 0.01f)
  }

  @Test
  fun setToPutsThePointOnTheViewAndReadsBackScaleRotationAndFlip() {
    val transformation = Transformation.obtain()
    transformation.setTo(2f, 30f, false, floatArrayOf(10f, 20f), floatArrayOf(100f, 200f))
    // With scale 2 and a 30 degree turn, (10, 20) still lands on (100, 200).
    assertPoint(100f, 200f, floatArrayOf(10f, 20f).also { transformation.mapPoints(it) })
    assertEquals(2f, transformation.scale, 0.001f)
    assertEquals(30f, transformation.rotation, 0.01f)
    assertFalse(transformation.isFlipped)
    // Unflipped, mapRotation adds the rotation: 10 + 30 = 40.
    assertEquals(40f, transformation.mapRotation(10f), 0.01f)

    // A mirrored one turns the other way: its rotation is read back after the flip, and rotations map backwards.
    transformation.setTo(2f, 30f, true, floatArrayOf(10f, 20f), floatArrayOf(100f, 200f))
    assertPoint(100f, 200f, floatArrayOf(10f, 20f).also { transformation.mapPoints(it) })
    assertEquals(2f, transformation.scale, 0.001f)
    assertTrue(transformation.isFlipped)
    assertEquals(30f, transformation.rotationPostFlip, 0.01f)
    // Flipped, the angle runs the other way: 360 − 10 − rotation.
    assertEquals(360f - 10f - transformation.rotation, transformation.mapRotation(10f), 0.01f)
    transformation.recycle()
  }

  @Test
  fun theEvaluatorBlendsFromStartToEnd() {
    val start = Transformation.obtain().apply { setTo(1f, 0f, false, floatArrayOf(0f, 0f), floatArrayOf(0f, 0f)) }
    val end = Transformation.obtain().apply { setTo(3f, 0f, false, floatArrayOf(0f, 0f), floatArrayOf(100f, 40f)) }
    // Both transformations map the origin, so their translations are (0, 0) and (100, 40). Halfway
    // gives scale (1 + 3) / 2 = 2 and translation (50, 20).
    val half = Transformation.EVALUATOR.evaluate(0.5f, start, end)
    assertEquals(2f, half.scale, 0.001f)
    assertPoint(50f, 20f, half.translation)
    // The ends are left as they were.
    assertEquals(3f, end.scale, 0.001f)
    assertPoint(0f, 0f, start.translation)
    start.recycle()
    end.recycle()
  }
}
