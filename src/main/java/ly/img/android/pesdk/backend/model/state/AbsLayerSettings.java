package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.pesdk.backend.layer.base.LayerI;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;

/**
 * Settings of a layer in the {@link LayerListSettings}. The layer that draws them is created on first use.
 */
public abstract class AbsLayerSettings extends ImglySettings {

  /**
   * Guards the creation and release of {@link #layerI}; taken after the list's write lock.
   */
  final Lock layerCreationLock = new ReentrantLock();
  /**
   * Volatile, because onDetached reads it without the lock and must see a layer created under the
   * lock.
   */
  @Nullable
  volatile LayerI layerI = null;
  private volatile boolean isInEditMode = false;

  public AbsLayerSettings() {
    super();
  }

  protected AbsLayerSettings(Parcel in) {
    super(in);
  }

  /**
   * Creates the layer that draws these settings; called once a StateHandler is bound.
   */
  @NonNull
  protected abstract LayerI createLayer();

  /**
   * @return the id of the tool that edits this layer, or null
   */
  @Nullable
  public abstract String getLayerToolId();

  /**
   * Singletons exist once per StateHandler and are parcelled as a reference.
   */
  public boolean isSingleton() {
    // Overrides returning true make the list parcel an AbsStaticLayerReferance instead of the
    // settings.
    return false;
  }

  public boolean excludeInParcel() {
    return false;
  }

  protected boolean hasStateHandler() {
    return getSettingsHandler() != null;
  }

  /**
   * Called when these settings are added to the layer list.
   */
  public void onAttached() {
  }

  /**
   * Called when these settings are removed from the layer list; a layer that was created is detached from the
   * preview.
   */
  public void onDetached() {
    // Read once into a local, so the check and the call see the same layer.
    LayerI layer = layerI;
    if (layer != null) {
      layer.onDetached();
    }
  }

  /**
   * Sets the edit mode of the layer, activating or deactivating it, and dispatches EditorShowState.EDIT_MODE.
   *
   * @param force also apply an unchanged mode
   */
  void internalSetInEditMode(boolean inEditMode, boolean force) {
    // With force, activation and the EDIT_MODE event run again even when the mode is unchanged.
    if (isInEditMode != inEditMode || force) {
      isInEditMode = inEditMode;
      if (inEditMode) {
        // May create the layer here, and throws StateUnboundedException when no StateHandler is
        // bound.
        getLayer().onActivated();
      } else {
        getLayer().onDeactivated();
      }
      dispatchEvent("EditorShowState.EDIT_MODE");
    }
  }

  public boolean isInEditMode() {
    return isInEditMode;
  }

  /**
   * @return the canvas mode the editor takes while this layer is selected, or null for the default
   */
  @Nullable
  public Integer layerCanvasMode() {
    return null;
  }

  /**
   * @return the factor by which the image is shown smaller while this layer is selected
   */
  public float getScaleDownFactor() {
    // 1 means the image is not scaled down.
    return 1f;
  }

  /**
   * Returns the layer, creating it on first use.
   *
   * @throws StateUnboundedException if no StateHandler is bound
   */
  @NonNull
  public LayerI getLayer() {
    layerCreationLock.lock();
    try {
      // Checked under the lock, so two threads never create two layers for the same settings.
      if (layerI == null) {
        if (!hasStateHandler()) {
          throw new StateUnboundedException("\"" + getClass().getSimpleName() + "\" has no layer without a StateHandler");
        }
        // A createLayer that throws leaves layerI null, so the next call tries again.
        layerI = createLayer();
      }
      return layerI;
    } finally {
      layerCreationLock.unlock();
    }
  }
}
