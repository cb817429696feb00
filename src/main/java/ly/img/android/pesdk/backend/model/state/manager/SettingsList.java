package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The settings an app fills and hands to the editor, e.g. through the editor's intent. The editor's
 * {@link StateHandler} takes them over.
 */
public class SettingsList implements SettingsHolderInterface, Parcelable {

  private final LinkedHashMap<Class<?>, Settings<?>> settingsModels = new LinkedHashMap<>();

  public SettingsList() {
  }

  /**
   * All settings are read before any is bound, so settings that look up others while binding find the parcelled
   * ones.
   */
  protected SettingsList(Parcel in) {
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      Settings<?> settings = in.readParcelable(Settings.class.getClassLoader());
      // Keyed by the runtime class, so an exact lookup in findSettingsModel finds it.
      settingsModels.put(settings.getClass(), settings);
    }
    for (Settings<?> settings : getSettingsModels()) {
      settings.crossBind(this);
    }
  }

  /**
   * Returns the settings of that class, or of a subclass of it, creating them on first use.
   */
  @Override
  public synchronized <T extends Settings<?>> T getSettingsModel(Class<T> settingsClass) {
    Settings<?> settings = findSettingsModel(settingsClass);
    if (settings == null) {
      try {
        // Needs an accessible no-argument constructor; without one the RuntimeException below is
        // thrown.
        settings = settingsClass.newInstance();
      } catch (InstantiationException | IllegalAccessException e) {
        throw new RuntimeException("\"" + settingsClass.getName() + "\" can't be created", e);
      }
      // Stored before crossBind, so settings that ask for this class while binding get this
      // instance and not a second one.
      settingsModels.put(settingsClass, settings);
      settings.crossBind(this);
    }
    return settingsClass.cast(settings);
  }

  @Nullable
  synchronized Settings<?> findSettingsModel(Class<?> settingsClass) {
    Settings<?> settings = settingsModels.get(settingsClass);
    if (settings == null) {
      // Falls back to the first instance in insertion order, so asking for a base class returns
      // the settings of a subclass.
      for (Settings<?> model : settingsModels.values()) {
        if (settingsClass.isInstance(model)) {
          return model;
        }
      }
    }
    return settings;
  }

  synchronized List<Settings<?>> getSettingsModels() {
    // A copy, so callers can iterate it while crossBind adds models.
    return new ArrayList<>(settingsModels.values());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public synchronized void writeToParcel(Parcel dest, int flags) {
    // The count comes first; the parcel constructor reads exactly that many settings back.
    dest.writeInt(settingsModels.size());
    for (Settings<?> settings : settingsModels.values()) {
      dest.writeParcelable(settings, flags);
    }
  }

  public static final Creator<SettingsList> CREATOR = new Creator<SettingsList>() {
    @Override
    public SettingsList createFromParcel(Parcel source) {
      return new SettingsList(source);
    }

    @Override
    public SettingsList[] newArray(int size) {
      return new SettingsList[size];
    }
  };
}
