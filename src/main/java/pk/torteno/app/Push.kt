/*
 * Keeps this device registered for server push. ensure refreshes the cached Firebase config from
 * the backend, start builds a Firebase app from that cached JSON, and ensure then sends the FCM
 * token to the backend. Prefs carries the state they share: session token, config and its fetch
 * time, and the last sent token pair. ensure blocks on network calls and waits on a task, so it
 * must run off the main thread.
 */
package pk.torteno.app

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** Client side of server push. Fetches the Firebase config from the backend,
 *  programmatically starts Firebase Messaging from it, and registers this
 *  device token with the backend. */
object Push {
    /**
     * Serialises start, so two callers cannot both initialise Firebase.
     */
    private val lock = Any()

    /** Initialise Firebase from the fetched config if it isn't up yet. Returns
     *  true when a Firebase app instance exists after the call. */
    fun start(ctx: Context): Boolean = synchronized(lock) {
        if (FirebaseApp.getApps(ctx).isNotEmpty()) return true
        val cfg = runCatching { JSONObject(Prefs(ctx).pushCfg) }.getOrNull() ?: return false
        val apiKey = cfg.optString("apiKey")
        val appId = cfg.optString("appId")
        val projectId = cfg.optString("projectId")
        val senderId = cfg.optString("senderId")
        // An empty or unparsable pushCfg, or any missing field, leaves Firebase down and returns
        // false.
        if (apiKey.isEmpty() || appId.isEmpty() || projectId.isEmpty() || senderId.isEmpty()) return false
        val started = runCatching {
            val opts = FirebaseOptions.Builder()
                .setApiKey(apiKey).setApplicationId(appId)
                .setProjectId(projectId).setGcmSenderId(senderId)
                .build()
            FirebaseApp.initializeApp(ctx, opts)
            true
        }
        // on failure someone else may have initialised concurrently — treat an existing app as success
        return started.getOrElse { FirebaseApp.getApps(ctx).isNotEmpty() }
    }

    /** Ensure Firebase is up, fetch our config, and (re-)send the
     *  FCM token to the backend. */
    fun ensure(ctx: Context) {
        val p = Prefs(ctx)
        // Without a session, or with a token marked dead, there is nothing to register.
        if (p.token.isEmpty() || p.tokenDead) return

        // Refresh the config if we don't have one yet OR the cached copy is
        // older than 7 days.
        if (p.pushCfg.isEmpty() || System.currentTimeMillis() - p.pushCfgAt > 7L * 24 * 60 * 60 * 1000) {
            val r = Feed.call("pushcfg", p.token)
            val cfg = r.json?.optJSONObject("cfg")
            if (r.ok && cfg != null) {
                p.pushCfg = cfg.toString()
                p.pushCfgAt = System.currentTimeMillis()
            }
        }
        if (!start(ctx)) return

        // Wait up to 20s for the FCM token; any failure skips registration.
        val fcmToken = runCatching {
            Tasks.await(FirebaseMessaging.getInstance().token, 20L, TimeUnit.SECONDS)
        }.getOrNull() ?: return

        // The session token and the FCM token together form the key, so a new login or a rotated
        // FCM token causes a resend.
        val dedupe = "${p.token}|$fcmToken"
        if (dedupe == p.pushSent) return
        val r = Feed.call("push", p.token, mapOf("push" to fcmToken, "version" to BuildConfig.VERSION_NAME))
        // The marker is saved only on success when off isn't true, so any other outcome is retried
        // on the next call.
        if (r.ok && r.json?.optBoolean("off") != true) p.pushSent = dedupe
    }
}
