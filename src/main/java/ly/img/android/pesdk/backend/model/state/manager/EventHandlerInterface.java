/*
 * Contract for an event dispatcher: setup from a settings holder, listener registration and
 * removal, and firing named events.
 */
package ly.img.android.pesdk.backend.model.state.manager;

/**
 * Simple Interface of a stateHandler
 */
public interface EventHandlerInterface {

    public void init(SettingsHolderInterface settingsHolder);

    public void register(Object obj);

    public void unregister(Object obj);

    public void triggerEventCall(String eventName, boolean isRevert);
}
