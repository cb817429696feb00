/*
 * Base LinearLayout for editor UI that resolves the editor's StateHandler while the object is
 * built, records the display density, and links empty subclass hooks to the window lifecycle. The
 * hook runs before registering for settings events on attach and after unregistering on detach.
 */
package ly.img.android.pesdk.backend.views.abstracts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext;

public abstract class ImgLyUILinearContainer extends LinearLayout implements StateHandlerContext {
    protected float uiDensity;
    /**
     * This initializer runs after the LinearLayout constructor and before the constructor body, so
     * the lookup, and any failure, happens during construction; getStateHandler writes the same
     * object to this field first.
     */
    private StateHandler stateHandler = getStateHandler();

    public ImgLyUILinearContainer(Context context) {
        this(context, null, 0);
    }

    public ImgLyUILinearContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImgLyUILinearContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        uiDensity = getResources().getDisplayMetrics().density;
    }

    @Override
    public StateHandler getStateHandler() {
        if (stateHandler == null) {
            try {
                if (isInEditMode()) {
                    stateHandler = new StateHandler(getContext());
                } else {
                    stateHandler = StateHandler.findInViewContext(getContext());
                }
            } catch (StateHandler.StateHandlerNotFoundException e) {
                // With no handler outside the layout editor, construction fails with an unchecked
                // exception.
                throw new RuntimeException(e);
            }
        }
        return stateHandler;
    }

    protected void onAttachedToUI(StateHandler stateHandler) {

    }

    protected void onDetachedFromUI(StateHandler stateHandler) {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onAttachedToUI(stateHandler);
        stateHandler.registerSettingsEventListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stateHandler.unregisterSettingsEventListener(this);
        onDetachedFromUI(stateHandler);
    }
}
