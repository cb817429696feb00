package ly.img.android.pesdk.backend.layer.base;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.utils.TransformedMotionEvent;

/**
 * Base for layers that draw UI on top of the image; it keeps a copy of the world transformation
 * and the full view size as the stage.
 */
public abstract class UILayer extends LayerBase {

    /**
     * Permanent, so it is never handed back to the pool by a plain recycle(); it is only
     * overwritten with set().
     */
    protected Transformation transformation = Transformation.permanent();

    protected Rect stage = new Rect();


    public UILayer(StateHandler stateHandler) {
        super(stateHandler);
        // Marks the layer as drawing UI so that onDrawUI gets called.
        setWillDrawUi(true);
    }

    /**
     * Redraws so the UI reflects the new active state.
     */
    public void onActivated() {
        super.onActivated();
        renderUi();
    }

    /**
     * Redraws so the active-state UI is removed.
     */
    public void onDeactivated() {
        super.onDeactivated();
        renderUi();
    }

    public Resources getResources() {
        return PESDK.getAppResource();
    }


    protected void onTransformationUpdated(EditorShowState event) {
        // The obtained transformation is a pooled temporary. It is copied into the permanent field
        // and then recycled; keeping a reference to it instead would share an instance that the
        // pool hands out again.
        Transformation transformation = event.obtainWorldTransformation();
        this.transformation.set(transformation);
        transformation.recycle();
        postInvalidateUi();
    }


    /**
     * Notify about change in the size of the working view.
     *
     * @param screenWidth
     * @param screenHeight
     */
    @Override
    public void onSizeChanged(int screenWidth, int screenHeight) {
        super.onSizeChanged(screenWidth, screenHeight);
        // The stage always starts at the origin and spans the whole view, e.g. 1080x1920 gives (0,
        // 0, 1080, 1920).
        stage.set(0, 0, screenWidth, screenHeight);
    }

    /**
     * Override this to draw something
     *
     * @param canvas that is preconfigured to working with image crop coordinates space
     */
    @Override
    public abstract void onDrawUI(Canvas canvas);

    /**
     * Override this to handle raw touch events comes from the user
     *
     * @param event that contains the current motion position
     */
    @MainThread
    @Override
    public void onMotionEvent(@NonNull TransformedMotionEvent event) {
        // Override this to get raw motion events
    }

    /**
     * Gets called when the UI needs to be redrawn.
     * Acts like a {@link View#postInvalidate()} for the UI layer.
     */
    @AnyThread
    public void renderUi() {
        // Only posts an invalidation, so it may be called from any thread.
        postInvalidateUi();
    }
}
