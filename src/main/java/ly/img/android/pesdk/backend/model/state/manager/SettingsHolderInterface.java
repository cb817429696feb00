package ly.img.android.pesdk.backend.model.state.manager;

/**
 * A holder that models are bound to: a {@link StateHandler} or a {@link SettingsList}.
 */
public interface SettingsHolderInterface {
  /**
   * @return the settings model of that class in this holder, created on first use
   */
  <T extends Settings<?>> T getSettingsModel(Class<T> settingsClass);
}
