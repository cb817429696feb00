package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Bitmap
import android.graphics.Rect
import ly.img.android.opengl.canvas.GlMakeCurrent

/**
 * Object pool implementation that can be set to static objects in companion objects
 */
open class PoolRecycler<T : Any> @JvmOverloads constructor(maxReuseCount: Int = 80, private val creator: () -> T) : StaticRecycleMethods<T> {
    /**
     * A null slot is free; at most maxReuseCount spare objects are kept.
     */
    private val reusePool by GlMakeCurrent.ThreadBound { arrayOfNulls<Any>(maxReuseCount) as Array<T?> }

    /**
     * Obtain an object and stor it into the given pool
     */
    fun obtainIn(pool: RecyclerMark): T {
        val obj = obtain()
        when (obj) {
            is Recyclable -> {
                // Appends obj as the chain's new tail, so recycling the mark recycles obj too.
                pool.last.alsoRecyclable = obj
                pool.last = obj
            }
            is Bitmap -> {
                // Bitmap and Rect are not Recyclable, so each is wrapped in a fresh mark instead.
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
        return obj
    }

    /**
     * Obtain an object from the reuse pool
     */
    override fun obtain(): T {
        // Read the delegate once so the scan and the clear act on one array.
        val reusePool = reusePool
        for (index in reusePool.indices) {
            val p = reusePool[index]
            if (p != null) {
                reusePool[index] = null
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
        when (obj) {
            is Recyclable -> {
                val alsoRecyclable = obj.alsoRecyclable
                obj.alsoRecyclable = null
                alsoRecyclable?.recycle()
                obj.onRecycle()
            }
        }

        // First free slot wins; with every slot full obj is simply dropped. Nothing checks for
        // duplicates.
        reusePool.forEachIndexed { index, t ->
            if (t == null) {
                reusePool[index] = obj
                return
            }
        }
    }
}
