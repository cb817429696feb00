package ly.img.android.pesdk.annotations

/**
 * Marks the class that holds the event names of a state model.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
annotation class ImglyEvents
