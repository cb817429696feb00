package ly.img.android.pesdk.backend.model.chunk

/**
 * The pool methods a companion object offers as static `obtain()` and `recycle(obj)`.
 */
interface StaticRecycleMethods<T> {
  /**
   * Hands out a pooled or new object; after recycle(obj), the caller must not touch obj again.
   */
  fun obtain(): T
  fun recycle(obj: T)
}
