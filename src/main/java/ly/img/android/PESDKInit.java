/*
 * Keeps a class whose private static init() starts the orientation sensor with the app context,
 * and exposes the version name.
 */
package ly.img.android;

import androidx.annotation.Keep;

import ly.img.android.pesdk.utils.OrientationSensor;

@Keep
class PESDKInit {
    @SuppressWarnings("unused")
    @Keep
    private static void init() {
        OrientationSensor.initSensor(PESDK.getAppContext());
    }

    @SuppressWarnings("WeakerAccess")
    @Keep
    public static final String VERSION_NAME = "9.0.0";
}
