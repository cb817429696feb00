package ly.img.android.pesdk.backend.model.state.manager;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.backend.model.state.WorkerInstance;
import ly.img.android.pesdk.ui.activity.ImgLyContext;

/**
 * The editor's state: it creates each state and settings model on first use, binds it to itself and dispatches
 * the models' events to the registered listeners through their generated event accessors.
 */
public class StateHandler implements SettingsHolderInterface {

  /**
   * The generated map from a listener class to its event accessor class, loaded by name like the generated event
   * calls.
   */
  private static final Map<Class<?>, Class<?>> classAccessorsMap = loadClassAccessorsMap();

  /**
   * The living handlers by their id, for a background export that gets only the id.
   */
  private static final Map<String, WeakReference<StateHandler>> handlersById = new ConcurrentHashMap<>();

  /**
   * Random, so the id handed to a background export matches only this handler.
   */
  private final String id = UUID.randomUUID().toString();
  private final IMGLYProduct product;
  private final SettingsList settingsList;
  private final HashMap<Class<?>, StateObservable<?>> stateModels = new HashMap<>();
  private final ReentrantLock stateModelsLock = new ReentrantLock();
  private final WorkerInstance workerInstance = new WorkerInstance(this);

  private final ImglyEventDispatcher eventDispatcher = new ImglyEventDispatcher(this) {
    /**
     * Takes over every settings model of the list, each under its own class.
     */
    @Override
    public void init(SettingsHolderInterface settingsHolder) {
      for (Settings<?> settings : ((SettingsList) settingsHolder).getSettingsModels()) {
        // Each settings model is stored under its runtime class, bound to this handler and
        // registered for events.
        getStateModel(settings.getClass());
      }
    }

    /**
     * The accessor of the nearest class in the listener's class chain.
     */
    @Override
    protected Class<?> getEventSetClass(Object obj) {
      // Walks up the superclasses, so a subclass of a listener uses its parent's accessor. Null
      // when no class in the chain has one.
      for (Class<?> objClass = obj.getClass(); objClass != null; objClass = objClass.getSuperclass()) {
        Class<?> accessorClass = classAccessorsMap.get(objClass);
        if (accessorClass != null) {
          return accessorClass;
        }
      }
      return null;
    }
  };

  public StateHandler(Context context) {
    this(context, new SettingsList());
  }

  public StateHandler(Context context, SettingsList settingsList) {
    this(context, IMGLYProduct.PESDK, settingsList);
  }

  /**
   * @param context      the editor's context
   * @param product      the product the editor runs as
   * @param settingsList the settings the app set; this handler takes them over
   */
  public StateHandler(Context context, IMGLYProduct product, SettingsList settingsList) {
    this.product = product;
    this.settingsList = settingsList;
    // Runs after settingsList is assigned, since init reads it.
    eventDispatcher.init(settingsList);
    // Entries of collected handlers are dropped first, so the map does not keep growing with
    // closed editors.
    handlersById.values().removeIf(reference -> reference.get() == null);
    // Held weakly, so the registry keeps no editor alive; findById returns null once the handler
    // is collected.
    handlersById.put(id, new WeakReference<>(this));
  }

  /**
   * @return the living handler with that id, or null
   */
  @Nullable
  public static StateHandler findById(String id) {
    WeakReference<StateHandler> reference = handlersById.get(id);
    return reference != null ? reference.get() : null;
  }

  /**
   * @return the StateHandler of the editor that the context of a view belongs to
   */
  @NonNull
  public static StateHandler findInViewContext(Context context) throws StateHandlerNotFoundException {
    // Unwraps ContextWrapper layers, such as a themed wrapper, until an ImgLyContext is reached.
    while (true) {
      if (context instanceof ImgLyContext) {
        return ((ImgLyContext) context).getStateHandler();
      } else if (context instanceof ContextWrapper) {
        context = ((ContextWrapper) context).getBaseContext();
      } else {
        throw new StateHandlerNotFoundException("No ImgLyContext around " + context);
      }
    }
  }

  /**
   * @return an id unique to this handler
   */
  public String getId() {
    return id;
  }

  /**
   * @return the hold an export without a preview has on this editor
   */
  public WorkerInstance getWorkerInstance() {
    return workerInstance;
  }

  @NonNull
  public IMGLYProduct getProduct() {
    return product;
  }

  /**
   * Returns the model of that class, or of a subclass of it. On first use the model is taken from the settings
   * list or created, then bound to this handler and registered for its events. It is stored before it is bound,
   * so models that look up each other while binding get the same instances.
   */
  @AnyThread
  public <T extends StateObservable<?>> T getStateModel(Class<T> stateClass) {
    // The lock is reentrant, so models that call getStateModel on the same thread while binding do
    // not block.
    stateModelsLock.lock();
    try {
      StateObservable<?> model = stateModels.get(stateClass);
      if (model == null) {
        // A stored subclass instance is returned as is, without being stored again under this
        // class.
        for (StateObservable<?> created : stateModels.values()) {
          if (stateClass.isInstance(created)) {
            return stateClass.cast(created);
          }
        }
        // Settings from the app's list come first, so their values are kept; otherwise a new
        // instance is made.
        model = settingsList.findSettingsModel(stateClass);
        if (model == null) {
          try {
            model = stateClass.newInstance();
          } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("\"" + stateClass.getName() + "\" can't be created", e);
          }
        }
        // Stored before crossBind, so models that ask for this class while binding get this same
        // instance.
        stateModels.put(stateClass, model);
        model.crossBind(this);
        eventDispatcher.register(model);
      }
      return stateClass.cast(model);
    } finally {
      stateModelsLock.unlock();
    }
  }

  /**
   * @return the model of that class name, or null if there is no such class
   */
  @Nullable
  public <T> T getStateModel(String className, Class<T> asType) {
    try {
      // asSubclass throws ClassCastException for a class that is not a StateObservable; only a
      // missing class gives null.
      return asType.cast(getStateModel(Class.forName(className).asSubclass(StateObservable.class)));
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  @Override
  public <T extends Settings<?>> T getSettingsModel(Class<T> settingsClass) {
    return getStateModel(settingsClass);
  }

  /**
   * Registers the methods of the object's event accessor for their events; an object without one is ignored.
   */
  public void registerSettingsEventListener(Object listener) {
    eventDispatcher.register(listener);
  }

  public void unregisterSettingsEventListener(Object listener) {
    eventDispatcher.unregister(listener);
  }

  void triggerEventCall(String event, boolean isRevert) {
    eventDispatcher.triggerEventCall(event, isRevert);
  }

  @SuppressWarnings("unchecked")
  private static Map<Class<?>, Class<?>> loadClassAccessorsMap() {
    try {
      // Without the generated map no listener finds an accessor, so registering listeners has no
      // effect.
      return (Map<Class<?>, Class<?>>) Class.forName("ly.img.android.events.$EventAccessorMap")
          .getField("classAccessorsMap").get(null);
    } catch (ReflectiveOperationException e) {
      Log.e("StateHandler", "No event accessors available", e);
      return Collections.emptyMap();
    }
  }

  /**
   * Thrown when a context does not lead to an editor's StateHandler.
   */
  public static class StateHandlerNotFoundException extends Exception {
    public StateHandlerNotFoundException(String message) {
      super(message);
    }
  }
}
