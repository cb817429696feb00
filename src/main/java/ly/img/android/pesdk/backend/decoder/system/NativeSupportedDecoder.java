/*
 * Decodes raster images through Android's BitmapFactory and BitmapRegionDecoder. decodeAsBitmap
 * first tries to decode only the requested slice with a lazily built region decoder. Otherwise it
 * decodes the whole resource or stream with the same inSampleSize and crops it through
 * fallbackCrop. A non-IO failure in region decoding switches that path off for the instance. Every
 * result is then rotated by rotationFix, which stays 0 until fixExifRotation copies the EXIF
 * rotation that getRotation reads once. getDrawable wraps a full-size bitmap in a BitmapDrawable
 * and keeps it only when it is small.
 */
package ly.img.android.pesdk.backend.decoder.system;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.IMGLY;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.decoder.RasterDecoder;
import ly.img.android.pesdk.backend.model.ImageSize;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.RectRecycler;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.utils.BitmapFactoryUtils;

/**
 * Takes a Resource or Uri and try to handle it with the build in Image decoder. <br>
 * Supported decoders are:
 * https://developer.android.com/guide/appendix/media-formats.html <br>
 * <br>
 * The NativeSupportedImageDecoder handles these special cases:<br>
 * - use inSampleSize to decode thumbnails even if fallback decoding is running.<br>
 * - crop image in fallback decoding if available.<br>
 *
 */
@Keep
public class NativeSupportedDecoder extends RasterDecoder {

  /**
   * Read once when the class loads, from the app resources.
   */
  private static float density = IMGLY.getAppResource().getDisplayMetrics().density;
  /**
   * Pixel-count limit for caching a drawable: 128 times 128 times density squared; at density 2
   * this is 65536, so 256x256 is kept and 257x256 is not.
   */
  private static int maxCacheSize = (int) Math.ceil((128f * 128f) * density * density);

  private BitmapRegionDecoder regionDecoder;
  @Nullable
  private Drawable drawable;
  /**
   * Once set, every slice goes through a full decode plus fallbackCrop for the rest of this
   * instance's life.
   */
  private boolean regionDecodeNotWorking = false;
  /**
   * Static and fair, so drawable creation in getDrawable is serialized across all instances, not
   * just this one.
   */
  private static Lock lock = new ReentrantLock(true);
  /**
   * Degrees applied to each decoded bitmap; 0 skips the extra rotation copy.
   */
  private int rotationFix = 0;
  /**
   * -1 means the rotation has not been read yet; getRotation fills it in on first use.
   */
  private int exifRotation = -1;


  /**
   * Create a new instance of the decoder with a resource id.
   *
   * @param resourceId to decode
   */
  @Keep
  public NativeSupportedDecoder(Resources resources, int resourceId) {
    super(resources, resourceId);
  }

  @Keep
  public NativeSupportedDecoder(Resources resources, Uri uri) {
    super(resources, uri);
  }

  @Override
  public void fixExifRotation() {
    rotationFix = getRotation();
  }

  @Nullable
  @WorkerThread
  @Override
  public Bitmap decodeAsBitmap(@Nullable MultiRect slice, int sampleSize) {
    Bitmap bitmap = null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    // inSampleSize is used by both the region and the full decode, and inScaled off keeps
    // resources from being scaled by screen density.
    options.inSampleSize = sampleSize;
    options.inScaled = false;

    if (slice != null && !regionDecodeNotWorking) {
      try {
        // Rounding outward keeps partly covered pixels; the Rect is handed back to RectRecycler
        // after use.
        Rect rect = slice.obtainRoundOut();
        BitmapRegionDecoder regionDecoder = getRegionDecoder();

        // A rectangle wider or taller than the source clears the slice, so the fallback decodes
        // the whole image and passes a null slice to fallbackCrop.
        if (rect.width() <= regionDecoder.getWidth() && rect.height() <= regionDecoder.getHeight()) {
          bitmap = regionDecoder.decodeRegion(rect, options);
        } else {
          slice = null;
        }
        RectRecycler.recycle(rect);
      } catch (IOException e) {
        e.printStackTrace();
        //We can't crop a region from a bitmap that can't be opened
        return null;
      } catch (Exception e) {
        Log.i("PESDK", "Region decoding not possible", e);
        regionDecodeNotWorking = true;
      }


    }


    Bitmap newBitmap;
    Bitmap oldBitmap;

    //if we could not find a optimized solution for a image slice to decode
    if (bitmap == null) {
      //Use default methods
      switch (sourceType) {
        case RESOURCE:
          newBitmap = BitmapFactory.decodeResource(getResources(), resourceId, options);
          // fallbackCrop may return the same bitmap or a new one, and the decoded original is
          // recycled only in the second case, so the returned bitmap is never recycled here.
          bitmap = fallbackCrop(newBitmap, slice, sampleSize);
          if (bitmap != newBitmap) {
            newBitmap.recycle();
          }
          break;
        case URI:
          try {
            InputStream inputStream = getInputStream();
            // decodeStream can return null for unreadable data, which leaves bitmap null and makes
            // the method return null; close failures are only logged.
            newBitmap = BitmapFactory.decodeStream(inputStream, null, options);
            try {
              inputStream.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
            if (newBitmap != null) {
              bitmap = fallbackCrop(newBitmap, slice, sampleSize);
              if (bitmap != newBitmap) {
                newBitmap.recycle();
              }
            }
          } catch (FileNotFoundException e) {
            e.printStackTrace();
          }
          break;
      }
    }

    if (bitmap == null) {
      return null;
    }

    // The rotation is baked into a new bitmap and the unrotated one is recycled; at 90 degrees a
    // 400x300 bitmap becomes 300x400.
    if (rotationFix != 0) {
      oldBitmap = bitmap;
      Transformation matrix = Transformation.obtain();
      matrix.setRotate(rotationFix);
      bitmap = Bitmap.createBitmap(oldBitmap, 0, 0, oldBitmap.getWidth(), oldBitmap.getHeight(), matrix, false);
      oldBitmap.recycle();
    }

    return bitmap;
  }

  @NonNull
  @WorkerThread
  @Override
  public ImageSize decodeSize() {
    // Reads only the stored dimensions through BitmapFactoryUtils; only the URI branch passes
    // getRotation into the ImageSize.
    switch (sourceType) {
      case RESOURCE:
        return new ImageSize(BitmapFactoryUtils.decodeSize(getResources(), resourceId));
      case URI:
        try {
          InputStream inputStream = getInputStream();
          int[] size = BitmapFactoryUtils.decodeSize(inputStream);
          // A non-positive width or height means the header could not be read, so ZERO is returned
          // after closing the stream.
          if (size[0] <= 0 || size[1] <= 0) {
            try {
              inputStream.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
            return ImageSize.ZERO;
          }
          ImageSize imageSize = new ImageSize(size, getRotation());
          try {
            inputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
          return imageSize;
        } catch (FileNotFoundException ignored) {
          return ImageSize.ZERO;
        }
      default:
        // Any other source type is rejected with UnsupportedSourceException.
        throw new ImageSource.UnsupportedSourceException();
    }
  }

  @Override
  public int getRotation() {
    // The rotation is read from a fresh stream only once and then cached; a missing file caches 0.
    if (exifRotation == -1) {
      try {
        InputStream inputStream = getInputStream();
        exifRotation = BitmapFactoryUtils.getImageRotation(inputStream);
        try {
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      } catch (FileNotFoundException ignored) {
        exifRotation = 0;
      }
    }

    return exifRotation;
  }

  @Override
  public Drawable getDrawable() {
    // The cached drawable is read before taking the lock, so the common cached case never blocks.
    Drawable newDrawable = drawable;
    if (newDrawable == null) {
      lock.lock();

      try {
        ImageSize size = getSize();
        // Builds the bitmap at the image's full size, fitted into its own bounds.
        Bitmap bitmap = getBitmap(size.width, size.height, true, null);
        newDrawable = new BitmapDrawable(getResources(), bitmap);
        // Example at density 2: a 200x300 image (60000 pixels) is cached, a 300x300 one (90000) is
        // rebuilt on each call.
        if (size.width * size.height <= maxCacheSize) {
          drawable = newDrawable;
        }
      } finally {
        lock.unlock();
      }
    }
    return newDrawable;
  }

  private void destroyRegionDecoder() throws IOException {
    if (regionDecoder != null){
    //noinspection ConstantConditions
      regionDecoder.recycle();
    }
  }

  /**
   * Synchronized so concurrent decodes on one instance build and share a single region decoder;
   * the finally closes the stream even when creation throws.
   */
  private synchronized BitmapRegionDecoder getRegionDecoder() throws IOException {
    if (regionDecoder == null) {
      // The region decoder reads the whole stream when it is made, so the stream is closed then.
      InputStream inputStream = getInputStream();
      try {
        regionDecoder = BitmapRegionDecoder.newInstance(inputStream, false);
      } finally {
        inputStream.close();
      }
    }
    return regionDecoder;
  }

}
