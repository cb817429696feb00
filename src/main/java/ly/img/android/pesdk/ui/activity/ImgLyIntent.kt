package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import kotlin.ReplaceWith
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.operator.headless.RenderServiceDispatcher
import ly.img.android.pesdk.ui.utils.PermissionRequest
import ly.img.android.pesdk.ui.utils.PermissionRequest.Response

/**
 * Base class for ImgLy Intents. This class hold all Definitions for passing results and creates the bundle items.
 */
abstract class ImgLyIntent : Parcelable {
    /**
     * Every launch and extra read or written by this class goes through this single Intent.
     * Mutations made before a launch are part of that launch.
     */
    protected var intent: Intent

    /**
     * Internal extras Keys, Only Use this keys if
     * you know what you are doing.
     */
    @Suppress("EnumCompanionObject")
    protected enum class Extra {
        /**
         * Hold the instance of [SettingsList] that is started.
         */
        @Suppress("EnumEntryName")
        SETTINGS_LIST
    }

    protected open fun setSettingsList(settingsList: SettingsList): ImgLyIntent {

        // The old extra is removed first so the stored bundle always holds only the latest
        // settings.
        intent.removeExtra(Extra.SETTINGS_LIST.name)
        intent.putExtra(
                Extra.SETTINGS_LIST.name,
                wrapBundle(settingsList)
        )
        return this
    }

    protected open fun wrapBundle(parcelable: Parcelable?): Bundle {
        val bundle = Bundle()
        // SettingsList travels inside its own Bundle under BUNDLE_EXTRA. unwrapBundle reads the
        // same key, so both must stay in sync.
        bundle.putParcelable(BUNDLE_EXTRA, parcelable)
        return bundle
    }

    protected open fun unwrapBundle(bundle: Bundle?): SettingsList? {
        // This returns null for a missing bundle or a missing entry. A Parcelable of another type
        // causes a ClassCastException.
        return bundle?.getParcelable<Parcelable>(BUNDLE_EXTRA) as SettingsList?
    }


    /**
     * This throws when the Intent never received settings via setSettingsList.
     */
    protected open fun internal_getSettingsList(): SettingsList {
        return unwrapBundle(intent.getBundleExtra(Extra.SETTINGS_LIST.name))
                ?: throw RuntimeException("Editor Started without Intent, please use CameraPreviewBuilder or PhotoEditorBuilder")
    }

    /**
     * The broadcast name set for receiving the result.
     */
    open val broadcastName: String?
        get() = intent.getStringExtra(BROADCAST_NAME)

    /**
     * The permission name required to receive the result broadcast.
     */
    open val broadcastPermissionName: String?
        get() = intent.getStringExtra(BROADCAST_PERMISSION_NAME)

    /**
     * Start the Activity in Android Side. (requires a result)
     *
     * @param context Hand over the [Activity].
     * @param resultId See [ResultDelegator.startActivityForResult].
     */
    abstract fun startActivityForResult(context: Activity, resultId: Int)

    /**
     * Start the Activity in Android Side. (requires a result)
     *
     * @param context Hand over the [Fragment].
     * @param resultId See [ResultDelegator.startActivityForResult].
     */
    abstract fun startActivityForResult(context: Fragment, resultId: Int)

    /**
     * Start the Activity in Android Side after a permission for Storage access is given. (requires a result)
     *
     * @param context Hand over the [Activity].
     * @param resultId See [ResultDelegator.startActivityForResult].
     * @param permissions The Permissions that will be required.
     */
    open fun startActivityForResult(context: Activity, resultId: Int, permissions: Array<String>) {
        startActivityForResult(ResultDelegator(context), resultId, permissions)
    }

    /**
     * Start the Activity in Android Side after a permission for Storage access is given. (requires a result)
     *
     * @param context Hand over the [Fragment].
     * @param resultId See [ResultDelegator.startActivityForResult].
     * @param permissions The Permissions that will be required.
     */
    open fun startActivityForResult(context: Fragment, resultId: Int, permissions: Array<String>) {
        startActivityForResult(ResultDelegator(context), resultId, permissions)
    }

    /**
     * Start the Activity in Android Side after a permission for Storage access is given. (requires a result)
     *
     * @param context Hand over the [Fragment] from AndroidX Library.
     * @param resultId See [ResultDelegator.startActivityForResult].
     * @param permissions The Permissions that will be required.
     */
    open fun startActivityForResult(context: androidx.fragment.app.Fragment, resultId: Int, permissions: Array<String>) {
        startActivityForResult(ResultDelegator(context), resultId, permissions)
    }

    /**
     * Start the Activity in background over a RenderService. (requires a result)
     *
     * @param context Hand over the [Activity].
     * @param broadcastReceiverName The broadcast name for receiving the result.
     * @param permissions The Permissions that will be required.
     */
    open fun startActivityForBroadcast(
            context: Activity,
            broadcastReceiverName: String?,
            permissions: Array<String>
    ) {
        startActivityForBroadcast(ResultDelegator(context), broadcastReceiverName, permissions)
    }

    /**
     * Start the Activity in background over a RenderService. (requires a result)
     *
     * @param context Hand over the [Fragment].
     * @param broadcastReceiverName The broadcast name for receiving the result.
     * @param permissions The Permissions that will be required.
     */
    open fun startActivityForBroadcast(
            context: Fragment,
            broadcastReceiverName: String?,
            permissions: Array<String>
    ) {
        startActivityForBroadcast(ResultDelegator(context), broadcastReceiverName, permissions)
    }

    /**
     * Start the Activity in background over a RenderService. (requires a result)
     *
     * @param context Hand over the [Fragment] from AndroidX Library.
     * @param broadcastReceiverName The broadcast name for receiving the result.
     * @param permissions The Permissions that will be required.
     */
    open fun startActivityForBroadcast(
            context: androidx.fragment.app.Fragment,
            broadcastReceiverName: String?,
            permissions: Array<String>
    ) {
        startActivityForBroadcast(ResultDelegator(context), broadcastReceiverName, permissions)
    }

    /**
     * Start the Activity after the required permissions are given. (requires a result)
     *
     * @param delegator see [ResultDelegator.startActivityForResult].
     * @param resultId See [ResultDelegator.startActivityForResult].
     * @param permissions the permissions that will be needed
     */
    protected fun startActivityForResult(delegator: ResultDelegator, resultId: Int, permissions: Array<String>) {
        // Only permissions declared in the manifest can be requested
        val permissionsToRequest = permissions.filterByManifestPermission(delegator.context)

        if (PermissionRequest.hasAllPermission(delegator.context, permissionsToRequest)) {
            delegator.startActivityForResult(intent, resultId)
        } else {
            PermissionRequest.getPermission(delegator, permissionsToRequest, object : Response {
                override fun permissionGranted() {
                    delegator.permissionGranted()
                    // The delegator is notified before the activity starts. If permissionGranted
                    // throws, the activity is not launched.
                    delegator.startActivityForResult(intent, resultId)
                }

                override fun permissionDenied() {
                    // On denial nothing is started and no result will arrive for resultId.
                    delegator.permissionDenied()
                }
            })
        }
    }

    /**
     * Start the Activity in background over a RenderService. (requires a result)
     *
     * @param delegator Hand over the Activity from Android.
     * @param broadcastReceiverName The broadcast name for receiving the result.
     */
    protected fun startActivityForBroadcast(
            delegator: ResultDelegator,
            broadcastReceiverName: String?,
            permissions: Array<String>
    ) {
        val permissionsToRequest = permissions.filterByManifestPermission(delegator.context)

        // This checks if the RenderService was added.
        RenderServiceDispatcher.errorIfUnavailable()

        // This overwrites any earlier broadcast name, and a null name is stored as a null extra
        // rather than removed.
        intent.putExtra(BROADCAST_NAME, broadcastReceiverName)

        // The default is applied only when no permission name is present. A caller-set value is
        // kept across repeated launches.
        if (!intent.hasExtra(BROADCAST_PERMISSION_NAME)) {
            intent.putExtra(BROADCAST_PERMISSION_NAME, DEFAULT_BROADCAST_PERMISSION)
        }

        if (PermissionRequest.hasAllPermission(delegator.context, permissionsToRequest)) {
            // This is a plain start, not for result, because the result comes back through the
            // broadcast named above.
            delegator.startActivity(this.intent)
        } else {
            PermissionRequest.getPermission(delegator, permissionsToRequest, object : Response {
                override fun permissionGranted() {
                    delegator.permissionGranted()
                    // This@ImgLyIntent is qualified because the anonymous Response object is the
                    // innermost receiver here.
                    delegator.startActivity(this@ImgLyIntent.intent)
                }

                override fun permissionDenied() {
                    delegator.permissionDenied()
                }
            })
        }
    }


    companion object {
        const val BUNDLE_EXTRA = "BUNDLE"

        /**
         * Pass in the name of the broadcast receiver that will be called if the result is available.
         */
        const val BROADCAST_NAME = "BROADCAST_NAME"

        /**
         * Pass in the permission name that will be required to receive the broadcast message.
         */
        const val BROADCAST_PERMISSION_NAME = "BROADCAST_PERMISSION"

        /**
         * Default permission name that will be used if none is set.
         */
        const val DEFAULT_BROADCAST_PERMISSION = "ly.img.sdk.RECEIVE_RESULT_PERMISSION"

        /**
         * Use [EditorSDKResult.LegacySupport.SETTINGS_LIST]
         */
        @Deprecated("Wrap your intent with EditorSDKResult(intent) instead.")
        @JvmField
        val SETTINGS_LIST = EditorSDKResult.LegacySupport.SETTINGS_LIST

        /**
         * Use [EditorSDKResult.LegacySupport.SOURCE_IMAGE_URI]
         */
        @Deprecated("Wrap your intent with EditorSDKResult(intent) instead.")
        @JvmField
        val SOURCE_IMAGE_URI = EditorSDKResult.LegacySupport.SOURCE_IMAGE_URI

        /**
         * Use [EditorSDKResult.LegacySupport.RESULT_IMAGE_URI]
         */
        @Deprecated("Wrap your intent with EditorSDKResult(intent) instead.")
        @JvmField
        val RESULT_IMAGE_URI = EditorSDKResult.LegacySupport.RESULT_IMAGE_URI

        @JvmField
        val CREATOR = object : Parcelable.Creator<ImgLyIntent> {
            override fun createFromParcel(source: Parcel): ImgLyIntent {
                // Always rebuilds an AbstractBreak, whatever subclass was written. The unparcelled
                // object keeps the Intent but not the subclass behaviour; its
                // startActivityForResult overloads without permissions do nothing.
                return AbstractBreak(source)
            }

            override fun newArray(size: Int): Array<ImgLyIntent?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Wrap your intent before use with ImgLy SDK.
         *
         * @see [EditorSDKResult]
         */
        @JvmStatic
        fun create(intent: Intent): ImgLyIntent {
            // AbstractBreak is used so a plain Intent can be handled through the abstract API. The
            // Intent is held by reference, not copied.
            return AbstractBreak(intent)
        }

        /**
         * Wrap your intent before use with ImgLy SDK.
         *
         * @see [EditorSDKResult]
         */
        @JvmStatic
        @Deprecated(
                "Second parameter activityClass is obsolate",
                ReplaceWith("AbstractBreak(intent)", "ly.img.android.pesdk.ui.activity.ImgLyIntent.AbstractBreak")
        )
        /**
         * activityClass is ignored. The result is identical to create(intent).
         */
        @Suppress("UNUSED_PARAMETER")
        fun create(intent: Intent, activityClass: Class<out Activity>): ImgLyIntent {
            return create(intent)
        }

        private fun Array<String>.filterByManifestPermission(context: Context): Array<String> {
            // The list is pre-sized to the input length because at most every entry survives.
            // Input order and duplicates are kept.
            val filteredPermissions = ArrayList<String>(size)
            for (permission in this) {
                if (PermissionRequest.hasPermissionInManifest(context, permission)) {
                    filteredPermissions.add(permission)
                }
            }
            return filteredPermissions.toTypedArray()
        }
    }


    protected constructor(parcel: Parcel) {
        // The non-null assertion throws if the parcel held a null Intent. writeToParcel never
        // writes null, because intent is a non-null property.
        intent = parcel.readParcelable<Intent>(Intent::class.java.classLoader)!!
    }

    /**
     * Do not use this constructor; Create by your own
     * instance of [ImgLyIntent.AbstractBreak]
     */
    @Deprecated(message = "")
    protected constructor(intent: Intent, @Suppress("UNUSED_PARAMETER") activityClass: Class<out Activity>)
            : this(intent)

    /**
     * This builds an explicit Intent targeting activityClass within the given activity's package.
     */
    protected constructor(activity: Activity, activityClass: Class<out Activity>)
            : this(
            Intent(activity, activityClass)
    )

    protected constructor(intent: Intent) {
        this.intent = intent
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes only the wrapped Intent. The Parcel constructor reads it back with readParcelable, so
     * both sides must change together, and any other state a subclass holds is not carried across
     * a parcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(this.intent, flags)
    }

    /**
     * This class delegates the startActivityForResult() from
     * Fragment / Activity to this class.
     */
    class ResultDelegator {
        /**
         * This is null when neither the target nor its host implements Response. The forwarding
         * methods below then do nothing.
         */
        private val callback: Response?
        private val activity: Activity?

        // Framework Fragment
        private val fragment: Fragment?
        private val androidXFragment: androidx.fragment.app.Fragment?

        constructor(activity: Activity) {
            this.fragment = null
            this.androidXFragment = null
            this.activity = activity
            // The callback is optional. It is set only when the activity itself implements
            // Response.
            callback = activity as? Response
        }

        constructor(fragment: Fragment) {
            activity = null
            this.androidXFragment = null
            this.fragment = fragment
            // A fragment that does not implement Response falls back to its host activity. If
            // neither implements it, the callback is null and the permission results are silently
            // dropped.
            callback = fragment as? Response ?: fragment.activity as? Response
        }

        constructor(fragment: androidx.fragment.app.Fragment) {
            activity = null
            this.fragment = null
            androidXFragment = fragment
            callback = fragment as? Response ?: fragment.activity as? Response
        }

        /**
         * See Activity.requestPermissions();
         */
        fun requestPermissions(permissions: Array<String>, requestCode: Int) {
            // Below API 23 nothing is requested and no callback fires. Permissions are granted at
            // install time there, so hasAllPermission is expected to succeed before this point.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                when {
                    // The checks run in the same order as the constructors set the fields, so the
                    // AndroidX fragment is the fallback branch in every dispatcher method here.
                    activity != null -> activity.requestPermissions(permissions, requestCode)
                    fragment != null -> fragment.requestPermissions(permissions, requestCode)
                    else -> androidXFragment!!.requestPermissions(permissions, requestCode)
                }
            }
        }

        /**
         * See Activity.startActivityForResult();
         */
        fun startActivityForResult(intent: Intent?, resultId: Int) {
            when {
                activity != null -> activity.startActivityForResult(intent, resultId)
                fragment != null -> fragment.startActivityForResult(intent, resultId)
                else -> androidXFragment!!.startActivityForResult(intent, resultId)
            }
        }

        /**
         * See Activity.startActivity();
         */
        fun startActivity(intent: Intent?) {
            when {
                activity != null -> activity.startActivity(intent)
                fragment != null -> fragment.startActivity(intent)
                else -> androidXFragment!!.startActivity(intent)
            }
        }

        /**
         * Returns the Raw Target class
         */
        fun raw(): Any {
            // Exactly one of the three targets is set by each constructor, so the final non-null
            // assertion only fails if that rule is broken.
            return activity ?: fragment ?: androidXFragment!!
        }

        /**
         * Forwards the [Response.permissionGranted] call
         */
        fun permissionGranted() = callback?.permissionGranted()

        /**
         * Forwards the [Response.permissionDenied] call
         */
        fun permissionDenied() = callback?.permissionDenied()

        /**
         * Resolves through the fragment's host activity. It throws a NullPointerException for an
         * AndroidX fragment that is not attached. A framework fragment that is not attached yields
         * null despite the non-null type.
         */
        val context: Context
            get() = activity ?: fragment?.activity ?: androidXFragment?.activity!!
    }

    /**
     * Use for broadcast. Used for internal parsing.
     */
    private class AbstractBreak : ImgLyIntent {
        /**
         * This is intentionally a no-op. An AbstractBreak only parses or carries the Intent and
         * launches through the permission or broadcast paths.
         */
        override fun startActivityForResult(context: Activity, resultId: Int) {}

        override fun startActivityForResult(context: Fragment, resultId: Int) {}

        constructor(parcel: Parcel) : super(parcel)

        constructor(intent: Intent) : super(intent)

        constructor(activity: Activity, activityClass: Class<out Activity>) : super(activity, activityClass)
    }
}
