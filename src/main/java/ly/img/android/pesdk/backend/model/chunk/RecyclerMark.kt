package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import ly.img.android.pesdk.utils.Trace

/**
 * Head of a recycle chain: recycling the mark recycles everything obtained in it since.
 * A [Rect] or [Bitmap], which are not [Recyclable], is held by a mark of its own as [wrappedObj].
 */
class RecyclerMark private constructor() : Recyclable, Resettable {
  /**
   * The tail of the chain; new objects are linked behind it.
   */
  var last: Recyclable = this
  var wrappedObj: Any? = null
  override var alsoRecyclable: Recyclable? = null
  private var isRecycled = false

  /**
   * A second recycle is only logged, so the mark is never pooled twice.
   */
  override fun recycle() {
    if (isRecycled) {
      Log.e("IllegalState", "recycle twice " + Trace.calle())
    } else {
      isRecycled = true
      Companion.recycle(this)
    }
  }

  /**
   * A wrapped Bitmap has its pixels freed here, so it must not be drawn after the mark is
   * recycled.
   */
  override fun onRecycle() {
    when (val obj = wrappedObj) {
      is Rect -> RectRecycler.recycle(obj)
      is Bitmap -> obj.recycle()
    }
    wrappedObj = null
    // The tail points back at the mark, so the next user of this pooled mark starts with an empty
    // chain.
    last = this
  }

  override fun reset() {
    isRecycled = false
    last = this
    wrappedObj = null
    alsoRecyclable = null
  }

  companion object : Recycler<RecyclerMark>(1000, { RecyclerMark() })
}
