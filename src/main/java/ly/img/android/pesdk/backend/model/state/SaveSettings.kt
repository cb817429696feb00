package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Environment
import android.os.Parcel
import java.util.Locale
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * You can use this settings to set the behaviour for the export.
 */
@Suppress("UNCHECKED_CAST", "MemberVisibilityCanBePrivate")
abstract class SaveSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {


    @ImglyEvents
    object Event {
        /**
         * Event names are built from this prefix, so changing it renames OUTPUT_URI and
         * JPEG_QUALITY for everything that listens for them.
         */
        private const val CLASS = "AbstractSaveSettings"
        /**
         * Fire if the uri to save to changed.
         */
        const val OUTPUT_URI = "$CLASS.OUTPUT_URI"
        /**
         * Fires when the quality for jpg images changes.
         */
        const val JPEG_QUALITY = "$CLASS.JPEG_QUALITY"
    }

    /**
     * Returns the sub folder where the image should be saved.
     *
     * This value is only relevant if the [outputType] is set to [OutputType.GALLERY_URI].
     *
     * @see .getOutputType
     */
    /**
     * Sets the sub folder where image should be saved.
     *
     * This value is only relevant if the [outputType] is set to [OutputType.GALLERY_URI].
     *
     * Note that the given value may also contain path segments.
     * Since this settings is used in combination with [.setOutputName],
     * the final destination is defined by combining the output name and the output folder.
     * The following examples should illustrate the interaction and the final result better:
     *
     * `<prefix>/<dirs>/<file_name>.![default format]`
     * File/Directory|Example value
     * :---: | :---:
     * `prefix` | `/storage/emulated/0/`
     * `dirs` | `gallery`
     * `file_name` | `NewImage_1337`
     *
     * `<prefix><dirs><file_name>.![default format]` **results in**
     * `/storage/emulated/0/gallery/NewImage_1337.[default format]`
     *
     * @param outputFolder folder name
     * @see .getOutputType
     */
    var outputFolder by ValueImp<String?>(null, String::class.java, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null)

    /**
     * Returns the name of the image that should be created.
     *
     * This value is only relevant if the [outputType] is set to [OutputType.GALLERY_URI].
     * It must not contain the file extension.
     *
     * @see #getOutputType()
     * @see .setOutputName
     * @see #getExportFormat()
     */
    /**
     * Sets the name of the image that should be created.
     *
     * This value is only relevant if the [outputType] is set to [OutputType.GALLERY_URI].
     * The value must not contain the file extension.
     *
     *
     * Note that the given value may also contain path segments.
     * Since this settings is used in combination with [.setOutputFolder],
     * the final destination is defined by combining the output name and the output folder.
     * The following examples should illustrate the interaction and the final result better:
     *
     * `<prefix>/<dirs>/<file>.![default format]`
     * File/Directory|Example value
     * :---: | :---:
     * `prefix` | `/storage/emulated/0/`
     * `dirs` | `gallery`
     * `file` | `NewImage_1337`
     *
     * `<prefix><dirs><file_name>.![default format]` **results in**
     * `/storage/emulated/0/gallery/NewImage_1337.[default format]`
     *
     * @param outputName image file name
     * @see #getOutputType()
     * @see .setOutputFolder
     * @see #getExportFormat()
     */
    var outputName by ValueImp<String?>(null, String::class.java, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null)

    /**
     * Get the uri, to save the image. Only valid if [outputType] is [OutputType.USER_URI].
     *
     * @return the uri to write the result
     */
    var outputUri: Uri? by ValueImp<Uri?>(null, Uri::class.java, RevertStrategy.NONE, true, arrayOf(Event.OUTPUT_URI), null, null, null, null)
        /**
         * The setter is private, so the uri can only change through setOutputToGallery,
         * setOutputToTemp or setOutputToUri, which keep it in step with the output type.
         */
        private set

    /**
     * Defines whether or not if an result should be triggered if there was no modification.
     * (like stickers or regulation change)
     */
    var outputMode by ValueImp<OutputMode>(OutputMode.EXPORT_ALWAYS, OutputMode::class.java, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null)

    /**
     * The [ExportFormat] which is used to save the image. Only relevant for [OutputType.GALLERY_URI].
     */
    var exportFormat by ValueImp<ExportFormat>(ExportFormat.AUTO, ExportFormat::class.java, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null)
        /**
         * Only subclasses can change the format.
         */
        protected set

    /**
     * Kept private behind the read-only outputType, so the type is only changed by the three
     * setOutputTo methods, which also update the related folder, name and uri values. The default
     * is TEMP.
     */
    private var outputTypeValue by ValueImp<OutputType>(OutputType.TEMP, OutputType::class.java, RevertStrategy.NONE, true, arrayOf<String>(), null, null, null, null)

    /**
     * Returns the actually used output type. Can be changed via [SaveSettings.setOutputToGallery]
     * [SaveSettings.setOutputToTemp], [SaveSettings.setOutputToUri].
     */
    val outputType: OutputType
        get() = outputTypeValue

    /**
     * Generates Java overloads so callers can leave out the folder, or both folder and name; the
     * folder defaults to the DCIM directory.
     */
    @JvmOverloads
    fun setOutputToGallery(folder: String = Environment.DIRECTORY_DCIM, name: String? = null) {
        // The name is a pattern, not a literal file name: the <yyyy_MM_dd_HH_mm_ss> placeholder is
        // left in place here, and the prefix is chosen by product, so video output gets "vid_" and
        // everything else "img_".
        val fileName = name ?: if (product == IMGLYProduct.VESDK) "vid_<yyyy_MM_dd_HH_mm_ss>" else "img_<yyyy_MM_dd_HH_mm_ss>"
        outputFolder = folder
        outputName = fileName
        outputTypeValue = OutputType.GALLERY_URI
        // Gallery output does not write to a caller-given uri, so any uri left over from an
        // earlier setOutputToUri call is cleared; leaving it set would keep a stale target that no
        // longer matches the output type.
        outputUri = null
    }

    fun setOutputToTemp() {
        outputTypeValue = OutputType.TEMP
        // Temp output also drops the user uri, so outputUri is non-null only while the type is
        // USER_URI.
        outputUri = null
    }

    fun setOutputToUri(outputUri: Uri) {
        // The type is set before the uri, so both change together; outputUri fires OUTPUT_URI when
        // it is assigned.
        outputTypeValue = OutputType.USER_URI
        this.outputUri = outputUri
    }

    /**
     * Always reports no non-default values, whatever the output settings hold.
     */
    override fun hasNonDefaults(): Boolean {
        return false
    }


    /**
     * Shared by every instance: changing locale or convertFileName affects all save settings at
     * once. The default convertFileName returns the name unchanged.
     */
    companion object {

        /**
         * You can change the default locale for all [ImageSaveSettings].
         */
        @JvmStatic
        var locale: Locale = Locale.US

        /**
         * This function will be applied for the file name.
         */
        @JvmStatic
        var convertFileName: (String) -> String = { it }
    }
}
