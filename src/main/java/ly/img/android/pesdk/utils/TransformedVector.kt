package ly.img.android.pesdk.utils

import android.graphics.Matrix
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * A pooled point pair tied by a transformation from source to destination: setting the destination
 * gives the source.
 */
class TransformedVector private constructor() : Recyclable {
  override var alsoRecyclable: Recyclable? = null
  /**
   * This holds the inverse, so points map from destination to source.
   */
  private val inverted = Matrix()
  private val point = FloatArray(2)
  /**
   * The default of 1 leaves source positions in the transformation's own units.
   */
  private var width = 1
  private var height = 1

  var sourcePositionX = 0f
    private set
  var sourcePositionY = 0f
    private set

  /**
   * Copies the inverse of [transformation]; source positions are in units of [width] x [height].
   */
  @JvmOverloads
  fun updateTransformation(transformation: Transformation, width: Int = 1, height: Int = 1) {
    transformation.invert(inverted)
    this.width = width
    this.height = height
  }

  fun setDestinationPosition(x: Float, y: Float) {
    point[0] = x
    point[1] = y
    // mapPoints works in place on point, which is reused across calls.
    inverted.mapPoints(point)
    // A source x of 300 with a width of 600 gives 0.5.
    sourcePositionX = point[0] / width
    sourcePositionY = point[1] / height
  }

  override fun recycle() = Companion.recycle(this)

  companion object : Recycler<TransformedVector>(100, { TransformedVector() })
}
