package ly.img.android.pesdk.backend.model.chunk

/**
 * An object that a pool sets back to its initial state when it hands it out again.
 */
interface Resettable {
  /**
   * Must undo every field a user may have changed, because the next obtain hands the object out
   * exactly as this leaves it.
   */
  fun reset()
}
