/*
 * Inflates Android drawable XML, from a resource id or an XML stream behind a URI, into a Drawable
 * and draws it onto ARGB_8888 bitmaps of any size. getDrawable is the hub: decodeSize, isStateful,
 * getStateList and decodeAsBitmap all reach the single cached drawable through it. A per-instance
 * fair lock guards that drawable and its changing bounds and state. Resource loading goes through
 * compatGetDrawable, which on older API levels first registers drawables that the XML refers to in
 * the framework's static preload cache via reflection. After large renders, the
 * VectorDrawableCompat internal bitmap cache is dropped, also via reflection.
 */
package ly.img.android.pesdk.backend.decoder.vector;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.TypedValue;
import android.util.Xml;

import androidx.annotation.DrawableRes;
import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.decoder.VectorDecoder;
import ly.img.android.pesdk.backend.model.ImageSize;
import ly.img.android.pesdk.backend.model.constant.DrawableState;
import ly.img.android.pesdk.utils.Trace;

import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@Keep
public class XmlDrawableDecoder extends VectorDecoder {

  private static float density = PESDK.getAppResource().getDisplayMetrics().density;
  /**
   * Same pixel-count limit as the raster decoder; at density 3 it is 147456 pixels.
   */
  private static int maxCacheSize = (int) Math.ceil((128f * 128f) * density * density);

  /**
   * Reflected fields are looked up once and then shared by every instance.
   */
  private static Field stateField = null;
  private static Field bitmapCacheField = null;
  /**
   * Reentrant, so methods that hold it, such as decodeSize, can call getDrawable, which locks
   * again on the same thread.
   */
  private Lock lock = new ReentrantLock(true);
  @Nullable
  private Drawable cachedDrawable;
  /**
   * Stays null until the first getStateList call; a drawable without states then gets an empty
   * array.
   */
  private DrawableState[] stateList = null;

  /**
   * Create a new instance of the vector decoder with a resource id.
   *
   * @param resourceId to decode
   */
  @Keep
  public XmlDrawableDecoder(@NonNull Resources resources, @DrawableRes int resourceId) {
    super(resources, resourceId);
  }

  @Keep
  public XmlDrawableDecoder(@NonNull Resources resource, @NonNull Uri uri) {
    super(resource, uri);
  }

  /**
   * Reaches VectorDrawableCompat's private mVectorState and its mCachedBitmap, clearing the field
   * before recycling so the drawable no longer holds the recycled bitmap. Other drawable types are
   * ignored, and reflection failures are only logged.
   */
  protected static void freeUpDrawableCache(Drawable drawable) {
    if (drawable instanceof VectorDrawableCompat) {
      VectorDrawableCompat svg = (VectorDrawableCompat) drawable;
      try {
        Object vectorState;
        if (stateField == null) {
          stateField = svg.getClass().getDeclaredField("mVectorState");
          stateField.setAccessible(true);
        }
        vectorState = stateField.get(drawable);
        if (vectorState != null) {
          if (bitmapCacheField == null) {
            bitmapCacheField = vectorState.getClass().getDeclaredField("mCachedBitmap");
            bitmapCacheField.setAccessible(true);
          }
          Bitmap cachedBitmap = (Bitmap) bitmapCacheField.get(vectorState);
          if (cachedBitmap != null) {
            bitmapCacheField.set(vectorState, null);
            cachedBitmap.recycle();
          }
        }
      } catch (NoSuchFieldException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (ClassCastException e) {
        e.printStackTrace();
      }
    }
  }

  @Nullable
  protected static VectorDrawableCompat create(
    @NonNull final Resources res,
    @DrawableRes final int resId,
    @Nullable final Resources.Theme theme) {
    XmlResourceParser parser = null;
    try {
      parser = res.getXml(resId);
      final AttributeSet attrs = Xml.asAttributeSet(parser);
      int type;
      // Skips prolog events up to the first start tag; reaching END_DOCUMENT first leads to the
      // exception below, which is caught and yields null.
      while ((type = parser.next()) != XmlPullParser.START_TAG &&
        type != XmlPullParser.END_DOCUMENT) {
        // Empty loop
      }
      if (type != XmlPullParser.START_TAG) {
        throw new XmlPullParserException("No start tag found");
      }
      // Inflates from the root element, with its attributes read through the same parser.
      return VectorDrawableCompat.createFromXmlInner(res, parser, attrs, theme);
    } catch (final XmlPullParserException e) {
      // nothing to do
    } catch (final IOException e) {
      // nothing to do
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("PESDK", "Loading of SVG's not supported, please provide a VectorDrawable");
    } finally {
      // The parser is closed on every path, including a successful return.
      if (parser != null) {
        parser.close();
      }
    }
    return null;
  }

  @NotNull
  @Override
  protected ImageSize decodeSize() {
    lock.lock();
    try {
      Drawable drawable = getDrawable();
      if (drawable != null) {
        // The size is measured after switching the drawable to the enabled state, and that state
        // stays set on the cached drawable.
        drawable.setState(new int[]{android.R.attr.state_enabled});
        return new ImageSize(
          drawable.getIntrinsicWidth(),
          drawable.getIntrinsicHeight()
        );
      }
    } finally {
      lock.unlock();
    }
    return ImageSize.ZERO;
  }

  @Override
  public void recycle() {
    lock.lock();
    try {
      // Only the cached drawable is dropped; the next getDrawable inflates it again, while
      // stateList is kept.
      cachedDrawable = null;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public boolean isStateful() {
    lock.lock();
    try {
      Drawable drawable = getDrawable();
      return drawable != null && drawable.isStateful();
    } finally {
      lock.unlock();
    }

  }

  @Nullable
  @Override
  public DrawableState[] getStateList() {
    // Checked once without the lock and again under it, so the XML is parsed only once even when
    // threads race.
    if (stateList == null) {
      lock.lock();
      try {
        if (stateList == null) {
          Drawable drawable = getDrawable();
          if (drawable.isStateful()) {
            // States come from the raw resource XML located by resourceId.
            XmlResourceParser xmlResourceParser = getResources().getXml(resourceId);
            stateList = parseStatesFromXml(xmlResourceParser);
            xmlResourceParser.close();
          } else {
            stateList = new DrawableState[0];
          }
        }
      } finally {
        lock.unlock();
      }
    }

    return stateList;
  }

  @Nullable
  @Override
  protected Bitmap decodeAsBitmap(int width, int height, @Nullable RectF slice, @Nullable DrawableState state) {
    Drawable drawable = getDrawable();

    if (drawable != null) {
      Bitmap bitmap;
      Canvas canvas;
      // Only the slice is allocated, rounded up, and the canvas is shifted by its origin while the
      // drawable is still laid out over the full width and height. Example: width 400, height 300
      // and slice (100,50,250.5,150) give a 151x100 bitmap translated by (-100,-50).
      if (slice != null) {
        bitmap = Bitmap.createBitmap((int) Math.ceil(slice.width()), (int) Math.ceil(slice.height()),
          Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.translate(-slice.left, -slice.top);
      } else {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
      }

      // Held while the shared drawable's state and bounds change and it draws, so two renders on
      // one decoder cannot interleave.
      lock.lock();
      if (state != null) {
        try {
          // A NullPointerException from a badly formed state XML is logged, and drawing goes on
          // with the previous state.
          drawable.setState(state.getStateList());
        } catch (NullPointerException e) {
          Log.e("PESDK", "Vector drawable xml is not well formed", e);
        }

      }
      // Bounds are set on each render because one cached drawable serves every output size.
      drawable.setBounds(0, 0, width, height);
      drawable.setFilterBitmap(true);
      drawable.draw(canvas);
      // Example at density 2: a 256x256 render (65536) keeps the internal cache, and a 300x300
      // render (90000) frees it.
      if (width * height > maxCacheSize) {
        XmlDrawableDecoder.freeUpDrawableCache(drawable);
      }
      lock.unlock();

      // Detaches the bitmap from the canvas before it is returned.
      canvas.setBitmap(null);
      return bitmap;
    }
    return null;
  }

  protected Drawable compatGetDrawable(@DrawableRes int resourceId) {
    Drawable drawable;
    try {
      // Above LOLLIPOP the custom create() path is skipped; at LOLLIPOP or below it is tried first
      // with the default theme context's theme.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
        drawable = null;
      } else {
        drawable = create(getResources(), resourceId, ImageSource.defaultThemeContext.getTheme());
      }

      if (drawable == null) {
        // Only on LOLLIPOP exactly, drawables referenced by item elements are preloaded through
        // inflateDrawable before the platform load.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
          XmlResourceParser xmlResourceParser = getResources().getXml(resourceId);
          tryToFixVectorDrawableResourceLink(xmlResourceParser);
          xmlResourceParser.close();
        }
        drawable = ContextCompat.getDrawable(ImageSource.defaultThemeContext, resourceId);
      }
    } catch (Exception ignored) {
      XmlResourceParser xmlResourceParser = getResources().getXml(resourceId);
      tryToFixVectorDrawableResourceLink(xmlResourceParser);
      xmlResourceParser.close();
      try {
        drawable = ContextCompat.getDrawable(ImageSource.defaultThemeContext, resourceId);
      } catch (Resources.NotFoundException e) {
        e.printStackTrace();
        drawable = ContextCompat.getDrawable(ImageSource.defaultThemeContext, R.drawable.imgly_broken_or_missing_file);
      }
    }
    return drawable;
  }

  @Override
  @Nullable
  @WorkerThread
  public Drawable getDrawable() {
    // The cache is read before locking; under the lock a drawable is built only when that earlier
    // read found none.
    Drawable drawable = cachedDrawable;
    lock.lock();
    try {
      if (drawable == null) {
        switch (sourceType) {
          case RESOURCE:
            drawable = compatGetDrawable(resourceId);
            break;
          case URI:
            try {
              // Builds a namespace-aware pull parser over the stream; a null encoding lets the
              // parser detect it. The stream is closed in the finally, and every failure is logged
              // and leaves drawable null.
              XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
              xmlPullParserFactory.setNamespaceAware(true);
              XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
              InputStream inputStream = getInputStream();
              try {
                xmlPullParser.setInput(inputStream, null);
                drawable = VectorDrawableCompat.createFromXmlInner(
                  getResources(),
                  xmlPullParser,
                  Xml.asAttributeSet(xmlPullParser));
              } finally {
                inputStream.close();
              }
            } catch (FileNotFoundException e) {
              e.printStackTrace();
            } catch (XmlPullParserException e) {
              e.printStackTrace();
            } catch (IOException e) {
              e.printStackTrace();
            } catch (Exception e) {
              e.printStackTrace();
            }
            break;
        }

        if (drawable == null) {
          // A drawable that draws nothing and reports TRANSPARENT replaces a failed load, so
          // callers get a non-null drawable. It is cached as well, so the load is not retried
          // until recycle.
          drawable = new Drawable() {
            @Override
            public void draw(@NonNull Canvas canvas) {

            }

            @Override
            public void setAlpha(@IntRange(from = 0, to = 255) int i) {

            }

            @Override
            public void setColorFilter(@Nullable ColorFilter colorFilter) {

            }

            @Override
            public int getOpacity() {
              return PixelFormat.TRANSPARENT;
            }
          };
        }
        cachedDrawable = drawable;
      }
    } finally {
      lock.unlock();
    }
    return drawable;
  }

  /**
   * HACK to get drawable resource in android lollipop
   */

  @SuppressLint("NewApi")
  private void inflateDrawable(@DrawableRes int preloadId) {
    // A resource whose value type falls in the color-int range is keyed by its data alone.
    TypedValue typedValue = new TypedValue();
    getResources().getValue(preloadId, typedValue, true);
    boolean isColorDrawable = typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
      typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT;
    // Other resources get a 64-bit key with the asset cookie in the high half and data in the low
    // half; cookie 1 and data 5 give 4294967301.
    long key = isColorDrawable ? typedValue.data : (((long) typedValue.assetCookie) << 32) | typedValue.data;

    // compatGetDrawable can lead back here through tryToFixVectorDrawableResourceLink, so
    // referenced drawables are loaded depth-first.
    Drawable drawable = compatGetDrawable(preloadId);
    Drawable.ConstantState constantState = drawable.getConstantState();
    try {
      // Reflects into the static sPreloadedDrawables of Resources. When it is an array of
      // LongSparseArray, the constant state is appended to each of them; a single one gets it
      // once. Any other type or reflection failure is reported through Trace and ignored.
      Field sPreloadedDrawablesField = Resources.class.getDeclaredField("sPreloadedDrawables");
      sPreloadedDrawablesField.setAccessible(true);
      Object field = sPreloadedDrawablesField.get(null);
      if (field instanceof LongSparseArray[]) {
        final LongSparseArray<Drawable.ConstantState>[] sPreloadedDrawables = (LongSparseArray<Drawable
          .ConstantState>[])
          field;
        int i = 0;
        while (i < sPreloadedDrawables.length) {
          sPreloadedDrawables[i].append(key, constantState);
          i++;
        }
      } else if (field instanceof LongSparseArray) {
        final LongSparseArray<Drawable.ConstantState> sPreloadedDrawables = (LongSparseArray<Drawable.ConstantState>)
          field;
        sPreloadedDrawables.append(key, constantState);
      } else {
        throw new Exception("Unknown type of the field: " + (field != null ? field.getClass() : "null"));
      }
    } catch (Exception e) {
      Trace.out("ImageSource", "Unable to intercept VectorDrawable...");
      e.printStackTrace();
    }
  }

  /**
   * Each item element becomes one DrawableState. Every attribute named in
   * DrawableState.androidStates adds its id, positive when the value parses as "true" and negated
   * otherwise. Two recognised attributes, "true" then "false", give [id1, -id2]; an item with none
   * gets state_empty. A parse error stops the walk and returns the items gathered so far.
   */
  private DrawableState[] parseStatesFromXml(XmlPullParser parser) {
    ArrayList<DrawableState> drawableStateLists = new ArrayList<>();
    try {
      if (parser != null) {
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
          if (eventType == XmlPullParser.START_TAG) {
            String name = parser.getName();
            List<Integer> states = new ArrayList<>();
            if (name.equals("item")) {
              for (int i = 0; i < parser.getAttributeCount(); i++) {
                String key = parser.getAttributeName(i);
                Integer androidState = DrawableState.androidStates.get(key);

                if (androidState != null) {
                  if (Boolean.parseBoolean(parser.getAttributeValue(i))) {
                    states.add(androidState);
                  } else {
                    states.add(-androidState);
                  }
                }
              }
              if (states.size() > 0) {
                drawableStateLists.add(
                  new DrawableState(states.toArray(new Integer[]{}))
                );
              } else {
                drawableStateLists.add(
                  new DrawableState(new int[]{android.R.attr.state_empty})
                );
              }
            }
          }
          eventType = parser.next();
        }
      }
    } catch (XmlPullParserException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return drawableStateLists.toArray(new DrawableState[]{});
  }


  private void tryToFixVectorDrawableResourceLink(XmlPullParser parser) {
    try {
      if (parser != null) {
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
          if (eventType == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if (name.equals("item")) {
              for (int i = 0; i < parser.getAttributeCount(); i++) {
                String key = parser.getAttributeName(i);
                if (key.equals("drawable")) {
                  String value = parser.getAttributeValue(i);
                  int id = PESDK.getAppResource().getIdentifier(
                    value.substring(1),
                    null,
                    PESDK.getAppContext().getPackageName()
                  );
                  if (id == 0) {
                    id = PESDK.getAppResource().getIdentifier(
                      value,
                      null,
                      PESDK.getAppContext().getPackageName()
                    );
                  }
                  inflateDrawable(id);
                }
              }
            }
          }
          eventType = parser.next();
        }
      }
    } catch (XmlPullParserException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
