/*
 * Receives Firebase push messages and token refreshes, and tracks whether the app process is in
 * the foreground by observing ProcessLifecycleOwner. When a push arrives while the app is visible,
 * the fragment stored in the shared companion field decides the result: the two memo fragments
 * reload their own data, and any other fragment gets a short-lived alert dialog. When the app is
 * not visible, a system notification that opens MainActivity is posted instead. Each new token is
 * sent straight to the server together with the stored user sequence.
 */
package gartavia.com.randomchat.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.android.volley.Response
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.http.HttpClient
import com.gartavia.rnd_and.dialog.RNDAlertClickListener
import com.gartavia.rnd_and.dialog.RNDAlertDialog
import com.gartavia.rnd_and.ui.home.memo.MemoDetailListFragment
import com.gartavia.rnd_and.ui.home.memo.MemoListFragment
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.labters.lottiealertdialoglibrary.DialogTypes

import gartavia.com.randomchat.MainActivity
import gartavia.com.randomchat.R

import java.util.Timer
import java.util.TimerTask

class PushService : FirebaseMessagingService(), LifecycleObserver {

    /**
     * Set by the ON_START and ON_STOP callbacks and false until the first ON_START, so a push that
     * arrives before then takes the notification path.
     */
    private var isAppInForeground = false

    companion object {
        private const val TAG = "PushService"
        /**
         * Process-wide static shared with the fragments that register themselves, and never
         * cleared here; whichever fragment registered last decides how a foreground push is shown.
         */
        @JvmField
        var currentFragment: Fragment? = null

        fun setCurrentFragment(fragment: Fragment) {
            currentFragment = fragment
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Paired with the removal in onDestroy, so the foreground flag is only updated while this
        // service instance exists.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onForegroundStart() {
        isAppInForeground = true

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onForegroundStop() {
        isAppInForeground = false
    }

    /**
     * Bound to the main looper and fed one empty message, so the dialog is built and shown on the
     * main thread whichever thread called this method.
     */
    fun uiDataLoadHandler() {
        val receivedMemoDialogHandler: Handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)

                // With no registered fragment the message is dropped silently and no dialog
                // appears.
                val fragment = currentFragment ?: return
                val builder: RNDAlertDialog.Builder = RNDAlertDialog.Builder(fragment.requireActivity(), DialogTypes.TYPE_SUCCESS)
                    .setTitle("쪽지 도착")
                    .setDescription("새로운 쪽지가 수신되었습니다.")
                    .setPositiveListener(object : RNDAlertClickListener {
                        override fun onClick(dialog: RNDAlertDialog) {
                            dialog.dismiss()
                        }
                    })

                val memoReceivedDialog: RNDAlertDialog = builder.build()
                memoReceivedDialog.show()

                // Dismiss the dialog automatically after one second
                val timer = Timer()
                // Runs 1000 ms after scheduling on the Timer's own thread; the timer cancels
                // itself after the single dismissal, so it never fires a second time.
                timer.schedule(object : TimerTask(){
                    override fun run() {
                        memoReceivedDialog.dismiss()
                        timer.cancel()
                    }
                }, 1000)

            }
        }
        receivedMemoDialogHandler.obtainMessage().sendToTarget()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        Log.d(TAG, "onMessageReceived=========>")

        if(isAppInForeground) {
            val fragment : Fragment? = currentFragment
            // The memo screens refresh their own lists instead of showing the generic dialog.
            if(fragment is MemoListFragment) {
                fragment.uiDataLoadHandler()

            } else if(fragment is MemoDetailListFragment){
                fragment.uiDataLoadHandler()
            } else {
                uiDataLoadHandler()
            }

        } else {
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP brings back an existing MainActivity instead of stacking a new one on top,
            // and the whole RemoteMessage rides along as the "Notification" extra.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("Notification", remoteMessage)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every push and
            // replaces its extras with the latest message.
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // "Notification" is used as the channel id for this notification.
            val builder = NotificationCompat.Builder(this,"Notification")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("쪽지 도착")
                .setContentText("새로운 쪽지가 수신되었습니다.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(false)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)

            val notificationManager : NotificationManager =  getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // The fixed id 0 makes each new push replace the previous notification rather than add
            // another.
            notificationManager.notify(0,builder.build())
        }

    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: " + token)
        sendRegistrationToServer(token)
    }

    private fun sendRegistrationToServer(token: String) {
        val path = "/service/init.json"
        // Builds the JSON body by string formatting, inserting the token unescaped and fixing
        // requestSeq at "0"; %d requires getUserSeq to return an integer type.
        val params = String.format("{\"user_seq\":\"%d\",\"push_token\":\"%s\",\"requestSeq\":\"0\"}", CommonData.getUserSeq(), token)
        // The response is only logged, and this method makes no retry.
        HttpClient(this, path, params, Response.Listener { response ->
            Log.d("TAGTest", response.toString())
        }).requestNoDialogGet()

    }
}
