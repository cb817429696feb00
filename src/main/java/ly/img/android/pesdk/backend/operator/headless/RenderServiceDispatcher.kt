/*
 * Starts an optional headless export service for a StateHandler, using a service class found by
 * reflection so this object works whether or not that class is packaged. startExport sends the
 * handler's id and the broadcast action and permission as intent extras, and errorIfUnavailable
 * lets callers fail early.
 */
package ly.img.android.pesdk.backend.operator.headless

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import kotlin.jvm.JvmStatic

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

object RenderServiceDispatcher {
    const val EXTRA_STATE_HANDLER_ID = "STATE_HANDLER_ID"
    const val EXTRA_BROADCAST_ACTION = "BROADCAST_ACTION"
    const val EXTRA_BROADCAST_PERMISSION = "BROADCAST_PERMISSION"

    /**
     * Resolved once, when the object is initialized; a missing class gives null instead of an
     * exception.
     */
    private val renderServiceClass = try {
        Class.forName("ly.img.android.pesdk.backend.operator.headless.RenderService")
    } catch (e: ClassNotFoundException) {
        null
    }

    val isAvailable = renderServiceClass != null

    @JvmStatic
    fun startExport(
        context: Context,
        stateHandler: StateHandler,
        broadcastAction: String?,
        broadcastPermission: String?
    ) {
        // Without the service class the call does nothing, so callers that want an error call
        // errorIfUnavailable first.
        if (isAvailable) {
            val intent = Intent(context, renderServiceClass)

            intent.putExtra(EXTRA_STATE_HANDLER_ID, stateHandler.id)
            intent.putExtra(EXTRA_BROADCAST_ACTION, broadcastAction)
            intent.putExtra(EXTRA_BROADCAST_PERMISSION, broadcastPermission)

            ContextCompat.startForegroundService(context, intent)
        }
    }

    @JvmStatic
    fun errorIfUnavailable() {
        if (!isAvailable) {
            throw NoClassDefFoundError("Please enable headless rendering in your configuration.")
        }
    }

    @JvmStatic
    fun getBroadcastPermissionForReceiver(context: Context, name: String): String? {
        val pm = context.packageManager
        val intent = Intent()
        intent.action = name
        val info = pm.queryBroadcastReceivers(intent, 0)
        // Only the first receiver matching the action is used; null means there is no match or
        // that receiver declares no permission.
        return if (info.size > 0) info[0].activityInfo.permission else null
    }
}
