package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ly.img.android.pesdk.backend.layer.base.LayerI;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

/**
 * Stands in a parcel for a singleton layer's settings, which exist once per holder; the layer list swaps it for
 * the holder's instance.
 */
public class AbsStaticLayerReferance extends AbsLayerSettings {

  private final Class<? extends AbsLayerSettings> settingsClass;

  public AbsStaticLayerReferance(AbsLayerSettings settings) {
    super();
    // Only the class is kept; the values come from the holder's instance when the reference is
    // swapped.
    settingsClass = settings.getClass();
  }

  @SuppressWarnings("unchecked")
  protected AbsStaticLayerReferance(Parcel in) {
    super(in);
    // Read after the base fields, in the same order writeToParcel writes them.
    settingsClass = (Class<? extends AbsLayerSettings>) in.readSerializable();
  }

  /**
   * @return the holder's instance of the referenced settings
   */
  public AbsLayerSettings getStatic(SettingsHolderInterface holder) {
    // Returns whatever the holder has for that class, never a copy of values from the parcel.
    return holder.getSettingsModel(settingsClass);
  }

  /**
   * A reference is swapped before any layer is drawn, so it has none.
   */
  @NonNull
  @Override
  protected LayerI createLayer() {
    // Any getLayer() on a reference ends here once a StateHandler is bound.
    throw new UnsupportedOperationException("A reference to " + settingsClass.getSimpleName() + " has no layer");
  }

  @Nullable
  @Override
  public String getLayerToolId() {
    return null;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeSerializable(settingsClass);
  }

  public static final Parcelable.Creator<AbsStaticLayerReferance> CREATOR = new Parcelable.Creator<AbsStaticLayerReferance>() {
    @Override
    public AbsStaticLayerReferance createFromParcel(Parcel source) {
      return new AbsStaticLayerReferance(source);
    }

    @Override
    public AbsStaticLayerReferance[] newArray(int size) {
      return new AbsStaticLayerReferance[size];
    }
  };
}
