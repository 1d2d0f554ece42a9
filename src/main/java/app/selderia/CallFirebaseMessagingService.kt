/*
 * Acts only on data pushes whose type is call.incoming or call_incoming and ignores all other
 * messages. onCreate sets up the notification channel before any message is handled. For each
 * valid push it first tries the Telecom hand-off on API 26 and above, then calls
 * showIncomingCallNotification in both outcomes. That method keys both its PendingIntent and its
 * notification by callId.hashCode(), so a repeated push for the same callId replaces the earlier
 * notification and refreshes the intent extras rather than stacking.
 */
package app.selderia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import telecom.TelecomBridge

/**
 * Handles incoming call.* data messages: hands the call to Telecom and posts
 * a full-screen incoming-call notification whose `fullScreenIntent` launches
 * MainActivity.
 */
class CallFirebaseMessagingService : FirebaseMessagingService() {

    override fun onCreate() {
        super.onCreate()
        Log.i("CallFcmSvc", "CallFirebaseMessagingService created")
        ensureChannel()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (data.isEmpty()) return
        val type = data["type"]
        if (type == "call.incoming" || type == "call_incoming") {
            val callId = data["callId"]?.trim().orEmpty()
            // Trimming runs before the fallback, so a whitespace-only name such as "  " becomes ""
            // and then "Unknown caller".
            val callerName = data["callerName"]?.trim().orEmpty().ifEmpty { "Unknown caller" }
            // Matching is exact and case-sensitive: "true" and "1" give a video call, while
            // "TRUE", "yes" or a missing key give an audio call.
            val hasVideo = data["hasVideo"] == "true" || data["hasVideo"] == "1"
            // A missing or blank callId drops the push before any Telecom or notification work is
            // done.
            if (callId.isEmpty()) {
                Log.w("CallFcmSvc", "call push missing callId \u2014 dropping")
                return
            }
            Log.i("CallFcmSvc", "onMessageReceived: call.incoming callId=$callId caller=$callerName video=$hasVideo")
            // Hand off to Telecom so it can present the incoming call. If
            // Telecom refuses, fall back to the full-screen notification below.
            val telecomOk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The phone account is registered on every push before addIncomingCall, whose
                // Boolean result picks the branch below.
                TelecomBridge.registerPhoneAccount(applicationContext)
                TelecomBridge.addIncomingCall(applicationContext, callId, hasVideo, callerName)
            } else false
            if (!telecomOk) {
                Log.w("CallFcmSvc", "Telecom refused; falling back to full-screen notification")
                showIncomingCallNotification(callId, callerName, hasVideo)
            } else {
                // Telecom accepted; the notification is posted as well.
                showIncomingCallNotification(callId, callerName, hasVideo)
            }
        }
    }

    override fun onNewToken(token: String) {
        // Only the first 12 characters are logged; the token is not stored or sent anywhere here.
        Log.i("CallFcmSvc", "FCM token refreshed: ${token.take(12)}...")
    }

    private fun showIncomingCallNotification(callId: String, callerName: String, hasVideo: Boolean) {
        val ctx = applicationContext
        val openIntent = Intent(ctx, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a service context, and SINGLE_TOP
            // lets a MainActivity already on top receive these extras instead of a new instance
            // being created.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("app.selderia.show_over_lock", true)
            putExtra("app.selderia.call_id", callId)
            putExtra("app.selderia.caller_name", callerName)
            putExtra("app.selderia.has_video", hasVideo)
        }
        // The callId.hashCode() request code gives each call its own PendingIntent,
        // FLAG_UPDATE_CURRENT overwrites the extras when the same callId arrives again, and
        // FLAG_IMMUTABLE stops the system from filling in the intent.
        val pi = PendingIntent.getActivity(
            ctx, callId.hashCode(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

        val builder = NotificationCompat.Builder(ctx, "selderia_calls")
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(if (hasVideo) "Incoming video call" else "Incoming call")
            .setContentText(callerName)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setSound(ring)
            .setFullScreenIntent(pi, true)
            .setContentIntent(pi)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        try {
            NotificationManagerCompat
                .from(ctx)
                .notify(null, callId.hashCode(), builder.build())
        } catch (e: Throwable) {
            // Any failure to post is only logged, so message handling does not crash.
            Log.w("CallFcmSvc", "notify failed: ${e.message}")
        }
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // Returning early leaves an existing channel untouched, and Android does not let an app
        // raise a channel's importance after creation, so changes to these settings reach only
        // devices where the channel does not exist yet.
        if (nm.getNotificationChannel("selderia_calls") != null) return
        val ch = NotificationChannel(
            "selderia_calls",
            "Incoming calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Full-screen prompts for incoming calls"
            setBypassDnd(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(false)
            enableVibration(true)
        }
        nm.createNotificationChannel(ch)
    }
}
