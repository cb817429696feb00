package ly.img.android.pesdk.backend.model.state

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.IOException
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.R
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.StorageUtils
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Contains information about save operations.
 * - Output Uri to save the result
 * - ResultSaved callback function
 * - Export methods
 * - The [RoxOperation]'s that should execute on export
 *
 * @see [RoxOperation]
 */
class EditorSaveState : ImglyState() {

    /**
     * True while an export is running.
     */
    @Volatile
    var isInExportMode: Boolean = false

    /**
     * Temp storage during save operations
     *
     * @see [EditorSaveState.prepareOutputUri]
     * @see [EditorSaveState.determineExportFormat]
     */
    private var determinedExportFormat: ExportFormat? = ExportFormat.AUTO
    private var onResultSaved: OnResultSaved? = null

    /**
     * The Uri the result is saved to.
     * It is prepared depending on the `saveSetting:OutputType`.
     */
    var outputUri: Uri? = null

    fun reset() {
        outputUri = null
        determinedExportFormat = null
    }

    /**
     * Determines the export format.
     * It uses:
     *  - First the already determined format or the format of [SaveSettings]
     *  - If that is [ExportFormat.AUTO], the format of the input image
     *  - Or as fallback the JPEG Format
     *
     * @see [ExportFormat]
     */
    fun determineExportFormat(): ExportFormat {
        // Use the already determined format or the format of the settings
        var format = determinedExportFormat ?: getStateModel(SaveSettings::class).exportFormat
        // If resulting is automatic, try to estimate a good nearest format
        if (format == ExportFormat.AUTO) {
            val loadState = getStateModel(LoadState::class.java)
            // Any source other than an image, not only video, falls through to MP4.
            if (loadState.sourceType != LoadState.SourceType.IMAGE) {
                // Videos are exported as MP4
                format = ExportFormat.VIDEO_MP4
            } else {
                // Grep the format from the ImageSource
                val fileFormat = loadState.imageSource?.imageFormat ?: ImageFileFormat.UNSUPPORTED
                // Use same format as input image
                format = when (fileFormat) {
                    ImageFileFormat.PNG -> ExportFormat.IMAGE_PNG
                    ImageFileFormat.JPEG -> ExportFormat.IMAGE_JPEG
                    // GIF input is written as PNG rather than GIF.
                    ImageFileFormat.GIF -> ExportFormat.IMAGE_PNG
                    else -> ExportFormat.IMAGE_JPEG
                }
            }
        }

        // Caching the result means later calls in the same export, such as the DCIM scan, reuse
        // this format until reset() clears it.
        this.determinedExportFormat = format
        return determinedExportFormat as ExportFormat
    }

    /**
     * Prepares the output Uri depending on the output type of [SaveSettings]
     * and calls [block] once the Uri is set.
     */
    fun prepareOutputUri(activity: Activity, block: () -> Unit) {
        // Clears any Uri and format left from an earlier export, so the format is determined
        // afresh from the current settings and the old Uri is never reused.
        this.reset()
        val saveSettings = getStateModel(SaveSettings::class)

        when (saveSettings.outputType) {
            OutputType.TEMP -> {
                val prefix = "imgly_"
                val suffix = determineExportFormat().fileExtension

                try {
                    // On IOException the Uri stays null from reset(), yet block() still runs, so
                    // it must cope with a null outputUri.
                    val file = File.createTempFile(prefix, suffix)
                    outputUri = Uri.fromFile(file)
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                block()
            }

            OutputType.USER_URI -> {
                this.outputUri = saveSettings.outputUri
                block()
            }

            // The Uri is delivered asynchronously here; block() runs only from the callback,
            // unlike the TEMP and USER_URI branches. With no output name, the current time in
            // milliseconds is used, e.g. "1700000000000".
            OutputType.GALLERY_URI -> StorageUtils.generateGalleryUri(
                activity,
                determineExportFormat(),
                saveSettings.outputFolder ?: "",
                SaveSettings.convertFileName(
                    saveSettings.outputName ?: System.currentTimeMillis().toString()
                )
            ) { uri ->
                this@EditorSaveState.outputUri = uri
                block()
            }

            else -> {
                // Do nothing
            }
        }
    }

    fun saveResult(callback: OnResultSaved) {
        this.saveResult(
            IMGLY.getAppContext(),
            callback,
            null
        )
    }

    fun saveResult(
        context: Context? = IMGLY.getAppContext(),
        callback: (StateHandler, inputPath: Uri?, outputPath: Uri?) -> Unit
    ) {
        this.saveResult(
            context,
            OnResultSaved { stateHandler, inputPath, outputPath -> callback(stateHandler, inputPath, outputPath) },
            null
        )
    }


    fun notifyExportDone() {
        // The callback is cleared on the main thread after it runs, so it fires at most once per
        // export; the state and EXPORT_DONE below are updated right away, before the callback
        // runs.
        if (onResultSaved != null) {
            // Captured now so the callback sees the paths as they are at completion, even if
            // fields change before the main thread runs it.
            val sourcePath = getStateModel(LoadSettings::class.java).source
            val outputPath = outputUri
            val finalStateHandler = settingsHandler
            ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadRunnable() {
                override fun run() {
                    onResultSaved?.resultSaved(finalStateHandler, sourcePath, outputPath)
                    onResultSaved = null
                }
            })
        }
        isInExportMode = false

        dispatchEvent(Event.EXPORT_DONE)
    }


    /**
     * Call this function to trigger save operation.
     * It uses the state of [SaveSettings#outputType] to decide where to save the result.
     *
     * @param context is a context that is used to access files or resources or something else
     * @param callback is a callback that return input an output path to the resulting image
     * @param onResultSaveProgress is a callback that return the progress of the export
     */
    fun saveResult(
        context: Context?,
        callback: OnResultSaved,
        onResultSaveProgress: ProgressState.OnResultSaveProgress?
    ) {
        isInExportMode = true

        dispatchEvent(Event.EXPORT_START)

        val state = getStateModel(EditorShowState::class.java)
        val preview = state.currentPreviewDisplay

        // With a live preview, the preview drives the export and is expected to end it through
        // notifyExportDone.
        if (preview != null) {
            this.onResultSaved = callback
            if (onResultSaveProgress != null) {
                (getStateModel(ProgressState::class.java)).setOnResultSaveProgressCallback(
                    onResultSaveProgress
                )
            }
            preview.startExport()
        } else {
            // Cleared so that with something to render only the worker's ExportState hands the result to the
            // callback; with nothing to render it is set again below, before notifyExportDone.
            this.onResultSaved = null
            // The GL render lock taken here is released explicitly only in the no-operations
            // branch.
            ThreadUtils.acquireGlRender()
            // Without a preview the export runs directly on a GL context
            GlObject.runWithGlContext {
                // Trim is counted here (excludeTrim = false), so a trim-only edit still renders.
                if (hasOperations(false)) {

                    val block = fun(ws: WorkerInstance) {
                        val currentState = settingsHandler
                        val currentWorkerStateHandler = workerStateHandler
                        isInExportMode = true
                        val exportState = (currentWorkerStateHandler
                            .getStateModel(ExportState::class.java)).init(
                            currentState,
                            callback,
                            onResultSaveProgress,
                            null,
                            currentWorkerStateHandler,
                            outputUri
                        )

                        val run = ExportWorkerRunnable(
                            ws,
                            exportState,
                            { workerState ->
                                val dst = outputUri
                                // With no Uri nothing is written, but notifyExportDone still runs
                                // from the finish handler.
                                if (dst != null) {
                                    if (saveToFile(workerState, dst)) {
                                        // Publishing and the gallery scan happen only when the
                                        // file write reports success.
                                        publishSaveTempPath(dst)
                                        scanPublicDCIM(dst, determineExportFormat())
                                    }
                                }
                            }) { _ ->
                                notifyExportDone()
                            }
                        run.run()
                    }

                    val ws = settingsHandler!!.workerInstance
                    handleOperationsOnPreview(ws)
                    // The worker block runs only after preview video operations are handled,
                    // through this callback.
                    handleVideoOperationsOnPreview(ws) { block(ws) }

                } else {
                    ThreadUtils.releaseGlRender()
                    // Nothing to render, so the export ends at once and the callback hears of it with no output.
                    outputUri = null
                    this.onResultSaved = callback
                    notifyExportDone()
                }
            }
        }
    }

    /**
     * Return the array of classes of Object from type [RoxOperation]
     * that are used for the export, loaded from [R.array.imgly_operator_export_stack].
     */
    val exportOperatorClasses: Array<Class<out RoxOperation>>
        get() = ResourceUtils.recursiveClassArrayLoad(
            R.array.imgly_operator_export_stack,
            RoxOperation::class.java
        )

    /**
     * Call this function to trigger that saving is now running in background.
     */
    fun notifyExportStartedInBackground() {
        // Sets the same flag and start event as a foreground export, plus a background-specific
        // event.
        isInExportMode = true
        dispatchEvent(Event.EXPORT_START)
        dispatchEvent(Event.EXPORT_START_IN_BACKGROUND)
    }

    /**
     * This function checks if any of the relevant settings has a non default value.
     *
     * @param excludeTrim true if the returning value should ignore the trim settings
     * @return true if there is something to render
     */
    fun hasOperations(excludeTrim: Boolean): Boolean {
        // Each settings model is ORed in, so the result is true if any one of them is non-default;
        // all checks run without short-circuiting.
        var doNeedRender = false
        doNeedRender =
            doNeedRender or this.hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.TransformSettings")
        doNeedRender =
            doNeedRender or this.hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.FilterSettings")
        doNeedRender =
            doNeedRender or this.hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.FocusSettings")
        doNeedRender =
            doNeedRender or this.hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings")

        doNeedRender =
            doNeedRender or this.hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.AudioOverlaySettings")

        // Video composition only counts for the VESDK product.
        if (product == IMGLYProduct.VESDK) {
            doNeedRender =
                doNeedRender or this.hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.VideoCompositionSettings")
        }

        if (!excludeTrim) {
            doNeedRender =
                doNeedRender or this.hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.TrimSettings")
        }

        doNeedRender = doNeedRender or this.hasModelNonDefaultValue(LayerListSettings::class.java)



        return doNeedRender
    }

    /**
     * The state handler the export worker renders with.
     */
    private val workerStateHandler: StateHandler
        get() = settingsHandler.workerInstance.stateHandler

    /**
     * Does for the worker what the preview does for the editor: loads the source info and sets the image rect.
     */
    private fun handleOperationsOnPreview(ws: WorkerInstance) {
        val loadState = ws.stateHandler.getStateModel(LoadState::class.java)
        if (!loadState.isSourceInfoReady()) {
            loadState.loadSourceInfo()
        }
        val size = loadState.getSourceSize()
        ws.stateHandler.getStateModel(EditorShowState::class.java).imageRectF
            .set(0f, 0f, size.width.toFloat(), size.height.toFloat())
    }

    /**
     * Stops a playing video, so the export decodes its frames on its own, then calls [onReady].
     */
    private fun handleVideoOperationsOnPreview(ws: WorkerInstance, onReady: () -> Unit) {
        if (ws.stateHandler.getStateModel(LoadState::class.java).sourceType == LoadState.SourceType.VIDEO) {
            ws.stateHandler.getStateModel(VideoState::class.java).stopVideo()
        }
        onReady()
    }

    /**
     * Renders the export chain with [workerState] until its save operation has written the result to [uri], or
     * until the export mode ends. Runs on the GL thread.
     *
     * @return true if the result was written
     */
    private fun saveToFile(workerState: StateHandler, uri: Uri): Boolean {
        workerState.getStateModel(EditorSaveState::class.java).outputUri = uri
        val progressState = workerState.getStateModel(ProgressState::class.java)
        val operator = RoxOperator(workerState, true)
        return try {
            operator.setExportOperations(*exportOperatorClasses)
            do {
                operator.render(false)
            } while (progressState.isExportRunning && isInExportMode)
            !progressState.isExportRunning
        } catch (e: Exception) {
            Log.e("EditorSaveState", "Export to $uri failed", e)
            false
        } finally {
            operator.release()
        }
    }

    /**
     * Publishes the Uri the worker saved to as the result of the export.
     */
    private fun publishSaveTempPath(uri: Uri) {
        workerStateHandler.getStateModel(ExportState::class.java).outputUri = uri
    }

    /**
     * Lets the media scanner add a result saved as a file in the public gallery folders (before Android 10; later
     * the gallery entry is made through the MediaStore).
     */
    private fun scanPublicDCIM(uri: Uri, format: ExportFormat) {
        if (uri.scheme == ContentResolver.SCHEME_FILE && getStateModel(SaveSettings::class).outputType == OutputType.GALLERY_URI) {
            MediaScannerConnection.scanFile(IMGLY.getAppContext(), arrayOf(uri.path), arrayOf(format.mimeType), null)
        }
    }


    /**
     * Events that are triggered from this class instance.
     */
    @ImglyEvents
    object Event {
        /**
         * Event names are prefixed with the class name, e.g. "EditorSaveState.EXPORT_DONE".
         */
        private const val CLASS = "EditorSaveState"

        /**
         * Calls when export process starts
         */
        const val EXPORT_START = "$CLASS.EXPORT_START"

        /**
         * Calls when export process stopped
         */
        const val EXPORT_DONE = "$CLASS.EXPORT_DONE"

        /**
         * Calls when export process starts in background
         */
        const val EXPORT_START_IN_BACKGROUND = "$CLASS.EXPORT_START_IN_BACKGROUND"
    }

    /**
     * Callback function for [.saveResult] method
     */
    fun interface OnResultSaved {
        /**
         * Called on the main thread after [.notifyExportDone] was called.
         *
         * @param stateHandler is a configuration instance, where all states are holds
         * @param inputPath    is a the URI to the input image
         * @param outputPath   is a the URI to the resulting state image
         */
        fun resultSaved(stateHandler: StateHandler, inputPath: Uri?, outputPath: Uri?)
    }


}
