/*
 * Base class for canvas elements that keep a local position, size, rotation and relative pivot,
 * and map them into world space through an optional world transformation. Setting that
 * transformation caches its inverse and marks the cached world position dirty, so worldPos is
 * recomputed lazily from pos on its next read. Sizes and rotations pass through mapRadius and
 * mapRotation, and act as identity when no world transformation is set. draw builds a matrix from
 * world position, pivot and rotation, applies it to the canvas, picks an inverting color filter
 * when contrast is needed, and then calls the subclass's onDraw.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import androidx.annotation.MainThread
import androidx.core.graphics.ColorUtils
import kotlin.jvm.JvmField
import kotlin.math.abs
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.TransformedVector

@MainThread
abstract class UIElement {

  protected val uiDensity = PESDK.getAppResource().displayMetrics.density

  protected val paint: Paint = Paint().apply {
    isAntiAlias = true
    isFilterBitmap = true
  }

  /**
   * Only requests contrast mode; the drawWithContrast getter decides whether it takes effect for
   * the current colors.
   */
  open fun makeContrastTo(contrastReferanceColor: Int) {
    drawWithContrast = true
    this.contrastReferanceColor = contrastReferanceColor
  }

  open fun resetContrast() {
    drawWithContrast = false
  }

  // Contrast drawing only applies when the main color's luminance is close to the reference color's.
  protected open var drawWithContrast: Boolean = false
    get() = field && mainColor != 0 &&
        abs(ColorUtils.calculateLuminance(mainColor) - ColorUtils.calculateLuminance(contrastReferanceColor)) < 0.30

  protected var contrastReferanceColor = 0

  var visible = true

  /**
   * Read from paint once at construction, so later paint color changes are not seen unless a
   * subclass overrides this; a value of 0 turns contrast drawing off.
   */
  protected open val mainColor: Int = paint.color

  abstract fun onDraw(canvas: Canvas)

  var minWorldWidth = 0f
  var minWorldHeight = 0f

  var minWidth = 0f
  var minHeight = 0f

  protected open var width = 0f
    get() = field.butMin(minWidth)

  protected open var height = 0f
    get() = field.butMin(minHeight)

  /**
   * Pivot as fractions of the size: with (0.5, 0.5), width 100 and height 40, pivotPoint becomes
   * (50, 20).
   */
  protected val relativePivot = floatArrayOf(0f, 0f)
  /**
   * The getter overwrites and returns the same array on every read, so copy the values if they
   * must outlive the next read.
   */
  protected val pivotPoint: FloatArray = floatArrayOf(0f, 0f)
    get() {
      field[0] = width * relativePivot[0]
      field[1] = height * relativePivot[1]
      return field
    }
  protected val worldPivotPoint: FloatArray = floatArrayOf(0f, 0f)
    get() {
      field[0] = worldWidth * relativePivot[0]
      field[1] = worldHeight * relativePivot[1]
      return field
    }

  /**
   * The old inverse is recycled before a new one is obtained, so only one cached inverse exists at
   * a time; null clears it.
   */
  open var worldTransformation: Transformation? = null
    set(value) {
      field = value
      invertedWorldTransformation?.recycle()
      invertedWorldTransformation = value?.obtainInverted()
      flagDirtyWorld()
    }
  protected var invertedWorldTransformation: Transformation? = null

  /**
   * Moves the pivot onto the world position, then rotates around that position; the same instance
   * is rebuilt on every read.
   */
  protected val transformation: Transformation = Transformation.permanent()
    get() {
      field.reset()
      field.postTranslate(worldX - worldPivotPoint[0], worldY - worldPivotPoint[1])
      field.postRotate(worldRotation, worldX, worldY)
      return field
    }
  /**
   * Reading transformation rebuilds it first, so the inverse always matches the current world
   * state.
   */
  protected val invertedTransformation: Transformation = Transformation.permanent()
    get() {
      transformation.invert(field)
      return field
    }

  /**
   * Same construction as transformation, but in local space from pos, pivotPoint and rotation.
   */
  protected val localTransformation: Transformation = Transformation.permanent()
    get() {
      field.reset()
      field.postTranslate(pos[0] - pivotPoint[0], pos[1] - pivotPoint[1])
      field.postRotate(rotation, pos[0], pos[1])
      return field
    }

  protected val invertedLocalTransformation: Transformation = Transformation.permanent()
    get() {
      localTransformation.invert(field)
      return field
    }

  protected open val pos = floatArrayOf(0f, 0f)

  /**
   * Starts true so that the first read of worldPos computes it.
   */
  private var isWorldPosDirty: Boolean = true
  protected open val worldPosBackingField = floatArrayOf(0f, 0f)
  protected open val worldPos: FloatArray
    get() {
      // Copies pos and maps it through the world transformation; without one, the world position
      // equals pos.
      if (isWorldPosDirty) {
        isWorldPosDirty = false
        worldPosBackingField[0] = pos[0]
        worldPosBackingField[1] = pos[1]
        worldTransformation?.mapPoints(worldPosBackingField)
      }
      return worldPosBackingField
    }


  /**
   * x, y and worldTransformation changes all pass through here; rotation and size do not, because
   * worldPos depends only on pos and the world transformation.
   */
  private fun flagDirtyWorld() {
    isWorldPosDirty = true
    onDirtyWorld()
  }

  open fun onDirtyWorld() {}


  open var x: Float
    get() = pos[0]
    set(value) {
      pos[0] = value
      flagDirtyWorld()
    }

  open var y: Float
    get() = pos[1]
    set(value) {
      pos[1] = value
      flagDirtyWorld()
    }

  open val worldX: Float
    get() = worldPos[0]

  open val worldY: Float
    get() = worldPos[1]

  open var rotation = 0f

  open var worldRotation: Float
    get() = mapRotationFromLocalToWorld(rotation)
    set(value) {
      rotation = mapRotationFromWorldToLocal(value)
    }

  /**
   * The world size is mapped from the already clamped local width and then clamped again by
   * minWorldWidth.
   */
  open var worldWidth: Float
    get() = mapSizeFromLocalToWorld(width).butMin(minWorldWidth)
    set(value) {
      width = mapSizeFromWorldToLocal(value)
    }

  open var worldHeight: Float
    get() = mapSizeFromLocalToWorld(height).butMin(minWorldHeight)
    set(value) {
      height = mapSizeFromWorldToLocal(value)
    }

  open fun setSize(width: Float, height: Float) {
    this.width = width
    this.height = height
  }

  protected fun mapSizeFromWorldToLocal(value: Float): Float
      = invertedWorldTransformation?.mapRadius(value) ?: value

  protected fun mapSizeFromLocalToWorld(value: Float): Float
      = worldTransformation?.mapRadius(value) ?: value

  protected fun mapRotationFromWorldToLocal(value: Float): Float
      = invertedWorldTransformation?.mapRotation(value) ?: value

  protected fun mapRotationFromLocalToWorld(value: Float): Float
      = worldTransformation?.mapRotation(value) ?: value

  fun obtainLocalToWorldTransformedVector(): TransformedVector {
    val vector = TransformedVector.obtain()
    vector.updateTransformation(transformation, 1, 1)
    return vector
  }

  fun setWorldPos(pos: FloatArray) = setWorldPos(pos[0], pos[1])
  /**
   * The world position is written first, then mapped back into pos through the inverse; the dirty
   * flag is cleared because the cache already holds the requested values, and onDirtyWorld is not
   * called.
   */
  fun setWorldPos(x: Float, y: Float) {
    worldPos[0] = x
    worldPos[1] = y
    invertedWorldTransformation?.let {
      pos[0] = worldPos[0]
      pos[1] = worldPos[1]
      it.mapPoints(pos)
      isWorldPosDirty = false
    }
  }

  open fun setPos(pos: FloatArray) = setPos(pos[0], pos[1])
  open fun setPos(x: Float, y: Float) {
    this.x = x
    this.y = y
  }

  /**
   * The rect comes from the MultiRect pool and is handed to the caller.
   */
  open fun obtainLocalBounds(): MultiRect {
    return MultiRect.obtain(0f, 0f, width, height).also {
      localTransformation.mapRect(it)
    }
  }

  /**
   * save and restore keep this element's matrix from reaching later drawing, and the color filter
   * is reassigned every draw so a previous frame's choice does not linger.
   */
  fun draw(canvas: Canvas) {
    if (visible) {
      canvas.save()
      canvas.concat(transformation)
      paint.colorFilter = if (drawWithContrast) invertFilter else null
      onDraw(canvas)
      canvas.restore()
    }
  }

  companion object {

    /**
     * Maps each RGB channel c to 255 − c and keeps alpha, so a red of 200 becomes 55.
     */
    @JvmField
    protected val invertFilter = ColorMatrixColorFilter(ColorMatrix(floatArrayOf(
        -1f, 0f, 0f, 0f, 255f,
        0f, -1f, 0f, 0f, 255f,
        0f, 0f, -1f, 0f, 255f,
        0f, 0f, 0f, 1f, 0f
    )))
  }
}
