/*
 * Stores a settings object's delegated properties as a list of values, kept in the order they are
 * created, and that order is the key for both parceling and undo dumps. Writing to a parcel stores
 * a count and then one ParcelValue per value. The parcel constructor caches these entries, and
 * each value claims the entry at its own index when it registers. Values stay UNINITIALIZED until
 * onCreate calls init, which unlocks or locks them according to isAllowedWithLicensed. Dumps are
 * created and restored by index through SaveState, using each value's revert strategy.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import kotlin.reflect.KProperty
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.kotlin_extension.KParcelable
import ly.img.android.pesdk.kotlin_extension.getInstantiableClass
import ly.img.android.pesdk.kotlin_extension.readSomething
import ly.img.android.pesdk.kotlin_extension.writeSomething

/**
 * Extension Version of [Settings]. This adds Kotlin Delegates and other helper methods to call hidden methods in Settings
 *
 * Delegates:
 * Add simple stored values to a settings instance.
 *
 * Use [value] to create a Delegate. [value] can only be called before the constructor has finished.
 * In a general way this means, that only [value] or as [by lazy] delegates are possible. Use [onCreate] to fetch
 * other ( inject ) related classes.
 *
 * e.g:
 * ```kotlin
 * class IntegerLogicSettings: AbsLayerSettings(){
 *
 *      // fill a value immediately
 *      var intValue1 : Int by value(1)
 *
 *      // delegate value will be filled with a value from [fetchIntegerValue] as soon the object is internal initialized.
 *      var intValue3 : Int by lazy{ fetchIntegerValue() }
 *
 * }
 * ```
 */
abstract class ImglySettings : Settings<Enum<*>> {

    //region Delegates
    internal var values = ArrayList<Value<*>>()

    protected val changeMarkerList: Array<Boolean> by lazy(changeMarkerListInit(this))

    protected open fun isAllowedWithLicensed() = true

    /**
     * A Parcel cache that contains unprocessed values of the current parcel
     */
    private var parcelCache = mutableListOf<ParcelValue?>()

    constructor() : super()

    /**
     * Property initializers of this class have already run here, so values and parcelCache exist,
     * but delegates declared by subclasses are created only after this constructor returns.
     */
    protected constructor(parcel: Parcel?) : super(parcel) {
        if (parcel != null) {
            val classLoader = ParcelValue::class.java.classLoader
            // The count comes first because writeToParcel writes values.size before the entries.
            val size = parcel.readInt()
            for (i in 0 until size) {
                parcelCache.add(parcel.readParcelable(classLoader))
            }
            values.forEachIndexed { index, it ->
                it.readFrom(parcelCache[index]!!)
                // Clearing the slot releases the cached entry once it has been applied.
                parcelCache[index] = null
            }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Entries are written in the order of values, so a reader must create its delegates in the
        // same order for each index to match.
        dest.writeInt(values.size)

        values.forEach {
            dest.writeParcelable(ParcelValue(it), 0)
        }
    }

    /**
     * Becomes true once any value with a strategy other than NONE registers, and is never reset to
     * false.
     */
    var hasRevertibleValues: Boolean = false
        private set

    /**
     * Element i of the dump belongs to values[i]. The array is only valid for restoreValueDump on
     * an object whose values were created in the same order.
     */
    protected fun createValueDump(): Array<Any?> =
            Array<Any?>(values.size) { index ->
                values[index].createDump()
            }

    /**
     * ValueImp.restoreDump returns true whenever it does not throw. So with, for example, three
     * values the result is true, and with no values it is false.
     */
    protected fun restoreValueDump(dump: Array<Any?>): Boolean {
        var anyChange = false
        values.forEachIndexed { index, valueImp ->
            anyChange = anyChange or valueImp.restoreDump(dump[index])
        }
        return anyChange
    }

    /**
     * Until this runs, every value is UNINITIALIZED: writes are stored without dispatching events
     * and isDirty reports false.
     */
    override fun onCreate() {
        super.onCreate()
        values.forEach { it.init() }
    }

    /**
     * Only UNLOCKED values with a changes marker count, so before onCreate this is false even if
     * values differ from their defaults.
     */
    override fun hasNonDefaults() = values.any { it.isDirty() }

    @Suppress("Unchecked_cast")
    private enum class LockState { UNLOCKED, LOCKED, UNINITIALIZED }

    /**
     * Implementation of a Delegate that handles a simple stored setting value.
     */
    inner class ValueImp<T : Any?>(value: T, override val persistentClass: Class<*>?,
                                   val revertStrategy: RevertStrategy, override val isHasChangesMarker: Boolean,
                                   val callOnChange: Array<String> = emptyArray(),
                                   val beforeDump: (() -> Unit)? = null,
                                   val afterDump: (() -> Unit)? = null,
                                   val beforeRevert: (() -> Unit)? = null,
                                   val afterRevert: (() -> Unit)? = null
    ) : Value<T> {
        /**
         * The current value. It can be replaced from a parcel before init and is set to null when
         * the value is locked.
         */
        override var value: T? = value

        private var state = LockState.UNINITIALIZED
        /**
         * Keeps the value passed at construction, so a value restored from a parcel that differs
         * from it counts as dirty after unlocking.
         */
        var defaultValue: T? = value

        init {
            @Suppress("LeakingThis") // Ignore leaking for now
            parcelCache.getOrNull(values.size)?.let {
                readFrom(it)
                parcelCache[values.size] = null
            }

            values.add(this)
            hasRevertibleValues = hasRevertibleValues || revertStrategy != RevertStrategy.NONE
        }

        override fun isDirty() = when (state) {
            // For example, a value created with 1 and later set to 3 is dirty only if
            // isHasChangesMarker is true.
            LockState.UNLOCKED -> isHasChangesMarker && defaultValue != value
            LockState.LOCKED,
            LockState.UNINITIALIZED -> false
        }

        override fun init() {
            if (isAllowedWithLicensed()) {
                state = LockState.UNLOCKED
            } else {
                // A locked value drops its stored content. Reads then fall back to defaultValue,
                // and writes are ignored.
                value = null
                state = LockState.LOCKED
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Settings<*>, property: KProperty<*>): T {
            return when (state) {
                // During construction the stored value is returned as is, so initial reads and
                // writes work before onCreate.
                LockState.UNLOCKED, LockState.UNINITIALIZED -> value as T
                LockState.LOCKED -> defaultValue as T
            }
        }

        override fun createDump(): Any? {
            beforeDump?.invoke()
            return try {
                // The finally block runs afterDump even when creating the dump throws.
                SaveState.createDumpByStrategy(value, revertStrategy)
            } finally {
                afterDump?.invoke()
            }
        }

        override fun restoreDump(value: Any?): Boolean {
            beforeRevert?.invoke()
            return try {
                val dump = SaveState.unwrapDumpByStrategy(value, revertStrategy)

                @Suppress("UNCHECKED_CAST")
                if (revertStrategy == RevertStrategy.SETTINGS_LIST_REVERT) {
                    val fieldValue = this.value as MutableList<Settings<*>>
                    fieldValue.clear()
                    (value as List<*>).forEach { listItem ->
                        if (listItem is SaveState.SettingsListHistoryItem) {
                            listItem.revertState()
                            fieldValue.add(listItem.layerSettings)
                        }
                    }

                } else if (revertStrategy == RevertStrategy.REVERTIBLE_INTERFACE) (this.value as? Revertible)?.revertState(dump)
                else if (revertStrategy != RevertStrategy.NONE) this.value = dump as T
                // The result is true for every strategy, including NONE, where nothing is
                // assigned.
                true
            } finally {
                afterRevert?.invoke()
            }
        }

        override fun setValue(thisRef: Settings<*>, property: KProperty<*>, value: T) {
            when (state) {
                LockState.UNLOCKED -> {
                    // Only UNLOCKED writes dispatch events, one for each name in callOnChange, in
                    // array order.
                    this.value = value
                    callOnChange.forEach {
                        dispatchEvent(it)
                    }
                }
                LockState.UNINITIALIZED -> {
                    // Assignments before onCreate are stored silently.
                    this.value = value
                }
                LockState.LOCKED -> {
                    // Drop the change, because the licence does not allow editing these settings
                    Log.i(
                            "IMGLY", "INFO: Your current licence, doesn't allow to edit "
                            + "${thisRef::class.java.simpleName}. Your changes are ignored"
                    )
                }
            }
        }

        override fun readFrom(parcelCache: ParcelValue) {
            // Without a persistent class, nothing is read and the value keeps its constructor
            // argument.
            persistentClass?.also {
                // Collection types are rebuilt as a new instance of the instantiable class and
                // filled from the parcel data. If the data is not a Collection, the result is an
                // empty collection.
                if (Collection::class.java.isAssignableFrom(it)) {
                    @Suppress("UNCHECKED_CAST")
                    val value = getInstantiableClass(it).newInstance() as MutableCollection<Any?>
                    val data = parcelCache.value

                    (data as? Collection<*>)?.also(value::addAll)
                    @Suppress("UNCHECKED_CAST")
                    this.value = value as T
                } else {
                    @Suppress("UNCHECKED_CAST")
                    this.value = parcelCache.value as T
                }
            }
        }


    }
    //endregion

    //region Values
    protected inline fun <reified T : Any?> value(
            value: T,
            persistent: Boolean = true,
            revertStrategy: RevertStrategy = RevertStrategy.PRIMITIVE,
            isHasChangesMarker: Boolean = true,
            callOnChange: String? = null,
            noinline beforeDump: (() -> Unit)? = null,
            noinline afterDump: (() -> Unit)? = null,
            noinline beforeRevert: (() -> Unit)? = null,
            noinline afterRevert: (() -> Unit)? = null
    ): Value<T> = value(value, persistent, revertStrategy, isHasChangesMarker, callOnChange?.let { arrayOf(it) }
            ?: emptyArray(), beforeDump, afterDump, beforeRevert, afterRevert)

    /**
     * The class used for parceling is the reified T. When persistent is false it is null, so the
     * value is neither written with content nor read back.
     */
    protected inline fun <reified T : Any?> value(
            value: T,
            persistent: Boolean = true,
            revertStrategy: RevertStrategy = RevertStrategy.PRIMITIVE,
            isHasChangesMarker: Boolean = true,
            callOnChange: Array<String>,
            noinline beforeDump: (() -> Unit)? = null,
            noinline afterDump: (() -> Unit)? = null,
            noinline beforeRevert: (() -> Unit)? = null,
            noinline afterRevert: (() -> Unit)? = null
    ): Value<T> {
        // T::class.java is the static type argument, not the runtime class of the value, so a
        // declared List<...> stores List as the persistent class.
        val persistence = if (persistent) T::class.java else null
        return ValueImp(value, persistence, revertStrategy, isHasChangesMarker, callOnChange, beforeDump, afterDump, beforeRevert, afterRevert)
    }
    //endregion

    interface Value<T : Any?> {
        operator fun getValue(thisRef: Settings<*>, property: KProperty<*>): T

        operator fun setValue(thisRef: Settings<*>, property: KProperty<*>, value: T)

        fun readFrom(parcelCache: ParcelValue)

        val value: T?

        val isHasChangesMarker: Boolean
        fun isDirty(): Boolean

        fun createDump(): Any?

        fun restoreDump(value: Any?): Boolean

        fun init()

        val persistentClass: Class<*>?
    }

    /**
     * A storage that is used to interpret a parcel partially.
     */
    class ParcelValue : KParcelable {
        /**
         * Holds null whenever persistentClass is null, so non-persistent values write only a null
         * class.
         */
        val value: Any?
        private val persistentClass: Class<*>?

        constructor(value: Value<*>) {
            persistentClass = value.persistentClass
            this.value = if (persistentClass == null) null else value.value
        }

        constructor(parcel: Parcel) {
            // The read order of class first and value second must match writeToParcel.
            // readSomething uses the class to decode the value.
            persistentClass = parcel.readSerializable() as? Class<*>
            value = readSomething(parcel, persistentClass)
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeSerializable(persistentClass)
            dest.writeSomething(value, persistentClass)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ParcelValue> = object : Parcelable.Creator<ParcelValue> {
                override fun createFromParcel(source: Parcel): ParcelValue {
                    return ParcelValue(source)
                }

                override fun newArray(size: Int): Array<ParcelValue?> {
                    return arrayOfNulls(size)
                }

            }
        }

    }
}
