package ly.img.android.pesdk.backend.layer.base;

import android.graphics.Rect;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import ly.img.android.pesdk.utils.TransformedMotionEvent;

public interface LayerI {

    /**
     * source gives the image bounds the layer should work against.
     */
    @MainThread
    void setImageRect(@NonNull Rect source);

    /**
     * Override to get notified when the size of the mainview changes
     *
     * @param w new width in screen pixels
     * @param h new height in screen pixels
     */
    void onSizeChanged(int w, int h);

    /**
     * Called when the layer gets attached.
     */
    boolean onAttached();

    /**
     * Called when the layer gets detached.
     */
    boolean onDetached();

    /**
     * Dispatches touch events coming from the main view.
     *
     * @param event raw motion event
     */
    @MainThread
    void onMotionEvent(@NonNull TransformedMotionEvent event);



    /**
     * @return true if the layer works relative to the image crop.
     */
    boolean isRelativeToCrop();


    /**
     * Tells whether the layer responds to a click at the given event position.
     *
     * @param event the click event
     * @return true if the layer responds to the click
     */
    @MainThread
    boolean doRespondOnClick(@NonNull TransformedMotionEvent event);

    /**
     * Called when the layer gets activated.
     */
    void onActivated();

    /**
     * Called when the layer gets deactivated.
     */
    void onDeactivated();

}
