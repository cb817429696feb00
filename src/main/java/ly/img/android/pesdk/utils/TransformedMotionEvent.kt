package ly.img.android.pesdk.utils

import android.graphics.Matrix
import android.view.MotionEvent
import android.view.ViewConfiguration
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler
import ly.img.android.pesdk.backend.model.chunk.Transformation
import kotlin.math.hypot

/**
 * A pooled copy of a [MotionEvent] whose positions are mapped through a transformation, with the
 * gesture seen across events: taps, checkpoints and the change since the last checkpoint.
 */
class TransformedMotionEvent private constructor() : Recyclable {
  override var alsoRecyclable: Recyclable? = null
  private val matrix = Matrix()
  /**
   * This array is shared with the screen event and with checkpointPoints, so it must never be
   * changed in place. mapped works on a copy.
   */
  private var screenPoints = FloatArray(0)
  private var screenEventOrNull: TransformedMotionEvent? = null

  var pointerCount = 0
    private set

  /**
   * True on the event that ends the whole gesture (the last pointer up, or a cancel).
   */
  var isRelease = false
    private set

  /**
   * True where the gesture takes a new baseline: the first pointer down, and every change of the pointers.
   */
  var isCheckpoint = false
    private set
  private var clicked = false
  private var doubleTapped = false

  /**
   * The same event in screen pixels; it belongs to this event.
   */
  val screenEvent: TransformedMotionEvent
    get() = screenEventOrNull ?: this

  fun hasClicked() = clicked

  fun hasDoubleTapped() = doubleTapped

  /**
   * The change since the last checkpoint, in this event's coordinates: the move of the pointers' centre
   * and the scale of the distance of two pointers.
   */
  fun obtainTransformDifference(): TransformDiff {
    val now = mapped(screenPoints)
    // The baseline is the one in the companion, set by the most recent obtain, not one stored in
    // this event.
    val start = mapped(checkpointPoints)
    return TransformDiff.obtain().also {
      it.xDiff = centre(now, 0) - centre(start, 0)
      it.yDiff = centre(now, 1) - centre(start, 1)
      // Scale uses only the first two pointers. A spread of 100 at the checkpoint and 150 now
      // gives 1.5. With one pointer the scale is 1.
      it.scale = if (now.size >= 4 && start.size >= 4) spread(now) / spread(start) else 1f
    }
  }

  private fun mapped(points: FloatArray) = points.copyOf().also { matrix.mapPoints(it) }

  private fun centre(points: FloatArray, axis: Int): Float {
    val count = points.size / 2
    // This is the mean of every other value, starting at axis. For example, x values 10 and 30
    // give 20.
    return if (count == 0) 0f else (axis until points.size step 2).sumOf { points[it].toDouble() }.toFloat() / count
  }

  /**
   * This is the distance between pointer 0 and pointer 1.
   */
  private fun spread(points: FloatArray) = hypot(points[0] - points[2], points[1] - points[3])

  override fun recycle() {
    // The screen event is owned by this event and goes back to the pool with it.
    screenEventOrNull?.recycle()
    screenEventOrNull = null
    Companion.recycle(this)
  }

  /**
   * A pooled change between two states of a gesture.
   */
  class TransformDiff private constructor() {
    var xDiff = 0f
    var yDiff = 0f
    var scale = 1f

    fun recycle() = Companion.recycle(this)

    companion object : Recycler<TransformDiff>(10, { TransformDiff() })
  }

  companion object : Recycler<TransformedMotionEvent>(10, { TransformedMotionEvent() }) {
    // This gesture state is shared by every event obtained, so only one gesture at a time is
    // tracked.
    private var checkpointPoints = FloatArray(0)
    private var downTime = 0L
    private var downX = 0f
    private var downY = 0f
    private var isSinglePointerGesture = true
    // Half of MIN_VALUE keeps eventTime minus it from overflowing, and the gap is always beyond
    // the double-tap timeout.
    private var lastClickTime = Long.MIN_VALUE / 2
    private var lastClickX = 0f
    private var lastClickY = 0f

    /**
     * The event with its positions mapped through [transformation]; both are copied, so they can be
     * recycled right after.
     */
    @JvmStatic
    fun obtain(event: MotionEvent, transformation: Transformation): TransformedMotionEvent {
      // Coordinates are interleaved per pointer: two pointers give x0, y0, x1, y1.
      val screenPoints = FloatArray(event.pointerCount * 2) { if (it % 2 == 0) event.getX(it / 2) else event.getY(it / 2) }
      val action = event.actionMasked
      // Every change in the number of pointers resets the baseline, so diffs don't jump when a
      // finger is added or lifted.
      val isCheckpoint = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
      val isRelease = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
      var clicked = false
      var doubleTapped = false
      when (action) {
        MotionEvent.ACTION_DOWN -> {
          downTime = event.eventTime
          downX = event.x
          downY = event.y
          isSinglePointerGesture = true
        }
        // A second finger at any point rules the gesture out as a click.
        MotionEvent.ACTION_POINTER_DOWN -> isSinglePointerGesture = false
        MotionEvent.ACTION_UP -> {
          // A click needs one pointer, lifted before the long-press timeout and within touch slop
          // of the down point, measured in raw event pixels.
          clicked = isSinglePointerGesture && event.eventTime - downTime < ViewConfiguration.getLongPressTimeout() &&
            hypot(event.x - downX, event.y - downY) < @Suppress("DEPRECATION") ViewConfiguration.getTouchSlop()
          if (clicked) {
            // Time and distance are measured from the previous click's up event.
            doubleTapped = event.eventTime - lastClickTime < ViewConfiguration.getDoubleTapTimeout() &&
              hypot(event.x - lastClickX, event.y - lastClickY) < @Suppress("DEPRECATION") ViewConfiguration.getDoubleTapSlop()
            // A double tap ends the sequence, so a third tap starts a new one.
            lastClickTime = if (doubleTapped) Long.MIN_VALUE / 2 else event.eventTime
            lastClickX = event.x
            lastClickY = event.y
          }
        }
      }
      if (isCheckpoint) {
        // A pointer going up is still in its event but not in the baseline of the events after it.
        checkpointPoints = if (action == MotionEvent.ACTION_POINTER_UP) {
          // This drops the lifted pointer's x and y. With pointers 0, 1 and 2 and pointer 1 up,
          // x0, y0, x2, y2 remain.
          val up = event.actionIndex
          screenPoints.filterIndexed { index, _ -> index / 2 != up }.toFloatArray()
        } else screenPoints
      }
      // The identity matrix keeps the screen event in raw pixels.
      val screenEvent = create(screenPoints, Matrix(), isCheckpoint, isRelease, clicked, doubleTapped)
      return create(screenPoints, transformation, isCheckpoint, isRelease, clicked, doubleTapped).also {
        it.screenEventOrNull = screenEvent
      }
    }

    private fun create(
      screenPoints: FloatArray, matrix: Matrix, isCheckpoint: Boolean, isRelease: Boolean, clicked: Boolean, doubleTapped: Boolean
    ) = obtain().also {
      it.screenPoints = screenPoints
      it.pointerCount = screenPoints.size / 2
      it.matrix.set(matrix)
      it.isCheckpoint = isCheckpoint
      it.isRelease = isRelease
      it.clicked = clicked
      it.doubleTapped = doubleTapped
      // This is reset so a reused instance never returns a stale screen event.
      it.screenEventOrNull = null
    }
  }
}
