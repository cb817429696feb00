package ly.img.android.pesdk.backend.operator.rox.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.Recyclable;
import ly.img.android.pesdk.backend.model.chunk.Recycler;
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark;
import ly.img.android.pesdk.backend.model.chunk.Resettable;
import ly.img.android.pesdk.backend.model.chunk.Transformation;

/**
 * A pooled request: the region of the image, its sampling (1 is full resolution, 2 half of it, and so on), the
 * chain it is for and the image transformation for the layers. Obtain one with {@link #obtain()} or
 * {@link #generateSourceRequest(Requested)} and give it back with {@link #recycle()}.
 */
public class Request implements RequestI, Requested, Recyclable, Resettable {

  private static final Recycler<Request> RECYCLER = new Recycler<>(30, Request::new);

  /**
   * Owned by the request: {@link #setRegion(MultiRect)} copies the values, so the caller keeps its own rect.
   */
  private final MultiRect region = MultiRect.permanent(0f, 0f, 0f, 0f);
  private boolean isPreviewMode = true;
  private float sourceSampling = 1f;
  @Nullable
  private Transformation transformation = null;
  @Nullable
  private Recyclable alsoRecyclable = null;

  /**
   * Private, so requests only come from the pool.
   */
  private Request() {
  }

  @NonNull
  public static Request obtain() {
    return RECYCLER.obtain();
  }

  @NonNull
  public static Request obtainIn(RecyclerMark mark) {
    return RECYCLER.obtainIn(mark);
  }

  /**
   * @return a copy of the request, to ask the operation before for its source
   */
  @NonNull
  public static Request generateSourceRequest(Requested requested) {
    Request request = obtain();
    request.set(requested);
    return request;
  }

  public void set(Requested requested) {
    // The region's values are copied, but the transformation is shared, not copied.
    region.set(requested.getRegion());
    isPreviewMode = requested.isPreviewMode();
    transformation = requested.getTransformation();
    // A Requested that is not a Request carries no sampling, so full resolution (1) is used.
    sourceSampling = requested instanceof Request ? ((Request) requested).sourceSampling : 1f;
  }

  @Override
  public MultiRect getRegion() {
    return region;
  }

  public void setRegion(MultiRect region) {
    this.region.set(region);
  }

  @Override
  public boolean isPreviewMode() {
    return isPreviewMode;
  }

  public void setIsPreviewMode(boolean isPreviewMode) {
    this.isPreviewMode = isPreviewMode;
  }

  public float getSourceSampling() {
    return sourceSampling;
  }

  public void setSourceSampling(float sourceSampling) {
    this.sourceSampling = sourceSampling;
  }

  @Override
  public Transformation getTransformation() {
    return transformation;
  }

  public void setTransformation(@Nullable Transformation transformation) {
    this.transformation = transformation;
  }

  /**
   * The region's width at the sampling, at least one pixel.
   */
  @Override
  public int getWidth() {
    // Example: a region 1000 wide at sampling 2 gives 500; a region 0.4 wide at sampling 1 rounds
    // to 0 and becomes 1.
    return Math.max(1, Math.round(region.width() / sourceSampling));
  }

  @Override
  public int getHeight() {
    return Math.max(1, Math.round(region.height() / sourceSampling));
  }

  @Override
  public Requested asRequested() {
    return this;
  }

  @Nullable
  @Override
  public Recyclable getAlsoRecyclable() {
    return alsoRecyclable;
  }

  @Override
  public void setAlsoRecyclable(@Nullable Recyclable alsoRecyclable) {
    this.alsoRecyclable = alsoRecyclable;
  }

  @Override
  public void recycle() {
    RECYCLER.recycle(this);
  }

  /**
   * The transformation belongs to the caller, who recycles it.
   */
  @Override
  public void onRecycle() {
    transformation = null;
  }

  @Override
  public void reset() {
    // Restores the same defaults a new request has: an empty region, preview mode, full
    // resolution, no transformation and nothing else to recycle.
    region.set(0f, 0f, 0f, 0f);
    isPreviewMode = true;
    sourceSampling = 1f;
    transformation = null;
    alsoRecyclable = null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Request)) return false;
    Request request = (Request) o;
    // alsoRecyclable is left out, so requests for the same region, mode, sampling and an equal
    // transformation are equal.
    return isPreviewMode == request.isPreviewMode && Float.compare(request.sourceSampling, sourceSampling) == 0
        && region.equals(request.region) && Objects.equals(transformation, request.transformation);
  }

  @Override
  public int hashCode() {
    // The hash changes when the region or sampling does, so a request used as a key must not be
    // changed.
    return Objects.hash(region, isPreviewMode, sourceSampling, transformation);
  }
}
