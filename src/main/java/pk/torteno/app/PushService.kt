/*
 * Handles Firebase messages and token refreshes by starting event checks.
 */
package pk.torteno.app

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushService : FirebaseMessagingService() {
    /**
     * Messages whose data lacks t equal to "check" are ignored.
     */
    override fun onMessageReceived(m: RemoteMessage) {
        // Backend asks this device for an immediate check; if the in-process
        // check reports false, fall back to a one-time worker.
        if (m.data["t"] == "check" && !Events.check(applicationContext)) {
            Scheduler.eventsNow(applicationContext)
        }
    }

    override fun onNewToken(token: String) {
        // Clear the sent marker so Push.ensure registers the new token again.
        Prefs(applicationContext).pushSent = ""
        // A fresh FCM token also triggers an immediate one-time events run.
        Scheduler.eventsNow(applicationContext)
    }
}
