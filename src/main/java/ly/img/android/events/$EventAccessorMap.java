/*
 * Builds a static lookup table that pairs each of fifteen classes with its matching event accessor
 * class. The table is a public HashMap filled once, in a static initializer, when this class is
 * first loaded. A lookup by Class key returns the accessor class, or null for any class not
 * listed. Keys are matched by exact class equality, so a subclass of a listed class gets null
 * unless it has its own entry.
 */
package ly.img.android.events;

import java.util.HashMap;

import ly.img.android.opengl.egl.$GLSurfaceView_EventAccessor;
import ly.img.android.opengl.egl.GLSurfaceView;
import ly.img.android.pesdk.backend.layer.$TransformUILayer_EventAccessor;
import ly.img.android.pesdk.backend.layer.TransformUILayer;
import ly.img.android.pesdk.backend.layer.base.$GlLayerBase_EventAccessor;
import ly.img.android.pesdk.backend.layer.base.$UILayer_EventAccessor;
import ly.img.android.pesdk.backend.layer.base.GlLayerBase;
import ly.img.android.pesdk.backend.layer.base.UILayer;
import ly.img.android.pesdk.backend.model.state.$EditorShowState_EventAccessor;
import ly.img.android.pesdk.backend.model.state.$LayerListSettings_EventAccessor;
import ly.img.android.pesdk.backend.model.state.$LoadState_EventAccessor;
import ly.img.android.pesdk.backend.model.state.$TransformSettings_EventAccessor;
import ly.img.android.pesdk.backend.model.state.$VideoState_EventAccessor;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.VideoState;
import ly.img.android.pesdk.backend.operator.rox.$RoxCropMaskOperation_EventAccessor;
import ly.img.android.pesdk.backend.operator.rox.$RoxLayerCombineOperation_EventAccessor;
import ly.img.android.pesdk.backend.operator.rox.$RoxLoadOperation_EventAccessor;
import ly.img.android.pesdk.backend.operator.rox.$RoxScreenOperation_EventAccessor;
import ly.img.android.pesdk.backend.operator.rox.RoxCropMaskOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxLayerCombineOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxScreenOperation;
import ly.img.android.pesdk.backend.views.$GlGround_EventAccessor;
import ly.img.android.pesdk.backend.views.GlGround;
import ly.img.android.pesdk.backend.views.abstracts.$ImgLyUITextureView_EventAccessor;
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUITextureView;

/**
 * Holds only static state, and nothing here creates instances of this class.
 */
public final class $EventAccessorMap {
    /**
     * Maps each class to its generated event accessor class.
     */
    public static final HashMap<Class<?>, Class<?>> classAccessorsMap = new HashMap<Class<?>, Class<?>>();
    static {
        // HashMap iteration does not follow insertion order, so callers must look accessors up by
        // key rather than rely on the order of these entries.
        classAccessorsMap.put(GlLayerBase.class, $GlLayerBase_EventAccessor.class);
        classAccessorsMap.put(TransformUILayer.class, $TransformUILayer_EventAccessor.class);
        // Keys come from several packages, covering layers, model state, operators and views, and
        // all share this one map.
        classAccessorsMap.put(TransformSettings.class, $TransformSettings_EventAccessor.class);
        classAccessorsMap.put(GlGround.class, $GlGround_EventAccessor.class);
        classAccessorsMap.put(UILayer.class, $UILayer_EventAccessor.class);
        classAccessorsMap.put(VideoState.class, $VideoState_EventAccessor.class);
        classAccessorsMap.put(GLSurfaceView.class, $GLSurfaceView_EventAccessor.class);
        classAccessorsMap.put(ImgLyUITextureView.class, $ImgLyUITextureView_EventAccessor.class);
        classAccessorsMap.put(RoxCropMaskOperation.class, $RoxCropMaskOperation_EventAccessor.class);
        classAccessorsMap.put(RoxLoadOperation.class, $RoxLoadOperation_EventAccessor.class);
        classAccessorsMap.put(EditorShowState.class, $EditorShowState_EventAccessor.class);
        classAccessorsMap.put(LayerListSettings.class, $LayerListSettings_EventAccessor.class);
        classAccessorsMap.put(RoxLayerCombineOperation.class, $RoxLayerCombineOperation_EventAccessor.class);
        classAccessorsMap.put(RoxScreenOperation.class, $RoxScreenOperation_EventAccessor.class);
        // A new class needs its own put here; a second put with an existing key replaces the
        // earlier accessor without any error.
        classAccessorsMap.put(LoadState.class, $LoadState_EventAccessor.class);
    }
}
