/*
 * Registers TransformSettings objects with the base event set without routing any event to them,
 * since all three name arrays are empty. add only casts the object before passing it on, so an
 * argument of another type fails with a ClassCastException before the base add.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.state.manager.$EventSet;

@Deprecated
public class $TransformSettings_EventAccessor extends $EventSet {
    private static final String[] synchronyEventNames = new String[0];
    private static final String[] mainThreadEventNames = new String[0];
    private static final String[] workerThreadEventNames = new String[0];

    @Override
    public synchronized void add(Object o) {
        super.add((TransformSettings) o);
    }

    @Override
    public String[] getSynchronyEventNames() {
        return synchronyEventNames;
    }

    @Override
    public String[] getMainThreadEventNames() {
        return mainThreadEventNames;
    }

    @Override
    public String[] getWorkerThreadEventNames() {
        return workerThreadEventNames;
    }
}
