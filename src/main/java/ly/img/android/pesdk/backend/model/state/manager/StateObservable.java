package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;

/**
 * Base of every state and settings model. A model is bound to one holder: a {@link StateHandler}, which
 * dispatches its events and resolves the other models, or a {@link SettingsList}, which only holds settings.
 */
public abstract class StateObservable<E extends Enum<?>> implements Parcelable {

  /**
   * True for config objects, which never report changes.
   */
  protected boolean isConfigObject = false;

  @Nullable
  private volatile SettingsHolderInterface settingsHolder = null;

  public StateObservable() {
  }

  @Deprecated
  public StateObservable(Class<? extends Enum> enumClass) {
  }

  /**
   * Nothing of this class is parcelled; subclasses read their own values.
   */
  protected StateObservable(@Nullable Parcel in) {
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }

  /**
   * Binds this model to a new holder: a StateHandler gets {@link #onBind(StateHandler)}, then {@link #onCreate()}
   * runs. Binding again to the same holder, or to none, does nothing.
   */
  public void crossBind(@Nullable SettingsHolderInterface holder) {
    if (holder == null || holder == settingsHolder) {
      return;
    }
    // Set before onBind and onCreate, so lookups made from them go to the new holder.
    settingsHolder = holder;
    if (holder instanceof StateHandler) {
      onBind((StateHandler) holder);
    }
    // Also runs for a SettingsList, where no StateHandler is bound.
    onCreate();
  }

  /**
   * Called when this model is bound to a StateHandler.
   */
  protected void onBind(@NonNull StateHandler stateHandler) {
  }

  /**
   * Called after each binding to a new holder.
   */
  protected void onCreate() {
  }

  public boolean isFrozen() {
    return false;
  }

  /**
   * Dispatches the event through the bound StateHandler; unbound or frozen models dispatch nothing.
   */
  protected void dispatchEvent(String event, boolean isRevert) {
    StateHandler stateHandler = getSettingsHandler();
    if (stateHandler != null && !isFrozen()) {
      stateHandler.triggerEventCall(event, isRevert);
    }
  }

  protected void dispatchEvent(String event) {
    dispatchEvent(event, false);
  }

  @Nullable
  public SettingsHolderInterface getSettingsHolder() {
    return settingsHolder;
  }

  /**
   * @return the StateHandler this model is bound to, or null
   */
  public StateHandler getSettingsHandler() {
    // Read once, because the volatile holder could change between the check and the cast.
    SettingsHolderInterface holder = settingsHolder;
    return holder instanceof StateHandler ? (StateHandler) holder : null;
  }

  /**
   * Returns the model of that class from the holder: any model from a StateHandler, settings from a SettingsList.
   */
  @SuppressWarnings("unchecked")
  public <T extends StateObservable<?>> T getStateModel(Class<T> stateClass) {
    SettingsHolderInterface holder = settingsHolder;
    if (holder instanceof StateHandler) {
      return ((StateHandler) holder).getStateModel(stateClass);
    } else if (holder != null && Settings.class.isAssignableFrom(stateClass)) {
      return (T) holder.getSettingsModel((Class) stateClass);
    }
    throw new StateUnboundedException("\"" + getClass().getSimpleName() + "\" can't get \"" + stateClass.getSimpleName() + "\" while unbound");
  }

  public <T extends StateObservable<?>> T getStateModel(KClass<T> stateClass) {
    return getStateModel(JvmClassMappingKt.getJavaClass(stateClass));
  }

  /**
   * @return the product of the bound StateHandler, PESDK while unbound or in a SettingsList
   */
  @NonNull
  public IMGLYProduct getProduct() {
    StateHandler stateHandler = getSettingsHandler();
    return stateHandler != null ? stateHandler.getProduct() : IMGLYProduct.PESDK;
  }

  protected boolean hasFeature(Feature feature) {
    return getProduct().hasFeature(feature);
  }

  /**
   * @return true if the settings of that class name exist and hold non default values
   */
  public boolean hasModelNonDefaultValue(String className) {
    try {
      // asSubclass throws ClassCastException for a class that is not Settings; only a missing
      // class gives false.
      return hasModelNonDefaultValue(Class.forName(className).asSubclass(Settings.class));
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  public boolean hasModelNonDefaultValue(Class<? extends Settings> settingsClass) {
    // Goes through getStateModel, so settings not present yet are created and bound first.
    return getStateModel(settingsClass).hasNonDefaults();
  }

  /**
   * Thrown when a model needs a holder it is not bound to.
   */
  public static class StateUnboundedException extends RuntimeException {
    public StateUnboundedException(String message) {
      super(message);
    }
  }
}
