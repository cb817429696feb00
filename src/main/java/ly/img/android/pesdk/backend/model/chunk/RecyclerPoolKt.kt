@file:JvmName("RecyclerPoolKt")

package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Bitmap
import android.graphics.Rect
import java.util.HashMap

// region Garbage reference finder
private val recycleHashMap = HashMap<Int, String>()
private val recycleTwiceHashMap = HashMap<Int, String>()
// endregion

inline fun <R> recyclePool(block: RecyclerMark.() -> R): R {
    val mark = RecyclerMark.obtain()
    // Anything attached to the mark during block is recycled next, so the result must not be one
    // of those objects. If block throws, the mark is never recycled.
    val result = mark.block()
    mark.recycle()
    return result
}


// region Adapter
/**
 * Set the Rect to be recycles if the attached pool is recycled,
 *
 * [RecyclerMark]
 */
inline fun Rect.setRecycler(b: RecyclerMark): Rect {
    // Rect is not Recyclable, so it is wrapped in a fresh mark that becomes the chain's new tail.
    val mark = RecyclerMark.obtain()
    mark.wrappedObj = this
    // Link before moving the tail; swapped, the mark would link to itself.
    b.last.alsoRecyclable = mark
    b.last = mark
    return this
}

/**
 * Set the Bitmap to be recycles if the attached pool is recycled,
 *
 * [RecyclerMark]
 */
inline fun Bitmap.setRecycler(b: RecyclerMark): Bitmap {
    val mark = RecyclerMark.obtain()
    mark.wrappedObj = this
    b.last.alsoRecyclable = mark
    b.last = mark
    return this
}

/**
 * Set another Recyclable to self be recycles if the attached pool is recycled,
 *
 * [RecyclerMark]
 */
inline fun <A : Recyclable> A.setRecycler(b: RecyclerMark): A {
    // A Recyclable joins the chain directly; it needs no wrapping mark.
    b.last.alsoRecyclable = this
    b.last = this
    return this
}

/**
 * Recycle the Rect with the [Recycler.recycle] and hand back the receiver.
 *
 * Useful when using different kind of pools in a chain or using in combination with setRecycler
 *
 * example: Return a Rect object and recycle other Rects
 * ```
 * fun function(bla: Rect, bla2: Rect, bla3: Rect): Rect {
 *  return RectObtain()
 *      .andRecycle(bla)
 *      .andRecycle(bla2)
 *      .andRecycle(bla3)
 * }
 * ```
 *
 */
inline fun <A> A.andRecycle(b: Rect): A {
    // Goes to RectRecycler; b must not be used after this, and the receiver should not be b.
    b.recycle()
    return this
}

/**
 * Recycle the bitmap and hand back the receiver.
 *
 * Useful when using different kind of pools in a chain or using in combination with setRecycler
 *
 * example: Return a Bitmap object and recycle other Bitmaps
 * ```
 * fun function(bla: Bitmap, bla2: Bitmap, bla3: Bitmap): Bitmap? {
 *  return bitmapFactory.decode()
 *      .andRecycle(bla)
 *      .andRecycle(bla2)
 *      .andRecycle(bla3)
 * }
 * ```
 *
 */
inline fun <A> A.andRecycle(b: Bitmap): A {
    // This is the platform Bitmap.recycle, which frees the pixels rather than pooling the bitmap.
    b.recycle()
    return this
}

/**
 * Recycle the Recyclable and hand back the receiver.
 *
 * Useful when using different kind of pools in a chain or using in combination with setRecycler
 *
 * example: Return a Bitmap object and recycle other Recyclables
 * ```
 * fun function(bla: Recyclable, bla2: Recyclable, bla3: Recyclable): Bitmap? {
 *  return bitmapFactory.decode()
 *      .andRecycle(bla)
 *      .andRecycle(bla2)
 *      .andRecycle(bla3)
 * }
 * ```
 *
 */
inline fun <A> A.andRecycle(b: Recyclable): A {
    b.recycle()
    return this
}
// endregion



// region obtain recycle
/**
 * Obtain a [Rect] object from the [RectRecycler]
 */
inline fun RectObtain(): Rect {
    return RectRecycler.obtain()
}

/**
 * Obtain a [Rect] object from the [RectRecycler] and set values
 */
inline fun RectObtain(r: Rect): Rect {
    return RectRecycler.obtain(r)
}

/**
 * Obtain a [Rect] object from the [RectRecycler] and set values
 */
inline fun RectObtain(left: Int, top: Int, right: Int, bottom: Int): Rect {
    return RectRecycler.obtain(left, top, right, bottom)
}

/**
 * Recycle a [Rect] object
 */
inline fun Rect.recycle() {
    // Rect has no recycle member, so every Rect.recycle call in this file resolves here.
    RectRecycler.recycle(this)
}
// endregion



// region recycleAfter inline util
/**
 * Recycle the Recyclable after executing the block function
 *
 * @param block will be executed before recycle
 *
 * example:
 *
 * ```
 * fun doSomeRecycling(){
 *    ...
 *    getRecyclable().recycleAfter {
 *        // Operations with it
 *        ...
 *        ...
 *    }
 *    ...
 *    // it is now recycled here
 * }
 * ```
 */
inline fun <T : Recyclable, R> T.recycleAfter(block: (T) -> R): R {
    // If block throws, the receiver is not recycled.
    val result = block(this)
    recycle()
    return result
}

/**
 * Recycle the android Bitmap after executing the block function
 *
 * @param block will be executed before recycle
 *
 * example:
 *
 * ```
 * fun doSomeRecycling(){
 *    ...
 *    getRecyclableBitmap().recycleAfter {
 *        // Operations with it
 *        ...
 *        ...
 *    }
 *    ...
 *    // it is now recycled here
 * }
 * ```
 */
inline fun <R> Bitmap.recycleAfter(block: (Bitmap) -> R): R {
    val result = block(this)
    // Platform recycle: the bitmap is unusable afterwards, so the result must not depend on it.
    this.recycle()
    return result
}

/**
 * Recycle the android Rect after executing the block function
 *
 * @param block will be executed before recycle
 *
 * example:
 *
 * ```
 * fun doSomeRecycling(){
 *    ...
 *    getRecyclableRect().recycleAfter {
 *        // Operations with it
 *        ...
 *        ...
 *    }
 *    ...
 *    // it is now recycled here
 * }
 * ```
 */
inline fun <R> Rect.recycleAfter(block: (Rect) -> R): R {
    val result = block(this)
    this.recycle()
    return result
}
// endregion
