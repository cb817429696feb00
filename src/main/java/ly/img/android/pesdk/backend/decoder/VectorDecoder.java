/*
 * Renders vector sources into bitmaps at any requested pixel size, rather than sampling stored
 * pixels. Each public getBitmap variant works out a full canvas width and height and an optional
 * slice of that canvas. It then hands these to the abstract decodeAsBitmap, which subclasses
 * implement to draw the source. Slices taken from MultiRect.obtain are recycled after the draw.
 */
package ly.img.android.pesdk.backend.decoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import ly.img.android.pesdk.backend.model.ImageSize;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.constant.DrawableState;

/**
 * Make a Bitmap from a Vector Source
 *
 */

public abstract class VectorDecoder extends Decoder {

  /**
   * Create a new instance of the vector decoder with a resource id.
   *
   * @param resourceId to decode
   */
  @AnyThread
  public VectorDecoder(@NonNull Resources resources, int resourceId) {
    super(resources, resourceId);
  }

  @AnyThread
  public VectorDecoder(@NonNull Resources resource, @NonNull Uri uri) {
    super(resource, uri);
  }

  /**
   * Width and height are the full canvas the source is laid out on, and slice, when given, is the
   * part of that canvas to output, in canvas pixels; may return null.
   */
  @Nullable
  @WorkerThread
  protected abstract Bitmap decodeAsBitmap(int width, int height, @Nullable RectF slice, @Nullable DrawableState state);

  @Override
  public Bitmap getBitmap(@NonNull MultiRect slice, int sampleSize) {
    return getBitmap(slice, sampleSize, null);
  }

  public Bitmap getBitmap(@NonNull MultiRect slice, int sampleSize, @Nullable DrawableState state) {
    ImageSize size = getSize();
    // Example: an intrinsic 300x200 source at sampleSize 4 gives 75x50; Math.max keeps at least
    // one pixel, so 3 px at sample 8 rounds to 0 and becomes 1.
    ImageSize decodeSize = new ImageSize(
      Math.max(1, Math.round((float) size.width / sampleSize)),
      Math.max(1, Math.round((float) size.height / sampleSize))
    );
    // The slice is in pixels of the intrinsic size, so it is scaled down to the canvas as well.
    MultiRect canvasSlice = MultiRect.obtain(
      slice.left / sampleSize, slice.top / sampleSize, slice.right / sampleSize, slice.bottom / sampleSize
    );
    // The slice is recycled as soon as decodeAsBitmap returns, so an implementation must not keep
    // it.
    Bitmap result = decodeAsBitmap(decodeSize.width, decodeSize.height, canvasSlice, state);
    canvasSlice.recycle();
    return result;
  }

  @Override
  @Nullable
  @WorkerThread
  public Bitmap getBitmap(int boundsWidth, int boundsHeight, boolean fitIntoBounds, @Nullable DrawableState drawableState) {
    float sample;
    // The sample is a float, so the size can shrink by fractional factors; a sample of 2.5 turns
    // 500x300 into 200x120.
    sample = calculateExactSample(boundsWidth, boundsHeight, fitIntoBounds);
    ImageSize size = getSize();
    ImageSize decodeSize = new ImageSize(
      Math.max(1, Math.round(size.width / sample)),
      Math.max(1, Math.round(size.height / sample))
    );
    return decodeAsBitmap(decodeSize.width, decodeSize.height, null, drawableState);
  }

  @Override
  @Nullable
  @WorkerThread
  public Bitmap getBitmap(@NonNull RectF screenSize, @NonNull RectF onImageRegion) {
    MultiRect imageSlice = calculateImageSlice(screenSize, onImageRegion);
    // The output is exactly the screen rectangle's size, rounded to whole pixels.
    Bitmap result = decodeAsBitmap(Math.round(screenSize.width()), Math.round(screenSize.height()), imageSlice, null);
    imageSlice.recycle();
    return result;
  }

  @AnyThread
  protected MultiRect calculateImageSlice(@NonNull RectF screenSize, @NonNull RectF onImageRegion) {
    // Example: screen (100,50,500,350) and region (150,80,300,200) give a slice (50,30,200,150)
    // with limits set to the 400x300 box.
    MultiRect imageSlice = MultiRect.obtain(onImageRegion);
    imageSlice.offset(-screenSize.left, -screenSize.top);
    imageSlice.setLimits(new RectF(0, 0, screenSize.width(), screenSize.height()));
    return imageSlice;
  }

  @Override
  @AnyThread
  public boolean isVector() {
    return true;
  }

}
