package ly.img.android.pesdk.backend.model.state;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.ColorInt;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ly.img.android.IMGLY;
import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.pesdk.annotations.ImglyEvents;
import ly.img.android.pesdk.backend.layer.base.LayerI;
import ly.img.android.pesdk.backend.model.constant.RevertStrategy;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;
import ly.img.android.pesdk.backend.model.state.manager.LayerList;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.model.state.UiConfigTheme;

/**
 * This Settings class manages all information for a list of layers.
 * The order of layers is reflected in here.
 * In this Settings all information about the layer are so obtained from here!
 */
public class LayerListSettings extends ImglySettings {

  @Settings.RevertibleField(strategy = RevertStrategy.SETTINGS_LIST_REVERT)
  private LayerList layerSettingsList = null;
  @Nullable
  private AbsLayerSettings selected;
  @Nullable
  private AbsUILayerState active;
  private float[] backgroundColor = null;
  /**
   * Set the background color of the viewport, where no image is present.
   * Could be for example the color around the image in crop mode.
   * This method takes a RGB color.
   *
   * @param backgroundColor the new color
   * @return this
   */
  public LayerListSettings setBackgroundRGBColor(@ColorInt int backgroundColor) {
    // Each channel is scaled from 0..255 to 0..1; for example 0x80FF0000 becomes [1.0, 0.0, 0.0,
    // 0.502], with alpha stored last.
    this.backgroundColor = new float[4];
    this.backgroundColor[0] = Color.red(backgroundColor) / 255f;
    this.backgroundColor[1] = Color.green(backgroundColor) / 255f;
    this.backgroundColor[2] = Color.blue(backgroundColor) / 255f;
    this.backgroundColor[3] = Color.alpha(backgroundColor) / 255f;
    dispatchEvent(Event.BACKGROUND_COLOR);
    return this;
  }

  /**
   * Set the background color of the viewport, where no image is present.
   * Could be for example the color around the image in crop mode.
   * This method takes a RGB color.
   *
   * @param backgroundColor the new color with size 4 RGBA or size 3 RGB, values are in range of 0f - 1f
   * @return this
   */
  public LayerListSettings setBackgroundRGBColor(float[] backgroundColor) {
    // Only the length is checked; values outside 0..1 are stored as given.
    if (backgroundColor.length != 3 && backgroundColor.length != 4) {
      throw new IllegalArgumentException("The color array must have size 3 for RGB or size 4 RGBA, values are in range of 0f - 1f");
    }
    // A fresh 4-element array is allocated, so later changes to the caller's array do not reach
    // this state.
    this.backgroundColor = new float[4];
    this.backgroundColor[0] = backgroundColor[0];
    this.backgroundColor[1] = backgroundColor[1];
    this.backgroundColor[2] = backgroundColor[2];
    // An RGB array has no alpha value, so it is treated as opaque.
    this.backgroundColor[3] = backgroundColor.length == 4 ? backgroundColor[3] : 1f;
    dispatchEvent(Event.BACKGROUND_COLOR);
    return this;
  }

  /**
   * Get the background color of the viewport.
   * Could be for example the color around the image in crop mode.
   *
   * @return RGBA values in range of 0f - 1f
   */
  public float[] getBackgroundColor() {
    // This returns the internal array, not a copy, so writes to it change the stored color without
    // dispatching BACKGROUND_COLOR. It stays null until a setter runs or onCreate fills it from
    // the theme.
    return backgroundColor;
  }

  /**
   * Rounds the internal RGBA values and creates an int color from it for usage in Android UI
   *
   * @return the color value for Android as a Int
   */
  public @ColorInt
  int getBackgroundColorInt() {
    // This needs a color to be set first. Each channel is rounded, not truncated; for example 0.5
    // * 255 = 127.5 becomes 128.
    return Color.argb(
        Math.round(backgroundColor[3] * 255),
        Math.round(backgroundColor[0] * 255),
        Math.round(backgroundColor[1] * 255),
        Math.round(backgroundColor[2] * 255)
    );
  }


  /**
   * The layerSettingsList needs to be locked with a global Lock.
   * It is hard to transform all call tho the read and write lock to a correct
   * remove and add order so all
   * methods for this list should
   * call a lock before index related call to the list.
   */
  private ReentrantReadWriteLock listLock = new ReentrantReadWriteLock();
  /**
   * Both views share one ReentrantReadWriteLock. Readers run in parallel, and the write lock
   * excludes all of them.
   */
  private Lock readLock = listLock.readLock();
  private Lock writeLock = listLock.writeLock();

  /**
   * Creates a empty LayerListSettings.
   * The LayerList will be pre filled in on create
   *
   * @see LayerListSettings#onCreate()
   */
  public LayerListSettings() {
  }

  /**
   * Call this on all changes that needs to reflected at the preview.
   * For example if you changed some settings, but this change have
   * not any state, that will be seen.
   */
  public void callPreviewDirty() {
    dispatchEvent(Event.PREVIEW_DIRTY);
  }

  /**
   * {@inheritDoc}
   * <p>
   * Override to see tha new or changed {@link SettingsHolderInterface} in the created {@link LayerList}
   *
   * @see SettingsHolderInterface
   */
  @Override
  protected void onCreate() {
    // The parent is created first, so getSettingsHolder and getSettingsHandler are usable below.
    super.onCreate();
    SettingsHolderInterface settingsHolder = getSettingsHolder();

    /**
     * At this point, the {@link LayerList} should be empty.
     * Therefore is only on time on this object creation and the SettingsList is missing.
     *
     */
    if (layerSettingsList == null) {
      // The list is null only when this object was not built from a Parcel; a parcel-built list is
      // kept and repaired below.
      layerSettingsList = new LayerList(this);
    }

    StateHandler stateHandler = getSettingsHandler();

    // With a state handler the list is normalised into a fixed order. Without one, each entry is
    // only rebound in the else branch.
    if (stateHandler != null) {
      /**
       * This is the order where all {@link AbsStaticLayerReferance} will be bring to top, is this Order.
       */
      AbsLayerSettings[] persistentStrongFirstOrder = new AbsLayerSettings[]{
          stateHandler.getStateModel("ly.img.android.pesdk.backend.model.state.ColorPipetteState", AbsLayerSettings.class),
          stateHandler.getStateModel("ly.img.android.pesdk.backend.model.state.FocusSettings", AbsLayerSettings.class),
          stateHandler.getStateModel("ly.img.android.pesdk.backend.model.state.OverlaySettings", AbsLayerSettings.class),
          stateHandler.getStateModel("ly.img.android.pesdk.backend.model.state.TransformSettings", AbsLayerSettings.class),
      };
      /**
       * This is the order where all {@link AbsStaticLayerReferance} will be always after persistentStrongFirstOrder,
       * if they are missing in the SettingsList.
       */
      AbsLayerSettings[] persistentDynamicOrder = new AbsLayerSettings[]{
          stateHandler.getStateModel("ly.img.android.pesdk.backend.model.state.FrameSettings", AbsLayerSettings.class),
          stateHandler.getStateModel("ly.img.android.pesdk.backend.model.state.BrushSettings", AbsLayerSettings.class),
      };
      /**
       * Because all in the persistentDynamicOrder are dynamicly placed.
       * We need to check later wich one is added so we track here wich one is present or not.
       */
      boolean[] isLayerPresent = new boolean[persistentDynamicOrder.length];

      /**
       * Brink the persistentStrongFirstOrder to the top
       */
      int indexOrder = 0;
      // Non-null strong-first layers take indices 0..n-1 in array order. Afterwards indexOrder is
      // n, the first index that came from earlier content.
      for (AbsLayerSettings layer : persistentStrongFirstOrder) {
        if (layer != null) {
          addLayer(indexOrder++, layer);
        }
      }

      /**
       * Check if missing static layers are in the {@link LayerList} update them
       */
      List<AbsLayerSettings> layerSettingsList = getLayerSettingsList();
      // Only entries after the freshly inserted strong-first layers are scanned. A parcel stores
      // singletons as AbsStaticLayerReferance, and each is swapped back for the live instance
      // here.
      for (int i = indexOrder; i < layerSettingsList.size(); i++) {
        AbsLayerSettings layerSettings = layerSettingsList.get(i);

        if (layerSettings instanceof AbsStaticLayerReferance) {
          layerSettings = ((AbsStaticLayerReferance) layerSettings).getStatic(stateHandler);
          layerSettingsList.set(i, layerSettings);
        }

        layerSettings.crossBind(settingsHolder);

        for (int j = 0; j < persistentDynamicOrder.length; j++) {
          if (persistentDynamicOrder[j] == layerSettings) {
            isLayerPresent[j] = true;
            break;
          }
        }
        // Earlier content may still hold a strong-first layer, which would now appear twice.
        for (AbsLayerSettings abstractState : persistentStrongFirstOrder) {
          if (abstractState == layerSettings) {
            // Already added at the top, so drop the duplicate entry
            layerSettingsList.remove(i);
            // Removal shifts the next element into index i, so i is stepped back to check it too.
            i--;
            break;
          }
        }
      }

      // Dynamic layers are appended at the end only when they are not already in the list. This
      // keeps any position that was restored from a parcel.
      for (int i = 0; i < isLayerPresent.length; i++) {
        if (!isLayerPresent[i] && persistentDynamicOrder[i] != null) {
          addLayer(persistentDynamicOrder[i]);
        }
      }

      // The theme color is used only when no color was set or restored. If the theme lacks the
      // attribute, the library's resource color is used.
      if (backgroundColor == null) {
        int theme = getSettingsModel(UiConfigTheme.class).getTheme();
        TypedArray array = PESDK.getAppContext().obtainStyledAttributes(theme, new int[] {
            R.attr.imgly_background_color,
        });

        int color = array.getColor(0, IMGLY.getAppResource().getColor(R.color.imgly_background_color));
        // A TypedArray must be recycled after use; the color has already been read at this point.
        array.recycle();
        setBackgroundRGBColor(color);
      }

      // This runs after the list order and background color are final, so the saved initial state
      // includes them.
      saveInitState();
    } else {
      for (int i = 0; i < layerSettingsList.size(); i++) {
        rebindLayerAt(i);
      }
    }
  }

  public void acquireLayerReadLock() {
    readLock.lock();
  }

  public void releaseLayerReadLock() {
    readLock.unlock();
  }

  /**
   * The reference is resolved and bound under the write lock. onAttached runs after the unlock, so
   * it does not hold up readers of the list.
   */
  private void rebindLayerAt(int pos) {
    writeLock.lock();
    AbsLayerSettings layerSettings;
    try {
      SettingsHolderInterface holderInterface = getSettingsHolder();
      layerSettings = layerSettingsList.get(pos);

      if (layerSettings instanceof AbsStaticLayerReferance) {
        layerSettings = ((AbsStaticLayerReferance) layerSettings).getStatic(holderInterface);
        layerSettingsList.set(pos, layerSettings);
      }

      layerSettings.crossBind(holderInterface);
    } finally {
      writeLock.unlock();
    }
    layerSettings.onAttached();
  }

  /**
   * pos must be within 0..size, as required by List.add(int, E). The layer is bound before
   * onAttached. ADD_LAYER and LAYER_LIST fire only after the lock is released.
   */
  public LayerListSettings addLayer(final int pos, final AbsLayerSettings layerSettings) {
    writeLock.lock();
    layerSettingsList.add(pos, layerSettings);
    layerSettings.crossBind(getSettingsHolder());
    writeLock.unlock();
    layerSettings.onAttached();
    dispatchEvent(Event.ADD_LAYER);
    dispatchEvent(Event.LAYER_LIST);
    return this;
  }

  /**
   * The layer is in the list before selection, so SELECTED_LAYER listeners can find it.
   */
  public LayerListSettings addAndSelectLayer(AbsLayerSettings layerSettings) {
    addLayer(layerSettings);
    setSelected(layerSettings);
    return this;
  }


  public LayerListSettings addLayer(AbsLayerSettings layerSettings) {
    writeLock.lock();
    layerSettingsList.add(layerSettings);
    layerSettings.crossBind(getSettingsHolder());
    writeLock.unlock();
    layerSettings.onAttached();
    dispatchEvent(Event.ADD_LAYER);
    dispatchEvent(Event.LAYER_LIST);
    return this;
  }

  /**
   * REMOVE_LAYER fires while the layer is still in the list. Deselecting first means selection
   * never points at a removed layer. If the layer is absent, the list is unchanged, but onDetached
   * and LAYER_LIST still happen.
   */
  public LayerListSettings removeLayer(AbsLayerSettings layerSettings) {
    dispatchEvent(Event.REMOVE_LAYER);
    if (selected == layerSettings) {
      setSelected(null);
    }
    writeLock.lock();
    layerSettingsList.remove(layerSettings);
    writeLock.unlock();
    layerSettings.onDetached();
    dispatchEvent(Event.LAYER_LIST);
    return this;

  }

  /**
   * The previous layer leaves edit mode before the new one enters. Clearing the active layer
   * resets the canvas mode. A call with the current layer changes nothing and fires nothing.
   */
  public LayerListSettings setActive(@Nullable AbsUILayerState layer) {
    if (active != layer) {
      if (active != null) {
        active.internalSetInEditMode(false, false);
      }

      active = layer;

      if (active != null) {
        active.internalSetInEditMode(true, false);
      } else {
        getStateModel(EditorShowState.class).setCanvasMode(EditorShowState.DEFAULT_CANVAS_MODE);
      }
      dispatchEvent(Event.ACTIVE_LAYER);
    }

    return this;
  }

  /**
   * Getting the current active layer, or if non is active, the selected layer
   */
  public
  @Nullable
  AbsLayerSettings getActive() {
    // An active layer takes precedence over the selected one.
    return active != null ? active : selected;
  }

  public
  @Nullable
  AbsLayerSettings getSelected() {
    return selected;
  }

  /**
   * A different layer swaps edit mode as in setActive. Passing null when nothing is selected does
   * nothing.
   */
  public LayerListSettings setSelected(@Nullable AbsLayerSettings selected) {
    if (this.selected != selected) {
      if (this.selected != null) {
        this.selected.internalSetInEditMode(false, false);
      }

      this.selected = selected;

      if (this.selected != null) {
        this.selected.internalSetInEditMode(true, false);
      } else {
        getStateModel(EditorShowState.class).setCanvasMode(EditorShowState.DEFAULT_CANVAS_MODE);
      }
      dispatchEvent(Event.SELECTED_LAYER);
    } else if (this.selected != null) {
      Integer mode = this.selected.layerCanvasMode();
      getStateModel(EditorShowState.class)
          .setCanvasMode(mode != null ? mode : EditorShowState.DEFAULT_CANVAS_MODE);
      dispatchEvent(Event.RESELECTED_LAYER);
    }
    return this;
  }

  /**
   * Returns false and changes nothing when the layer is neither active nor selected.
   */
  public boolean deselect(@NonNull AbsLayerSettings layer) {
    if (active == layer) {
      active = null;
      dispatchEvent(Event.ACTIVE_LAYER);
      // Passing the current selection counts as a reselect. This restores the selected layer's
      // canvas mode after the active layer goes away.
      setSelected(selected);
      return true;
    } else if (selected == layer) {
      setSelected(null);
      dispatchEvent(Event.SELECTED_LAYER);
      return true;
    }
    return false;
  }

  /**
   * A negative top index means there is no top layer, so the result is false.
   */
  public Boolean isLayerAtTop(AbsLayerSettings settings) {
    readLock.lock();
    try {
      int topLayerIndex = layerSettingsList.topLayerIndex();
      return topLayerIndex >= 0 && (layerSettingsList.get(topLayerIndex) == settings);
    } finally {
      readLock.unlock();
    }
  }

  /**
   * BRING_TO_FRONT always fires, but LAYER_LIST fires only when the layer actually moves to the
   * end of the list.
   */
  public LayerListSettings bringLayerToFront(AbsLayerSettings settings) {
    dispatchEvent(Event.BRING_TO_FRONT);
    writeLock.lock();
    if (layerSettingsList.lastIndexOf(settings) != layerSettingsList.topLayerIndex()) {
      layerSettingsList.remove(settings);
      layerSettingsList.add(settings);
      writeLock.unlock();
      dispatchEvent(Event.LAYER_LIST);
    } else {
      writeLock.unlock();
    }
    return this;
  }

  /**
   * This returns -1 when the layer is not in the list. It does not take the read lock.
   */
  public int getZIndexOf(AbsLayerSettings settings) {
    return layerSettingsList.indexOf(settings);
  }

  /**
   * Create a new copy of the {@link #layerSettingsList}.
   *
   * @return the new list
   */
  public List<AbsLayerSettings> cloneLayerSettingsList() {
    // The new list holds the same layer objects, so changes to a layer show in both lists.
    LayerList list = new LayerList(this);
    list.addAll(layerSettingsList);
    return list;
  }

  /**
   * This is the live list, not a copy. Hold acquireLayerReadLock while iterating it from outside.
   */
  public List<AbsLayerSettings> getLayerSettingsList() {
    return layerSettingsList;
  }

  /**
   * This will free the layer as a resource.
   * The lock is needed from the Actual Layer implementation, but just here it has the right order.
   */
  public void releaseLayer() {
    // The lock order is the list write lock first, then each layer's layerCreationLock. Code that
    // takes both must keep this order, or the two can deadlock.
    writeLock.lock();
    try {
      for (AbsLayerSettings layerSettings : layerSettingsList) {
        layerSettings.layerCreationLock.lock();
        try {
          LayerI layerI = layerSettings.layerI;
          if (layerI != null) {
            layerI.onDetached();
          }
          layerSettings.layerI = null;
        } finally {
          layerSettings.layerCreationLock.unlock();
        }
      }
    } finally {
      writeLock.unlock();
    }
  }

  private volatile boolean waitForUISnapshot = false;
  private volatile boolean waitForGlSnapshot = false;

  private Bitmap testSnapshot = null;


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    LayerListSettings that = (LayerListSettings) o;
    try {
      // Equality covers the superclass state and the layer list only; the background color is not
      // compared.
      readLock.lock();
      return layerSettingsList.equals(that.layerSettingsList);
    } finally {
      readLock.unlock();
    }
  }

  /**
   * {@inheritDoc}
   * <p>
   * Returns true if some layer have {@link AbsLayerSettings#hasNonDefaults()}.
   */
  @MainThread
  @Override
  public boolean hasNonDefaults() {
    // An empty list has no non-default layer, so the result is false.
    for (AbsLayerSettings layerSettings : layerSettingsList) {
      if (layerSettings.hasNonDefaults()) {
        return true;
      }
    }

    return false;
  }

  @MainThread
  void setImageRect(EditorShowState editorShowState) {
    Rect imageRect = editorShowState.getImageRect();
    for (AbsLayerSettings layerSettings : layerSettingsList) {
      // Each layer gets the stage size before the image rect.
      Rect stage = editorShowState.getRealStageRect();
      LayerI layerI = layerSettings.getLayer();
      layerI.onSizeChanged(stage.width(), stage.height());
      layerI.setImageRect(imageRect);
    }
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // The hash uses the same fields as equals, so equal objects hash alike.
    result = 31 * result + layerSettingsList.hashCode();
    return result;
  }

  /**
   * Describe the kinds of special objects contained in this Parcelable's
   * marshaled representation.
   *
   * @return a bitmask indicating the set of special object types marshaled
   * by the Parcelable.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Flatten this object in to a Parcel.
   *
   * @param dest The Parcel in which the object should be written.
   * @param flags Additional flags about how the object should be written.
   * May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // Layers excluded from parcels are dropped. Singletons are written as references and resolved
    // back to live instances in onCreate.
    List<AbsLayerSettings> writableLayerSettingsList = new ArrayList<AbsLayerSettings>(layerSettingsList.size());
    for (int i = 0; i < layerSettingsList.size(); i++) {
      AbsLayerSettings layerSettings = layerSettingsList.get(i);
      if (!layerSettings.excludeInParcel()) {
        if (layerSettings.isSingleton()) {
          writableLayerSettingsList.add(new AbsStaticLayerReferance(layerSettings));
        } else {
          writableLayerSettingsList.add(layerSettings);
        }
      }
    }
    dest.writeList(writableLayerSettingsList);
    // The color is written after the list, matching the read order in the Parcel constructor. A
    // null array round-trips as null.
    dest.writeFloatArray(this.backgroundColor);
  }

  protected LayerListSettings(Parcel in) {
    super(in);
    // readList fills an existing list, so the list must be created first.
    this.layerSettingsList = new LayerList(this);
    in.readList(this.layerSettingsList, AbsLayerSettings.class.getClassLoader());
    this.backgroundColor = in.createFloatArray();
  }

  public static final Parcelable.Creator<LayerListSettings> CREATOR = new Parcelable.Creator<LayerListSettings>() {
    @Override
    public LayerListSettings createFromParcel(Parcel source) {
      return new LayerListSettings(source);
    }

    @Override
    public LayerListSettings[] newArray(int size) {
      return new LayerListSettings[size];
    }
  };

  @ImglyEvents
  public static final class Event {
    private static final String CLASS = "LayerListSettings.";
    /**
     * This will fire after the state of these settings has been reverted.
     */
    public static final String STATE_REVERTED = CLASS + "STATE_REVERTED";

    /**
     * This will fire immediately if {@link #addLayer(AbsLayerSettings)} will call.
     */
    public static final String ADD_LAYER = CLASS + "ADD_LAYER";
    /**
     * This will fire immediately if the layer list has changed, for example by {@link #removeLayer(AbsLayerSettings)}.
     */
    public static final String LAYER_LIST = CLASS + "LAYER_LIST";
    /**
     * This will fire immediately when {@link #removeLayer(AbsLayerSettings)} is called, before the layer is removed.
     */
    public static final String REMOVE_LAYER = CLASS + "REMOVE_LAYER";
    /**
     * This will fire immediately if {@link #setActive(AbsUILayerState)} is called with another state than before.
     */
    public static final String ACTIVE_LAYER = CLASS + "ACTIVE_LAYER";
    /**
     * This will fire immediately if {@link #setSelected(AbsLayerSettings)} is called with another state than before.
     */
    public static final String SELECTED_LAYER = CLASS + "SELECTED_LAYER";
    /**
     * This will fire immediately if {@link #setSelected(AbsLayerSettings)} is called with the same state than before.
     */
    public static final String RESELECTED_LAYER = CLASS + "RESELECTED_LAYER";
    /**
     * This will fire immediately if a new background color is set {@link #setBackgroundRGBColor(int)}.
     */
    public static final String BACKGROUND_COLOR = CLASS + "BACKGROUND_COLOR";
    /**
     * This will fire immediately if {@link #bringLayerToFront(AbsLayerSettings)} is called.
     */
    public static final String BRING_TO_FRONT = CLASS + "BRING_TO_FRONT";
    /**
     * Will Fire if {@link #callPreviewDirty()} is called.
     */
    public static final String PREVIEW_DIRTY = CLASS + "PREVIEW_DIRTY";
  }
}
