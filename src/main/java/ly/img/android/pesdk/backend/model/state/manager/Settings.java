package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.NotImplementedError;

import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast;
import ly.img.android.pesdk.backend.model.constant.RevertStrategy;
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.MathUtils;

import org.jetbrains.annotations.NotNull;

/**
 * This state logic is able to save the state and restore of the state furthermore you can clone and parcel the containing state objects with this class.
 */
public abstract class Settings<EventEnum extends Enum<?>> extends StateObservable<EventEnum> implements Cloneable, Parcelable {

    private static final boolean DEBUG_HAS_CHANGES = false;
    private String eventPrefix = this.getClass().getSimpleName();
    private String revertEvent = eventPrefix + "." + STATE_REVERTED;
    private boolean isRevertible;
    protected Map<Field, RevertibleField> revertibleFields = new ConcurrentHashMap<>();
    /**
     * The Init state Stores the state on init, to compare state after the user could change it.
     */
    SaveState initState = null;

    /**
     * This event is dispatched if the user revert the state instead of all other sub changes.
     */
    public static final String STATE_REVERTED = "STATE_REVERTED";
    private boolean isFrozen = false;
    private SaveState saveState;

    public Settings() {
        isRevertible = searchRevertibleFields();
    }

    @Deprecated
    public Settings(Class<? extends Enum> enumClass) {
        super(enumClass);
        isRevertible = searchRevertibleFields();
    }

    protected Settings(Parcel in) {
        super(in);
        isRevertible = searchRevertibleFields();
    }

    /**
     * Use this method to find out if you can call restoreState(SaveState) on this Settings Object.
     */
    public boolean isRevertible() {
        return isRevertible;
    }

    @Override
    protected void onBind(@NonNull @NotNull StateHandler stateHandler) {
        super.onBind(stateHandler);
        isRevertible = searchRevertibleFields();
    }

    private boolean searchRevertibleFields() {
        Class<?> c = this.getClass();
        // Only fields declared by the concrete class are scanned; annotated fields of superclasses
        // are not collected. The search runs again on bind, and rescanning the same fields just
        // overwrites their map entries.
        for (Field field : c.getDeclaredFields()) {
            try {
                boolean revertibleField = false;
                RevertibleField revertibleFieldAnnotation = null;
                for (Annotation annotation : field.getDeclaredAnnotations()) {
                    if (annotation.annotationType() == RevertibleField.class) {
                        revertibleField = true;
                        revertibleFieldAnnotation = (RevertibleField) annotation;
                        break;
                    }
                }
                if (revertibleField) {
                    // Private annotated fields must be made accessible before SaveState reads and
                    // writes them by reflection.
                    field.setAccessible(true);
                    revertibleFields.put(field, revertibleFieldAnnotation);
                }
            } catch (Exception error) {
                Log.w("Settings", "ValueField \"" + field.getName() + "\" is not revertible.", error);
            }
        }
        // ImglySettings may keep revertible values in its value dump rather than in annotated
        // fields, so it also counts as revertible with no annotated fields.
        return revertibleFields.size() > 0 || ((this instanceof ImglySettings) && ((ImglySettings) this).getHasRevertibleValues());
    }

    @Override
    public boolean isFrozen() {
        return isFrozen;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected void saveState() {
        // A frozen copy never records or restores state, so comparisons against it stay fixed.
        if (isFrozen) {
            return;
        }
        this.saveState = createSaveState();
    }


    /**
     * Make a manuel Save State creation step.
     * A store Save Settings.SaveState can be whether assignment directly by revertState() or whether saves in a
     * HistoryStack.
     */
    public SaveState createSaveState() {
        // Returns null for non-revertible settings; callers must handle that.
        return this.isRevertible ? new SaveState(this) : null;
    }

    /**
     * Reverts this Settings object to the state stored by saveState() and discards that stored state afterwards.
     */
    protected void revertState() {
        if (isFrozen) {
            return;
        }
        if (!isRevertible) {
            throw new RuntimeException("\n This Settings class is not revertible please check #isRevertible()");
        }

        if (this.saveState == null) {
            Log.w("Settings", "A revert without a saveState are ignored. Please check #hasRevertableState()");
        } else if (this.saveState.revertTo(this)) {
            dispatchRevertEvents();
        }
        // The stored state is used once. It is discarded even when the revert changed nothing or
        // no state was stored.
        this.saveState = null;
    }

    private void dispatchRevertEvents() {
        saveStateRelevantEventsLock.lock();
        // Iterates over a copy taken under the lock. Dispatching re-enters dispatchEvent, which
        // adds to the set, so iterating the live set would fail.
        HashSet<String> list = new HashSet<>(this.saveStateRelevantEvents);
        saveStateRelevantEventsLock.unlock();
        for (String event : list) {
            dispatchEvent(event, true);
        }
        // The general revert event goes out last, after every specific event has been replayed.
        dispatchEvent(revertEvent);
    }

    private Lock saveStateRelevantEventsLock = new ReentrantLock(true);
    private HashSet<String> saveStateRelevantEvents = new HashSet<>();

    @Override
    protected void dispatchEvent(String eventId, boolean isRevert) {
        // will add to list if event need to be get reverted while reverting state
        if (eventId.startsWith(eventPrefix) && eventId.length() > eventPrefix.length()
            && !(eventId.equals(revertEvent)) && (eventId.charAt(eventPrefix.length()) == '.'
            || eventId.charAt(eventPrefix.length()) == '_')) {
            saveStateRelevantEventsLock.lock();
            saveStateRelevantEvents.add(eventId);
            saveStateRelevantEventsLock.unlock();
        }
        super.dispatchEvent(eventId, isRevert);
    }

    @Override
    protected void dispatchEvent(String eventId) {
        dispatchEvent(eventId, false);
    }

    /**
     * Will put out all value's stored in this state object into settings objects. Use a former saved Save state to
     * restore their revertible values.
     *
     * @param saveState a former one created state
     */
    public void revertState(@Nullable SaveState saveState) {
        if (isFrozen) {
            return;
        }
        if (!isRevertible) {
            throw new RuntimeException("\n The Settings class \"" + this.getClass() + "\" is not revertible please check #isRevertible()");
        }
        if (saveState == null) {
            Log.w("Settings", "A revert without a saveState are ignored.");
        } else if (saveState.revertTo(this)) {
            dispatchRevertEvents();
        }
    }

    /**
     * For some compares it's interesting to get the Object frozen at a specific state. The foes are any modifications on
     * this child are discarded and can not be accessed from outside.
     */
    @SuppressWarnings("unchecked")
    public <StateClass extends Settings<?>> StateClass getFrozenSettings() {
        try {
            // The copy is a shallow clone, so the frozen flag is set on the copy only and never on
            // this object. If cloning fails, the live object itself is returned unfrozen.
            StateClass copy = (StateClass) clone();
            ((Settings<?>) copy).isFrozen = true;
            return copy;
        } catch (CloneNotSupportedException e) {
            return (StateClass) this;
        }
    }

    /**
     * Returns the settings model of the given class from the bound state handler.
     */
    @SuppressWarnings("unchecked")
    public <StateClass extends Settings> StateClass getSettingsModel(Class<StateClass> settingsClass)
        throws StateObservable.StateUnboundedException {
        return (StateClass) super.getStateModel(settingsClass);
    }


    /**
     * Will find out if the settings has local changes in the init state, by the Settings.SaveState#equal function.
     * Override if need to implement a different compare logic.
     */
    public boolean hasChanges() {
        SaveState initState = this.initState;
        // Config objects and non-revertible settings never report changes, and neither do settings
        // that never saved an init state.
        return !isConfigObject && isRevertible && initState != null && initState.nonEquals(new SaveState(this));
    }

    /**
     * Will backup the current state as the init State.
     */
    public void saveInitState() {
        if (isConfigObject || !isRevertible) {
            return;
        }
        initState = new SaveState(this);
        // The init state is also registered with the history, which requires a bound state
        // handler.
        getStateModel(HistoryState.class).saveInitialState(this.getClass(), initState);
    }

    /**
     * Will compare the current state of this Object with its indiance state.
     * Every Class can override this function.
     */
    public abstract boolean hasNonDefaults();

    /**
     * To make a state reaversable you need to mark a field as seen in the example.
     * In addition there is a default implementation possible for Primitive Field types.
     * <p/>
     * <pre>
     * {@code
     * //simple primitive or Parcelable values
     *  @RevertibleField
     *  private int revertibleField;
     *
     * // To make a reference valued field revertible you have to clone it. Implement auto clone for a field below.
     * // Collections and Maps are also supported.
     *  @RevertibleField(strategy = RevertStrategy.CLONE_REVERT)
     *  private Paint paint = new Paint();
     *
     *  // If the Revert state of an other class is necessary read the other class implements Revertible interface.
     *  @RevertibleField(strategy = RevertStrategy.REVERTIBLE_INTERFACE)
     *  private RelativeBox rectBox= new RelativeBox();
     *
     * }
     * </pre>
     */
    @Keep
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface RevertibleField {
        RevertStrategy strategy() default RevertStrategy.PRIMITIVE;

        /**
         * Marks a field that is only used for the Settings#hasChanges() compare and is not reverted.
         */
        boolean isOnlyHasChangesMarker() default false;

        /**
         * Marks a field to ignore on the {@link Settings.SaveState#nonEquals(SaveState)} compare.
         */
        boolean isNonHasChangesMarker() default false;
    }

    /**
     * Creates a Snapshot of all changeable fields to revert the state if needed.
     */
    public static class SaveState extends HashMap<String, Object> {
        private String type;
        private HashSet<String> compareIgnore = new HashSet<>();
        // fields to store array version of the save state to compare value in the array by the compare boolean array.
        private Object[] valueDump = null;
        private Boolean[] isChangeMarker = null;

        SaveState(@NonNull Settings<?> settingsInstance) {
            this.type = settingsInstance.getClass().toString();
            readFields(settingsInstance);

            if (settingsInstance instanceof ImglySettings) {
                ImglySettings imglySettings = (ImglySettings) settingsInstance;
                valueDump = imglySettings.createValueDump();
                isChangeMarker = imglySettings.getChangeMarkerList();
            }
        }

        @Override
        public int size() {
            // With a value dump, the size is the number of dumped values and not the number of
            // stored fields.
            if (valueDump != null) {
                return valueDump.length;
            }
            return super.size();
        }

        private void readFields(@NonNull Settings<?> container) {
            for (Map.Entry<Field, RevertibleField> fieldEntry : container.revertibleFields.entrySet()) {
                Field field = fieldEntry.getKey();
                RevertibleField annotation = fieldEntry.getValue();
                try {
                    Object value = createDumpByStrategy(field.get(container), annotation.strategy());
                    // Null dumps are not stored. This covers null field values and the NONE
                    // strategy, so such fields are later compared as absent, and a revert reads
                    // null for them.
                    if (value != null) {
                        if (annotation.isNonHasChangesMarker()) {
                            compareIgnore.add(field.getName());
                        }
                        put(field.getName(), value);
                    }
                } catch (IllegalAccessException e) {
                    Log.w("Settings", "Value \"" + field.getName() + "\" is not readable.", e);
                }
            }
        }

        @SuppressWarnings("unchecked")
        protected static Object createDumpByStrategy(Object rawValue, RevertStrategy strategy) {
            if (rawValue == null) {
                return null;
            }

            switch (strategy) {
                case NONE:
                    return null;
                case PRIMITIVE:
                    return rawValue;
                case CLONE_REVERT:
                    return clone(rawValue);
                case REVERTIBLE_INTERFACE:
                    return ((Revertible) rawValue).createSaveState();

                case SETTINGS_LIST_REVERT:
                    return cloneSettingsList(rawValue);

                default:
                    throw new NotImplementedError("Strategy: " + strategy.name());
            }
        }

        protected static Object unwrapDumpByStrategy(Object value, RevertStrategy strategy) {
            if (strategy == RevertStrategy.CLONE_REVERT) {
                return clone(value);
            }
            return value;
        }

        public static Object clone(Object value) {
            if (value != null) {
                // Copies the value by writing it to a Parcel and reading it back, so the value
                // must be parcelable by Parcel.writeValue. The class's own loader is used so app
                // classes resolve.
                Parcel dest = Parcel.obtain();
                dest.writeValue(value);
                dest.setDataPosition(0);
                value = dest.readValue(value.getClass().getClassLoader());
                dest.recycle();
                return value;
            }
            return null;
        }

        public static Object cloneSettingsList(Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof List) {
                List oldList = ((List) value);
                List<SettingsListHistoryItem> list = new ArrayList<>(oldList.size());
                for (Object listItem : oldList) {
                    // Every element must be an AbsLayerSettings; any other element throws
                    // ClassCastException.
                    AbsLayerSettings settings = (AbsLayerSettings) listItem;
                    // only revert if the object is not a singleton
                    SettingsListHistoryItem historyItem = new SettingsListHistoryItem(settings);
                    list.add(historyItem);
                }
                return list;
            }


            // SETTINGS_LIST_REVERT only supports List values; any other non-null type fails here.
            throw new RuntimeException("SETTINGS_LIST_REVERT Strategy for type " + value.getClass() + " is not possible");
        }

        protected static final class SettingsListHistoryItem {
            @NonNull
            protected final AbsLayerSettings layerSettings;
            @Nullable
            private final SaveState saveState;

            public SettingsListHistoryItem(@NonNull AbsLayerSettings layerSettings) {
                this.layerSettings = layerSettings;
                // Singletons and layers excluded from parceling keep no snapshot. On revert they
                // are only re-added to the list, with their state unchanged.
                this.saveState = !layerSettings.isSingleton() && !layerSettings.excludeInParcel()
                    ? layerSettings.createSaveState() : null;
            }


            public void revertState() {
                if (saveState != null) {
                    layerSettings.revertState(saveState);
                }
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }

                SettingsListHistoryItem that = (SettingsListHistoryItem) o;

                // Equality means the same layer class and equal snapshots. hashCode uses
                // layerSettings.hashCode, so equal items may still hash differently.
                return layerSettings.getClass() == that.layerSettings.getClass() &&
                    (saveState != null ? !saveState.nonEquals(that.saveState) : that.saveState == null);
            }

            @Override
            public String toString() {
                return "SettingsListHistoryItem{" +
                    "layerSettings=" + layerSettings.getClass() +
                    ", saveState=" + saveState +
                    '}';
            }

            @Override
            public int hashCode() {
                int result = layerSettings.hashCode();
                result = 31 * result + (saveState != null ? saveState.hashCode() : 0);
                return result;
            }
        }

        public boolean revertTo(Settings<?> settings) {
            boolean result = revertFieldTo(settings);
            if (settings instanceof ImglySettings) {
                boolean dumResult = ((ImglySettings) settings).restoreValueDump(valueDump);
                // Both the annotated fields and the value dump are always restored; a change in
                // either one triggers the revert events.
                result = result || dumResult;
            }
            return result;
        }

        private boolean revertFieldTo(Settings<?> settings) {

            boolean hasChanges = false;
            for (Map.Entry<Field, RevertibleField> fieldEntry : settings.revertibleFields.entrySet()) {
                Field field = fieldEntry.getKey();
                RevertibleField annotation = fieldEntry.getValue();
                // Fields marked only for change detection take part in hasChanges() but are never
                // written back.
                if (!annotation.isOnlyHasChangesMarker()) {
                    try {
                        String fieldName = field.getName();
                        Object value = get(fieldName);
                        Object oldValue = field.get(settings);
                        // A field is written back only when it differs from the snapshot. This
                        // keeps unchanged fields untouched and lets the caller skip the revert
                        // events when nothing changed.
                        if (valuesNonEquals(oldValue, value, fieldName)) {
                            hasChanges = true;
                            // CLONE_REVERT hands out a fresh copy, so the stored snapshot stays
                            // intact and can be applied again later, for example from the history.
                            if (annotation.strategy() == RevertStrategy.CLONE_REVERT) {
                                field.set(settings, clone(value));
                            } else if (annotation.strategy() == RevertStrategy.REVERTIBLE_INTERFACE) {
                                Revertible revertible = (Revertible) oldValue;
                                if (oldValue != null) {
                                    revertible.revertState(value);
                                }
                            } else if (annotation.strategy() == RevertStrategy.SETTINGS_LIST_REVERT) {
                                if (value instanceof List) {
                                    List fieldList = (List) field.get(settings);
                                    if (fieldList != null) {
                                        // The live list instance is kept and refilled, so holders
                                        // of that list see the restored order. Each item restores
                                        // its own state before it is re-added.
                                        fieldList.clear();
                                        for (Object listItem : (List) value) {
                                            if (listItem instanceof SettingsListHistoryItem) {
                                                SettingsListHistoryItem settingsItem = ((SettingsListHistoryItem) listItem);
                                                settingsItem.revertState();
                                                fieldList.add(settingsItem.layerSettings);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // A null snapshot value is never written into a primitive field,
                                // because Field.set would reject it. Reference fields may be set
                                // back to null.
                                if (!field.getType().isPrimitive() || value != null) {
                                    field.set(settings, value);
                                }
                            }
                        }
                    } catch (IllegalAccessException e) {
                        Log.w("Settings", "Value \"" + field.getName() + "\" is not revertible.", e);
                    }
                }
            }
            return hasChanges;
        }


        /**
         * This method compare relevant Fields of two different states.
         */
        public boolean nonEquals(@Nullable SaveState saveState) {
            if (saveState == null) {
                return true;
            }
            // Compares entry counts and not size(). size() returns the dump length when a value
            // dump exists, while entrySet() counts only the annotated fields that were stored.
            if (this.entrySet().size() != saveState.entrySet().size()) {
                return true;
            }
            for (Map.Entry<String, Object> fieldEntry : entrySet()) {
                String name = fieldEntry.getKey();

                if (!compareIgnore.contains(name)) {
                    Object value = fieldEntry.getValue();
                    Object savedValue = saveState.get(name);
                    if (valuesNonEquals(value, savedValue, fieldEntry.getKey())) {
                        return true;
                    }
                }
            }

            // Compare the array dump values that are marked as change relevant; only ImglySettings have a dump
            for (int i = 0; valueDump != null && i < valueDump.length; i++) {
                if (isChangeMarker[i]) {
                    Object value = valueDump[i];
                    Object savedValue = saveState.valueDump[i];
                    if (valuesNonEquals(value, savedValue, "Value at index:" + i)) {
                        return true;
                    }
                }
            }

            return false;
        }

        private boolean valuesNonEquals(Object value1, Object value2, String name) {
            // Values are compared only when both are non-null or both are null. With exactly one
            // null the result is "changed". When both are null, the checks below fall through to
            // value1 == value2 and return false.
            if ((value1 != null && value2 != null) || value1 == value2) {
                if (value1 instanceof List && value2 instanceof List) {
                    List list1 = (List) value1;
                    List list2 = (List) value2;

                    if (list1.size() != list2.size()) {
                        return true;
                    }

                    int l = list1.size();
                    for (int i = 0; i < l; i++) {
                        if (valuesNonEquals(list1.get(i), list2.get(i), name)) {
                            return true;
                        }
                    }
                    return false;
                } else if (value1 instanceof Map && value2 instanceof Map) {
                    Map map1 = (Map) value1;
                    Map map2 = (Map) value2;
                    if (map1.size() != map2.size()) {
                        return true;
                    }

                    // Only keys of the first map are walked. A key missing from the second map
                    // yields null there, which is reported as changed unless both values are null.
                    for (Object key : map1.keySet()) {
                        if (valuesNonEquals(map1.get(key), map2.get(key), name)) {
                            return true;
                        }
                    }
                    return false;
                } else if (value1 instanceof Set && value2 instanceof Set) {
                    Set set1 = (Set) value1;
                    Set set2 = (Set) value2;
                    if (set1.size() != set2.size()) {
                        return true;
                    }

                    // Set membership uses the element's own equals/hashCode, unlike the List and
                    // Map branches, which recurse with the tolerant comparison.
                    for (Object object : set1) {
                        if (!set2.contains(object)) {
                            return true;
                        }
                    }
                    return false;
                } else if (value1 instanceof AbsLayerSettings && value2 instanceof AbsLayerSettings && value1.getClass() == value2.getClass()) {
                    return false;
                } else if (value1 instanceof Settings && value2 instanceof Settings) {
                    Settings settings1 = (Settings) value1;
                    Settings settings2 = (Settings) value2;
                    return value1.getClass() != value2.getClass() || new SaveState(settings1).nonEquals(new SaveState(settings2));
                } else if (value1 == value2) {
                    return false;
                } else if (value1.equals(value2)) {
                    return false;
                } else if (MathUtils.numbersAlmostEqual(value1, value2)) {
                    return false;
                } else if (value1 instanceof RelativeRectFast &&
                    value2 instanceof RelativeRectFast &&
                    ((RelativeRectFast) value1).similar(value2)) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }

        }
    }
}
