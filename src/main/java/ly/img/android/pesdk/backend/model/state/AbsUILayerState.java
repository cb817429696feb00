package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;

/**
 * Settings of a layer that works as a tool while it is the active layer, see
 * {@link LayerListSettings#setActive(AbsUILayerState)}.
 */
public abstract class AbsUILayerState extends AbsLayerSettings {

  public AbsUILayerState() {
    super();
  }

  /**
   * Used by the parcel constructors of subclasses, which their CREATOR objects call.
   */
  protected AbsUILayerState(Parcel in) {
    super(in);
  }
}
