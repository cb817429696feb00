/*
 * Keeps the image's layer settings in an ArrayList and, when the product has a watermark, shows
 * one extra watermark layer after the stored layers without storing it. size counts that virtual
 * entry and get returns it at the index one past the stored ones. add refuses watermark settings,
 * so the watermark never enters the backing list. Iteration uses pooled iterators that snapshot
 * size() when obtained and go back to a static pool once hasNext reports the end.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;

import ly.img.android.pesdk.backend.layer.WatermarkGlLayer;
import ly.img.android.pesdk.backend.layer.base.LayerI;
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;

/**
 * Class for all layers in this image
 */
public final class LayerList extends ArrayList<AbsLayerSettings> {
    private final boolean hasWatermark;
    private AbsLayerSettings watermarkSettings;

    public LayerList(LayerListSettings settingsHolder) {
        hasWatermark = settingsHolder.getProduct().hasWatermark();
        // Created once per list; null when the product has no watermark.
        watermarkSettings = hasWatermark ? new WatermarkLayerSettings(settingsHolder) : null;
    }

    @Override
    public AbsLayerSettings get(int i) {
        int index = super.size();
        // With 2 stored layers and a watermark, size() is 3: get(0) and get(1) read the list and
        // get(2) returns the watermark.
        if (i == index && hasWatermark) {
            return watermarkSettings;
        } else {
            return super.get(i);
        }
    }

    @Override
    public boolean add(AbsLayerSettings layerSetting) {
        // Adding watermark settings returns false and leaves the list unchanged.
        if (!(layerSetting instanceof WatermarkLayerSettings)) {
            return super.add(layerSetting);
        } else {
            return false;
        }
    }

    public int topLayerIndex() {
        // Index of the top stored layer, ignoring the watermark; -1 when no layer is stored.
        return super.size() - 1;
    }

    @Override
    public int size() {
        return super.size() + (hasWatermark ? 1 : 0);
    }

    @NonNull
    @Override
    public final Iterator<AbsLayerSettings> iterator() {
        return obtainIterator();
    }

    public Itr obtainIterator() {
        return Itr.obtain(this);
    }

    @SuppressLint("ParcelCreator")
    private class WatermarkLayerSettings extends AbsLayerSettings {
        LayerListSettings layerListSettings;

        private WatermarkLayerSettings(LayerListSettings layerListSettings) {
            this.layerListSettings = layerListSettings;
        }

        @Override
        @NonNull
        protected LayerI createLayer() {
            return new WatermarkGlLayer(layerListSettings.getSettingsHandler());
        }

        @Nullable
        @Override
        public String getLayerToolId() {
            return null;
        }

        @Override
        public boolean isSingleton() {
            return false;
        }

        @Override
        public boolean hasNonDefaults() {
            return false;
        }

        @Override
        public boolean excludeInParcel() {
            return true;
        }

        @Override
        protected boolean hasStateHandler() {
            // Binds to the list's settings handler on the first check and then always reports a
            // handler.
            if (!super.hasStateHandler()) {
                crossBind(layerListSettings.getSettingsHandler());
            }
            return true;
        }

        @Override
        public boolean equals(Object obj) {
            // Any two watermark settings compare equal, since only the class is compared.
            return this == obj || obj != null && getClass() == obj.getClass();
        }

        @Override
        public int hashCode() {
            return getClass().hashCode();
        }
    }


    /**
     * Pool of up to 100 idle iterators shared by all lists; all access goes through synchronized
     * blocks on it.
     */
    private static final Itr[] reusePool = new Itr[Itr.REUSE_COUNT];

    private static class Itr implements Iterator<AbsLayerSettings> {
        LayerList layerList = null;
        private volatile boolean isRecycled = false;

        Itr(LayerList layerList) {
            init(layerList);
        }

        private static final int REUSE_COUNT = 100;

        public static Itr obtain(LayerList layerList) {
            synchronized (reusePool) {
                for (int i = 0; i < REUSE_COUNT; i++) {
                    // Each non-null slot taken is cleared; the first recycled one is reinitialised
                    // and returned, otherwise a new iterator is made.
                    Itr p = reusePool[i];
                    if (p != null) {
                        reusePool[i] = null;
                        if (p.isRecycled) {
                            p.init(layerList);
                            return p;
                        }
                    }
                }
            }
            return new Itr(layerList);
        }

        int limit = 0;

        public void init(LayerList layerList) {
            this.layerList = layerList;
            // Snapshot of size(), watermark included; elements added later are not visited.
            this.limit = layerList.size();
            this.cursor = 0;
        }

        int cursor; // index of next element to return

        @Override
        public boolean hasNext() {
            if (cursor < limit) {
                return true;
            } else {
                // Reaching the end recycles the iterator, so hasNext must be called until it
                // returns false for the iterator to be pooled; one left early is not returned.
                recycle();
                return false;
            }
        }

        public void recycle() {
            if (isRecycled) {
                return;
            }
            // If all slots are full the iterator is simply dropped, but it stays marked recycled
            // with its list cleared.
            synchronized (reusePool) {
                isRecycled = true;
                layerList = null;
                for (int i = 0; i < REUSE_COUNT; i++) {
                    if (reusePool[i] == null) {
                        reusePool[i] = this;
                        return;
                    }
                }
            }
        }

        @Override
        public AbsLayerSettings next() {
            // After recycling layerList is null, so next returns null instead of reading.
            return layerList != null ? layerList.get(cursor++) : null;
        }
    }


}
