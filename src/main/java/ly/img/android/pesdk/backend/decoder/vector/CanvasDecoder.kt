/*
 * Renders a drawing object, created by reflection from the given class, into ARGB_8888 bitmaps on
 * demand. The drawing instance is built lazily: a constructor taking a Context is tried first,
 * then a no-argument one, and any failure falls back to an empty, zero-sized drawing. Size queries
 * are answered by that instance. Each getBitmap variant works out a sample factor and, optionally,
 * a slice, then hands them to drawAsBitmap, which sizes a bitmap, shifts and shrinks the canvas,
 * and lets the instance draw. invalidate drops the instance and the size so the next access builds
 * both again.
 */
package ly.img.android.pesdk.backend.decoder.vector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log

import androidx.annotation.Keep
import androidx.annotation.WorkerThread

import java.lang.ref.WeakReference

import kotlin.concurrent.thread
import kotlin.math.ceil
import kotlin.math.roundToInt

import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.constant.DrawableState
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.Trace

/**
 * A [CanvasDecoderDrawable] based vector renderer.
 * Usually used with your own class to display whatever you want to render.
 *
 *
 * To use CanvasDecoder you just need to:
 * 1) Implement [CanvasDecoderDrawable]
 * 2) create your own [CanvasDecoderDrawable.draw] method
 * 3) create a CanvasDecoder instance with your class
 *
 *
 * Notes:
 * - Your [CanvasDecoderDrawable] class needs one of two constructors,
 * the default constructor or a constructor with a [Context] parameter only!
 * - The [CanvasDecoderDrawable.size] property needs to return the size of your drawing.
 */
@Keep
open class CanvasDecoder(context: Context, drawClass: Class<out CanvasDecoderDrawable>) : Decoder() {

    /**
     * Held weakly so the decoder does not keep the context alive; once it is collected, the
     * Context constructor receives null.
     */
    private val contextValue = WeakReference(context)
    // Fallback used when the drawable class can not be instantiated.
    private val brokenDrawable: CanvasDecoderDrawable = object : CanvasDecoderDrawable {
        override val size: ImageSize
            get() = ImageSize.ZERO

        override fun draw(canvas: Canvas) {}
    }
    /**
     * Created on first access. A missing Context constructor leads to the no-argument attempt, and
     * any other exception goes straight to the fallback, so a value is always produced.
     */
    private val drawInstance = SingletonReference<CanvasDecoderDrawable> {
        try {
            this.drawClass
                .getConstructor(Context::class.java)
                .newInstance(contextValue.get())
        } catch (e1: NoSuchMethodException) {
            try {
                this.drawClass.newInstance()
            } catch (e2: ReflectiveOperationException) {
                Log.e("FATAL EXCEPTION", "\n" + """
                    Can't create new ${this.drawClass.name}(context),
                    because you need a constructor with the context parameter only OR without any parameter.
                    If you have this constructor this could be a proguard issue.
                 """.trimIndent(), e2)
                brokenDrawable
            }
        } catch (e: Exception) {
            Log.e("FATAL EXCEPTION", "Can't create CanvasDecoder.Drawable instance, because", e)
            brokenDrawable
        }
    }
    /**
     * The factory above reads this field only when it runs, not when the decoder is constructed.
     */
    private var drawClass: Class<out CanvasDecoderDrawable> = drawClass

    /**
     * Destroys the cached instance so the next draw or size query constructs a fresh one, and also
     * invalidates the size.
     */
    fun invalidate() {
        drawInstance.forceDestroy()
        invalidateSize()
    }

    override val isVector get() = true

    @WorkerThread
    override fun decodeSize() = if (ThreadUtils.thisIsUiThread()) {
        Log.e("CanvasDrawable", "DecodeSize in mainThread not allowed\n" + Trace.stackAll())
        try {
            ThreadUtils.HotWaitThreadSync<ImageSize>().run {
                startJob()
                thread {
                    jobDone(drawInstance.value?.size ?: ImageSize.ZERO)
                }
                waitForJob() as ImageSize
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ImageSize.ZERO
        }
    } else drawInstance.value?.size ?: ImageSize.ZERO

    @WorkerThread
    override fun getBitmap(boundsWidth: Int, boundsHeight: Int, fitIntoBounds: Boolean, state: DrawableState?): Bitmap? {
        // A null slice makes drawAsBitmap render the whole drawing.
        return drawAsBitmap(null, calculateExactSample(boundsWidth, boundsHeight, fitIntoBounds = fitIntoBounds))
    }

    @WorkerThread
    override fun getBitmap(bounds: RectF, region: RectF): Bitmap? {
        val imageSlice = calculateImageSlice(bounds, region)
        // The same factor is computed inside calculateImageSlice, so the slice and the output
        // bitmap use one scale.
        val sampleSize = calculateExactSample(bounds.width(), bounds.height(), fitIntoBounds = true)
        // The slice is only needed during drawing and is recycled once the bitmap is returned.
        return drawAsBitmap(imageSlice, sampleSize).also { imageSlice.recycle() }
    }

    @WorkerThread
    override fun getBitmap(slice: MultiRect, sampleSize: Int): Bitmap? {
        return drawAsBitmap(slice, sampleSize.toFloat())
    }

    /**
     * Example: with bounds left 100, top 50, a region at (150, 80) and a scale of 2, the offset
     * gives (50, 30), and the corner becomes (100, 60) with the size doubled.
     */
    @WorkerThread
    protected fun calculateImageSlice(bounds: RectF, region: RectF): MultiRect {
        val scale = calculateExactSample(bounds.width(), bounds.height(), fitIntoBounds = true)
        val imageRegion = MultiRect.obtain(region)

        imageRegion.offset(-bounds.left, -bounds.top)
        // Screen pixels to drawing pixels, the corner as well as the size.
        imageRegion.offsetTo(imageRegion.left * scale, imageRegion.top * scale)
        imageRegion.scaleSize(scale)

        return imageRegion
    }

    /**
     * Not supported here: every call logs a warning and returns a new drawable of the
     * missing-or-broken icon.
     */
    override val drawable: Drawable
        get() {
            Log.w("IMGLY", "getDrawable is not implemented for CanvasDecoder.")
            return BitmapDrawable(IMGLY.getAppResource(), BitmapFactoryUtils.missingOrBrokenIcon())
        }

    private fun drawAsBitmap(slice: MultiRect?, sampleSize: Float): Bitmap {
        val resultBitmap: Bitmap
        val canvas: Canvas

        if (slice != null) {
            // Example: a 1000×500 slice at sample size 2 gives a 500×250 bitmap. butMin 1 keeps
            // each side at least one pixel, because createBitmap rejects zero.
            val width = (slice.width() / sampleSize).roundToInt() butMin 1
            val height = (slice.height() / sampleSize).roundToInt() butMin 1

            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            canvas = Canvas(resultBitmap)
            // Moves the slice's top-left corner to the bitmap origin, so only the slice lands
            // inside the bitmap.
            canvas.translate(-slice.left / sampleSize, -slice.top / sampleSize)
        } else {
            // The whole drawing size, shrunk by the sample size.
            val width = (size.width / sampleSize).roundToInt() butMin 1
            val height = (size.height / sampleSize).roundToInt() butMin 1
            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            canvas = Canvas(resultBitmap)
        }

        // Scaling happens after the translate, which is in bitmap pixels, so the slice offset is
        // divided by the sample size there while the drawing is shrunk by it here.
        canvas.save()
        try {
            canvas.scale(1f / sampleSize, 1f / sampleSize)
            drawInstance.value?.draw(canvas)
        } finally {
            // Restores the canvas even when draw throws.
            canvas.restore()
        }
        // Detaches the bitmap from the canvas before it is handed back.
        canvas.setBitmap(null)
        return resultBitmap
    }

    companion object {
        /**
         * Read once, when the class is first loaded.
         */
        private val density = IMGLY.getAppResource().displayMetrics.density
        private val maxCacheSize = ceil((16384 * density).toDouble() * density).toInt()
    }
}
