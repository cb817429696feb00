package ly.img.android.pesdk.backend.model.chunk;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Size;

import java.math.BigDecimal;

import ly.img.android.pesdk.utils.Trace;

import org.jetbrains.annotations.Nullable;

/**
 * The Sum matrix that represent the transformation on the model and if the model shown from a view.
 */
public class Transformation extends Matrix implements Recyclable, Resettable {

    /**
     * Size given to the pool that hands out and takes back instances.
     */
    private static final int REUSE_COUNT = 1000;
    private static final Recycler<Transformation> transformationRecycler = new Recycler<>(REUSE_COUNT, Transformation::new);

    /**
     * Guards against recycling twice; reset() clears it so a reused instance can be recycled
     * again.
     */
    private volatile boolean isRecycled = false;
    /**
     * Long-lived instances set this. recycle() on them logs an error but still returns them to the
     * pool.
     */
    public boolean permanent = false;


    /**
     * Clears the flag first so a permanent instance can be returned to the pool without the error
     * log.
     */
    public void forcedRecycle() {
        permanent = false;
        recycle();
    }

    @Override
    public void recycle() {
        if(permanent){
            Log.e("IllegalState", "recycle of a permanent Transformation is not allowed with recycle() use forcedRecycle() instead, " + Trace.calle());
        }
        // A second recycle is only logged; the instance is not put into the pool twice.
        if(!isRecycled) {
            isRecycled = true;
            transformationRecycler.recycle(this);
        }else{
            Log.e("IllegalState", "recycle twice " + Trace.calle());
        }
    }

    @NonNull
    public static Transformation permanent() {
        Transformation transformation = obtain();
        transformation.permanent = true;
        return transformation;
    }

    @NonNull
    public static Transformation obtain() {
        return transformationRecycler.obtain();
    }

    @NonNull
    public static Transformation obtainIn(RecyclerMark mark) {
        return transformationRecycler.obtainIn(mark);
    }

    @NonNull
    public static Transformation obtainIn(RecyclerMark mark, Matrix matrix) {
        Transformation transformation = transformationRecycler.obtainIn(mark);
        transformation.set(matrix);
        return transformation;
    }

    @NonNull
    public static Transformation obtain(Matrix matrix) {
        Transformation transformation = obtain();
        transformation.set(matrix);
        return transformation;
    }

    public final static Evaluator EVALUATOR = new Evaluator();


    /**
     * Two 1000-unit segments from the origin, along x and along y, as (x0, y0, x1, y1) pairs.
     * Mapping them shows where the axes end up.
     */
    private final static float[] REF_POS = new float[]{ /* horizontal reference vector */ 0f, 0f, 1000f, 0f,
            /* vertical reference vector */ 0f, 0f, 0f, 1000f};

    private Transformation() {
    }

    @Override
    public void reset() {
        isRecycled = false;
        super.reset();
    }

    private final float[] rotationRef = new float[8];

    /**
     * Synchronized because rotationRef is a shared buffer. Example: a 90° rotation gives deg1 = 90
     * and deg2 = 180 - 90 = 90, so it is not flipped. A horizontal mirror gives deg1 = 180 and
     * deg2 = 0, which is flipped; that returns 180 without flip handling and (540 - 180) % 360 = 0
     * with it.
     */
    private synchronized float getRotation(boolean withFlip) {
        System.arraycopy(REF_POS, 0, rotationRef, 0, 8);
        mapPoints(rotationRef);

        float dx1 = rotationRef[2] - rotationRef[0];
        float dy1 = rotationRef[3] - rotationRef[1];

        float dx2 = rotationRef[6] - rotationRef[4];
        float dy2 = rotationRef[7] - rotationRef[5];
        float deg1 = (float) Math.toDegrees(Math.atan2(dy1, dx1));
        float deg2 = (float) Math.toDegrees(Math.atan2(dy2, dx2)) - 90;

        // Brings both angles into [0, 360).
        deg1 = deg1 < 0 ? 360 + deg1 : deg1;
        deg2 = deg2 < 0 ? 360 + deg2 : deg2;
        // If the mapped axes disagree by more than 45°, the matrix is taken as mirrored.
        boolean flip = Math.abs(deg2 - deg1) > 45;

        return withFlip ? flip ? (540 - deg1) % 360 : deg1 : flip ? (360 - deg1) % 360 : deg1;
    }

    /**
     * Gets the rotation of the matrix in degree. Flipped matrix will be return as from the rotation
     * of the not flipped matrix.
     *
     * @return the exactly rotation in degree.
     */
    public synchronized float getRotation() {
        return getRotation(false);
    }

    /**
     * Maps the given rotation in degree through the rotation of this matrix, respecting flipping.
     *
     * @return the mapped rotation in degree.
     */
    public synchronized float mapRotation(float rotation) {
        // For a flipped matrix the rotation runs the other way. Example: a matrix rotation of 30
        // and an input of 10 give 320 when flipped and 40 when not.
        return isFlipped() ? 360 - rotation - getRotation() : rotation + getRotation();
    }


    /**
     * Gets the rotation of the matrix in degree. Flipped matrix will be return with the flipped
     * rotation of the matrix.
     *
     * @return the exactly rotation in degree.
     */
    public synchronized float getRotationPostFlip() {
        return getRotation(true);
    }


    /**
     * Shared buffer; getValues() returns it, so its contents change on the next call.
     */
    private float values[] = new float[9];

    public boolean isHorizontalFlipped() {
        getValues(values);
        return values[MSCALE_X] < 0.0f;
    }

    public boolean isVerticalFlipped() {
        getValues(values);
        return values[MSCALE_Y] < 0.0f;
    }

    public synchronized boolean isFlipped() {
        System.arraycopy(REF_POS, 0, rotationRef, 0, 8);
        mapPoints(rotationRef);

        float dx1 = rotationRef[2] - rotationRef[0];
        float dy1 = rotationRef[3] - rotationRef[1];

        float dx2 = rotationRef[6] - rotationRef[4];
        float dy2 = rotationRef[7] - rotationRef[5];
        float deg1 = (float) Math.toDegrees(Math.atan2(dy1, dx1));
        float deg2 = (float) Math.toDegrees(Math.atan2(dy2, dx2)) - 90;

        deg1 = deg1 < 0 ? 360 + deg1 : deg1;
        deg2 = deg2 < 0 ? 360 + deg2 : deg2;

        return Math.abs(deg2 - deg1) > 45;
    }


    /**
     * Returns translation of the matrix
     *
     * @return x,y
     */
    public float[] getTranslation() {
        float[] pos = new float[]{0, 0};
        // Maps the origin, so for an affine matrix the result is its translation.
        mapPoints(pos);
        return pos;
    }

    public void setScale(float endScale) {
        super.setScale(endScale, endScale);
    }

    /**
     * Get matrix scale
     *
     * @return x
     */
    public float getScale() {
        // Maps a radius of 1, so uniform scale 2 gives 2, whatever the rotation or flip.
        return mapRadius(1);
    }



    /**
     * Obtains the inverse of this transformation in the given recycler mark.
     *
     * @return the inverted transformation
     */
    public Transformation obtainInvertedIn(RecyclerMark mark) {
        Transformation inverted = obtainIn(mark);
        invert(inverted);
        return inverted;
    }


    /**
     * Obtains the inverse of this transformation.
     *
     * @return the inverted transformation
     */
    public Transformation obtainInverted() {
        Transformation inverted = obtain();
        // Getting this very instance from the pool means it was recycled while still in use.
        if (inverted == this) {
            throw new RuntimeException("Transformation recycle error here: " + Trace.calle() + "\n" + Trace.calle(1));
        }
        invert(inverted);
        return inverted;
    }


    public float[] getValues() {
        super.getValues(values);
        return values;
    }

    /**
     * Blends every element linearly, percent 0 giving from and 1 giving to. A scale of 1 to 3 at
     * 0.5 gives 2. The result is built in to's values buffer.
     */
    public void set(Transformation from, Transformation to, float percent) {
        float[] matA = from.getValues();
        float[] matB = to.getValues();
        final int l = matB.length;
        for (int i = 0; i < l; i++) {
            matB[i] = matB[i] * percent + matA[i] * (1 - percent);
        }
        setValues(matB);
    }

    /**
     * Reused matrix to avoid allocations
     */
    private Matrix transformAllocation = null;

    /**
     * Set a new Transformation for this matrix
     *
     * @param scale
     * @param rotation
     * @param flip
     * @param point
     * @param viewPosition
     */
    public void setTo(float scale, float rotation, boolean flip, float[] point, float[] viewPosition) {
        // First moves point onto viewPosition, then scales and rotates around viewPosition, so
        // point stays where it was placed. Flip negates the x scale and mirrors the angle.
        Matrix transformAllocation = this.transformAllocation;
        if (transformAllocation == null) {
            transformAllocation = this.transformAllocation = new Matrix();
        }
        transformAllocation.reset();
        transformAllocation.setPolyToPoly(point, 0, viewPosition, 0, 1);
        transformAllocation.postScale(flip ? -scale : scale, scale, viewPosition[0], viewPosition[1]);
        transformAllocation.postRotate(flip ? 360 - rotation : rotation, viewPosition[0], viewPosition[1]);
        set(transformAllocation);
    }

    /**
     * Set a fitting matrix that maps from a set of cord to a bigger one.
     *
     * @param point
     * @param around
     */
    public void setToCordsMapping(@Size(min = 2, max = 8) float[] point, @Size(min = 2, max = 8) float[] around) {
        // Uses around.length / 2 point pairs (1 to 4); point must hold at least as many values.
        setPolyToPoly(point, 0, around, 0, around.length / 2);
    }

    public void mapRectWithoutRotation(RectF rectF, boolean flip) {
        final float[] center = new float[]{rectF.centerX(), rectF.centerY()};

        // When flip is set, width and height swap, e.g. for a quarter turn. The values are half
        // sizes around the mapped centre.
        float newWidth = flip ? mapRadius(rectF.height()) / 2 : mapRadius(rectF.width()) / 2;
        float newHeight = flip ? mapRadius(rectF.width()) / 2 : mapRadius(rectF.height()) / 2;
        mapPoints(center);
        rectF.set(center[0] - newWidth, center[1] - newHeight, center[0] + newWidth, center[1] + newHeight);
    }

    /**
     * Map this rect to the bounds of maxRect
     *
     * @param fit true to fit inside, false to cover
     */
    public void mapRectInside(RectF mapRect, boolean fit) {
        // fit takes the smaller ratio and cover the larger. A 100x50 rect at 90° bounds 50x100, so
        // fit scales by min(2, 0.5) = 0.5.
        float scale = getScale();
        float rotation = getRotation();
        float newWidth;
        float newHeight;

        MultiRect tempRect = MultiRect.obtain(mapRect);
        Matrix matrix = new Matrix();

        matrix.setRotate(rotation);
        matrix.mapRect(tempRect);

        MultiRect mapRectCopy = MultiRect.obtain(mapRect);
        mapRect(mapRectCopy);

        scale *= fit ? Math.min(mapRect.width() / tempRect.width(), mapRect.height() / tempRect.height())
                : Math.max(mapRect.width() / tempRect.width(), mapRect.height() / tempRect.height());

        newWidth = mapRect.width() / 2 * scale;
        newHeight = mapRect.height() / 2 * scale;

        float centerX = mapRectCopy.centerX();
        float centerY = mapRectCopy.centerY();

        mapRect.left = centerX - newWidth;
        mapRect.top = centerY - newHeight;
        mapRect.right = centerX + newWidth;
        mapRect.bottom = centerY + newHeight;

        tempRect.recycle();
        mapRectCopy.recycle();
    }


    private final float[] centerPointAllocation = new float[2];

    /**
     * Map this rect to the bounds of maxRect
     *
     * @param mapRect The area to map this transform matrix into
     * @param within  The bounds to map into
     * @param fit     true to fit inside, false to cover
     */
    public synchronized void mapRectInside(RectF mapRect, Rect within, boolean fit) {
        float scale = getScale();
        float rotation = getRotation();

        float newWidth;
        float newHeight;


        // The half sizes must be taken before mapRect is overwritten by its rotated bounds below.
        newWidth = mapRect.width() / 2;
        newHeight = mapRect.height() / 2;

        Matrix transformAllocation = this.transformAllocation;
        if (transformAllocation == null) {
            transformAllocation = this.transformAllocation = new Matrix();
        } else {
            transformAllocation.reset();
        }
        transformAllocation.setRotate(rotation);
        transformAllocation.mapRect(mapRect);
        scale *= fit ? Math.min(within.width() / mapRect.width(), within.height() / mapRect.height())
                : Math.max(within.width() / mapRect.width(), within.height() / mapRect.height());

        newWidth *= scale;
        newHeight *= scale;

        // The centre of within, mapped through this transformation, becomes the new centre.
        centerPointAllocation[0] = within.exactCenterX();
        centerPointAllocation[1] = within.exactCenterY();
        mapPoints(centerPointAllocation);

        float centerX = centerPointAllocation[0];
        float centerY = centerPointAllocation[1];

        mapRect.left = centerX - newWidth;
        mapRect.top = centerY - newHeight;
        mapRect.right = centerX + newWidth;
        mapRect.bottom = centerY + newHeight;
    }


    /**
     * Maps the sourceRect by the inverted Transformation to a transformed rect.
     * The Not mapped sourceRect will be centered and scaled to fit into the mapped rect.
     *
     * @param sourceRect
     */
    public void reverseMapRect(RectF sourceRect, BigDecimal aspectRatio) {
        reverseMapRect(sourceRect, aspectRatio.doubleValue());
    }

    /**
     * Maps the sourceRect by the inverted Transformation to a transformed rect.
     * The Not mapped sourceRect will be centered and scaled to fit into the mapped rect.
     *
     * @param sourceRect
     */
    public void reverseMapRect(RectF sourceRect, double aspectRatio) {
        float scale = 1 / getScale();
        float rotation = getRotation();

        Matrix transformAllocation = this.transformAllocation;
        if (transformAllocation == null) {
            transformAllocation = this.transformAllocation = new Matrix();
        } else {
            transformAllocation.reset();
        }
        transformAllocation.setRotate(-rotation);

        double height = sourceRect.height();
        double width = sourceRect.width();
        // Widens the rect to aspectRatio. With 100x100, ratio 2 gives 200x100 and ratio 0.5 gives
        // 100x200.
        width = aspectRatio >= 1 ? height * aspectRatio : width;
        height = aspectRatio < 1 ? width / aspectRatio : height;
        float halfWidth = (float) (width / 2d);
        float halfHeight = (float) (height / 2d);

        float centerX = sourceRect.centerX();
        float centerY = sourceRect.centerY();

        sourceRect.top = centerY - halfHeight;
        sourceRect.left = centerX - halfWidth;
        sourceRect.right = centerX + halfWidth;
        sourceRect.bottom = centerY + halfHeight;


        MultiRect tempRect = MultiRect.obtain(sourceRect);
        transformAllocation.mapRect(tempRect);

        scale *= Math.min(sourceRect.width() / tempRect.width(), sourceRect.height() / tempRect.height());

        float newWidth = sourceRect.width() / 2 * scale;
        float newHeight = sourceRect.height() / 2 * scale;

        tempRect.set(sourceRect);
        // Temporary inverse, recycled right after use.
        Transformation inverted = obtainInverted();
        inverted.mapRect(tempRect);
        inverted.recycle();

        centerX = tempRect.centerX();
        centerY = tempRect.centerY();

        sourceRect.left = centerX - newWidth;
        sourceRect.top = centerY - newHeight;
        sourceRect.right = centerX + newWidth;
        sourceRect.bottom = centerY + newHeight;

        tempRect.recycle();
    }

    /**
     * Returns the same permanent instance on every evaluate, so a result must be copied before the
     * next call. EVALUATOR shares this one instance among all its users.
     */
    public static class Evaluator implements TypeEvaluator<Transformation> {

        private Transformation transformation;

        public Evaluator() {
            transformation = Transformation.permanent();
        }

        @Override
        public Transformation evaluate(float fraction, Transformation startValue, Transformation endValue) {
            transformation.set(startValue, endValue, fraction);
            return transformation;
        }

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Reports an instance that gets garbage-collected to the pool's wasted-object hook.
        transformationRecycler.wastedObjectDetected(this);
    }

    private Recyclable alsoRecyclable = null;

    @Nullable
    @Override
    public Recyclable getAlsoRecyclable() {
        return alsoRecyclable;
    }

    @Override
    public void setAlsoRecyclable(@Nullable Recyclable recyclable) {
        this.alsoRecyclable = recyclable;
    }

    @Override
    public void onRecycle() {

    }
}
