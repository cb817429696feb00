package ly.img.android.pesdk.backend.operator.headless

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import ly.img.android.R
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Exports an editor's result in the background, after the editor has closed. [RenderServiceDispatcher] starts it
 * with the id of the editor's [StateHandler]; it runs as a foreground service until the export is done, then
 * broadcasts the result as an [EditorSDKResult] with the action and permission it was given.
 */
class RenderService : Service() {

  private var runningExports = 0

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Called first on every start, including when the editor is gone, so the service is in the
    // foreground before any work.
    startForeground(NOTIFICATION_ID, createNotification())
    // Counts starts; each one is matched by exactly one onExportDone, and the notification stays
    // until the count is back at zero.
    runningExports++

    val stateHandler = intent?.getStringExtra(RenderServiceDispatcher.EXTRA_STATE_HANDLER_ID)?.let { StateHandler.findById(it) }
    if (stateHandler == null) {
      Log.e(TAG, "The editor to export is gone")
      onExportDone(startId)
      // Not restarted after being killed, since the handler id lives only in this process's
      // memory.
      return START_NOT_STICKY
    }
    val action = intent.getStringExtra(RenderServiceDispatcher.EXTRA_BROADCAST_ACTION)
    val permission = intent.getStringExtra(RenderServiceDispatcher.EXTRA_BROADCAST_PERMISSION)

    stateHandler.getStateModel(EditorSaveState::class.java).saveResult(this) { handler, sourceUri, resultUri ->
      if (action != null) {
        // As in the editor's own result: with nothing rendered there is no result Uri and no export.
        val status = if (resultUri != null) EditorSDKResult.Status.EXPORT_DONE else EditorSDKResult.Status.DONE_WITHOUT_EXPORT
        val result = EditorSDKResult.Builder(status, Intent(action))
        result.setProduct(handler.product)
        result.setSourceUri(sourceUri)
        result.setResultUri(resultUri)
        // A null permission lets any receiver get the result; otherwise only receivers holding the
        // permission do.
        sendBroadcast(result.intent, permission)
      }
      onExportDone(startId)
    }
    return START_NOT_STICKY
  }

  private fun onExportDone(startId: Int) {
    if (--runningExports == 0) {
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }
    // stopSelf(startId) stops only once the latest start is done, so an earlier export finishing
    // does not stop later ones.
    stopSelf(startId)
  }

  private fun createNotification() = NotificationCompat.Builder(this, CHANNEL_ID)
    .setSmallIcon(android.R.drawable.stat_sys_upload)
    .setContentTitle(getString(R.string.imgly_render_service_title))
    .setProgress(0, 0, true)
    .setOngoing(true)
    .build()
    .also {
      // Channels exist from Android O on. The builder keeps only the channel id, so the channel
      // can be created after build, before startForeground posts the notification.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.imgly_render_service_title), NotificationManager.IMPORTANCE_LOW)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
      }
    }

  private companion object {
    const val TAG = "RenderService"
    const val CHANNEL_ID = "imgly_render_service"
    const val NOTIFICATION_ID = 0x1A61
  }
}
