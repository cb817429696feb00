package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Bitmap
import android.graphics.Rect
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Object pool implementation that can be set to static objects in companion objects
 *
 */
open class Recycler<T : Any> @JvmOverloads constructor(maxReuseCount: Int = 80, private val creator: () -> T) : StaticRecycleMethods<T> {
    /**
     * A null slot is free; slots are only taken or filled atomically.
     */
    private val reusePool = AtomicReferenceArray<T?>(maxReuseCount)

    /**
     * Obtain an object and stor it into the given pool
     */
    fun obtainIn(pool: RecyclerMark?): T {
        val obj = obtain()

        // A null pool gives a plain obtain with no chain bookkeeping.
        if (pool != null) {
            when (obj) {
                is Recyclable -> {
                    pool.last.alsoRecyclable = obj
                    pool.last = obj
                }
                is Bitmap -> {
                    val mark = RecyclerMark.obtain()
                    mark.wrappedObj = obj
                    pool.last.alsoRecyclable = mark
                    pool.last = mark
                }
                else -> if (obj is Rect) {
                    val mark = RecyclerMark.obtain()
                    mark.wrappedObj = obj
                    pool.last.alsoRecyclable = mark
                    pool.last = mark
                } else {
                    throw NotImplementedError("Obtain with pool not supported for class:" + (obj ?: Unit).javaClass)
                }
            }
        }


        return obj
    }

    /**
     * Obtain an object from the reuse pool
     */
    override fun obtain(): T {
        (0 until reusePool.length()).forEach { index ->
            val p = reusePool.getAndSet(index, null)

            // getAndSet has already emptied the slot, so no two threads receive the same object.
            if (p != null) {
                when (p) {
                    is Resettable -> p.reset()
                }
                return p
            }
        }
        return creator()
    }

    fun wastedObjectDetected(obj: T) {}

    /**
     * Recycle will only be used if object is a [Recyclable]
     *
     * If Object is a [Resettable], reset will only invoked onRetrieve and onRecycle not.
     */
    override fun recycle(obj: T) {
        // Releases the chain first, then compareAndSet stores obj in the first empty slot; with
        // none empty, obj is dropped.
        when (obj) {
            is Recyclable -> {
                val alsoRecyclable = obj.alsoRecyclable
                // Detached before recycling so the chain is released once, even if obj is recycled
                // again.
                obj.alsoRecyclable = null
                alsoRecyclable?.recycle()
                obj.onRecycle()
            }
        }


        (0 until reusePool.length()).forEach { index ->
            if (reusePool.compareAndSet(index, null, obj)) return

        }
    }
}
