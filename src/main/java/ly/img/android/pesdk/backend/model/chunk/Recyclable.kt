package ly.img.android.pesdk.backend.model.chunk

/**
 * An object that goes back to its own pool, taking along the chain of objects linked behind it.
 */
interface Recyclable {
  /**
   * The next link of the recycle chain; the pool recycles it together with this object.
   */
  var alsoRecyclable: Recyclable?

  /**
   * Give the object back to its own pool.
   */
  fun recycle()

  /**
   * Called by the pool after the chain behind this object is released, before it is pooled.
   */
  fun onRecycle() {}
}
