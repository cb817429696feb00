/*
 * Checks that ProviderState delivers each updateProvider call to listeners on the main thread,
 * whether the call comes from the test thread or another one. It also checks that a listener added
 * twice hears each update once and that a removed listener hears nothing.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class ProviderStateTest {

  @Test
  fun providerUpdatesReachTheListenersOnTheMainThread() {
    val providerState = StateHandler(RuntimeEnvironment.getApplication()).getStateModel(ProviderState::class.java)
    val updates = mutableListOf<Pair<String, Boolean>>()
    val listener = object : ProviderState.OnProviderUpdate {
      override fun onProviderUpdate(providerName: String) {
        updates += providerName to (Looper.myLooper() == Looper.getMainLooper())
      }
    }
    val removed = object : ProviderState.OnProviderUpdate {
      override fun onProviderUpdate(providerName: String) {
        updates += "removed" to true
      }
    }
    providerState.addProviderUpdateListener(listener)
    providerState.addProviderUpdateListener(listener)
    providerState.addProviderUpdateListener(removed)
    providerState.removeProviderUpdateListener(removed)

    providerState.updateProvider(ProviderState.WEATHER_PROVIDER_NAME)
    // The second update comes from a new thread, joined for up to 5 s. Idling the main looper
    // afterwards runs any delivery posted there.
    Thread { providerState.updateProvider("Other") }.apply { start(); join(5000) }
    shadowOf(Looper.getMainLooper()).idle()

    assertEquals(listOf(ProviderState.WEATHER_PROVIDER_NAME to true, "Other" to true), updates)
  }
}
