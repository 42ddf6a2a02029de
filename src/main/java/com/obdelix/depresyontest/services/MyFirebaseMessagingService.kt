/*
 * Handles incoming FCM data messages. The bildirim_turu field selects which screen's static open
 * flag to check, and a notification is shown only when that screen is not open. The notification
 * is built from the baslik, icerik and sohbet_odasi_id fields and opens MainActivity in a fresh
 * task. Its notification id and PendingIntent request code both come from a character sum over the
 * room id, so a later message with the same id replaces the shown one. On Android 8 and above the
 * single channel "chanelid" is created again for every notification, with the current title as its
 * name.
 */
package com.obdelix.depresyontest.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.obdelix.depresyontest.MainActivity
import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.activitys.HikayeEkleActivity
import com.obdelix.depresyontest.activitys.ItirafEkleActivity
import com.obdelix.depresyontest.activitys.MessageActivity
import com.obdelix.depresyontest.activitys.ProfilActivity
import com.obdelix.depresyontest.activitys.SohbetOdasiActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService:FirebaseMessagingService(){

    /**
     * A null message, a missing type or an unknown type falls through every branch, and nothing is
     * shown.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {

            val gelenBildirimTuru = remoteMessage?.data?.get("bildirim_turu")
            if(gelenBildirimTuru == "gizliMesaj"){

                if(!mesajActivityKontrolEt()){
                    // The same data fields are read again for each call, and a missing
                    // sohbet_odasi_id makes bildirimGonder throw instead of showing anything.
                    bildirimGonder(remoteMessage?.data?.get("baslik"),remoteMessage?.data?.get("icerik"),remoteMessage?.data?.get("bildirim_turu"),remoteMessage?.data?.get("sohbet_odasi_id"))
                }
            }else if(gelenBildirimTuru == "sohbet"){

                if(!sohbetActivityKontrolEt()){
                    bildirimGonder(remoteMessage?.data?.get("baslik"),remoteMessage?.data?.get("icerik"),remoteMessage?.data?.get("bildirim_turu"),remoteMessage?.data?.get("sohbet_odasi_id"))
                }
            }else if(gelenBildirimTuru == "dert"){

                if(!dertEkleActivityAcikmi()) {
                    bildirimGonder(remoteMessage?.data?.get("baslik"),remoteMessage?.data?.get("icerik"),remoteMessage?.data?.get("bildirim_turu"),remoteMessage?.data?.get("sohbet_odasi_id"))
                }
            } else if (gelenBildirimTuru == "itiraf") {
                if (!itirafEkleActivityAcikmi()){
                    bildirimGonder(remoteMessage?.data?.get("baslik"),remoteMessage?.data?.get("icerik"),remoteMessage?.data?.get("bildirim_turu"),remoteMessage?.data?.get("sohbet_odasi_id"))
                }
            } else if (gelenBildirimTuru == "gizliMesaj2"){
                if(!mesaj2ActivityKontrolEt()){
                    bildirimGonder(remoteMessage?.data?.get("baslik"),remoteMessage?.data?.get("icerik"),remoteMessage?.data?.get("bildirim_turu"),remoteMessage?.data?.get("sohbet_odasi_id"))
                }
            }

        }


    private fun bildirimGonder(baslik : String?,icerik: String?,bildirimTuru: String?,sohbetOdasiId:String?){

        // The room id is checked first because notificationIDolustur indexes into it; a null id
        // throws KotlinNullPointerException before any notification work starts.
        if(sohbetOdasiId==null)
            throw KotlinNullPointerException()
        val notificationId = notificationIDolustur(sohbetOdasiId)
        // aktiviteyi başlatmaya yarar
        val intent = Intent(this,MainActivity::class.java)
        // yeni görev olarak başlat, önceki görevi temizle
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        if(bildirimTuru==null)
            throw  KotlinNullPointerException()

        // Each extra uses its own value as its key, so type "sohbet" is stored under the key
        // "sohbet", and a reader has to know the value in order to look it up.
        intent.putExtra(bildirimTuru,bildirimTuru)
        intent.putExtra(sohbetOdasiId,sohbetOdasiId)

        // The notification's own id is the request code, so FLAG_UPDATE_CURRENT updates only the
        // notification that this one replaces, and earlier ones keep their own extras.
        val pendingIntent:PendingIntent=  PendingIntent.getActivity(this,notificationId,
                intent,PendingIntent.FLAG_UPDATE_CURRENT)

        // android 8 ve üzerinde bildirim göndermek için
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            // Recreating a channel that already exists can update its name and description but not
            // its importance, so the channel's name and description follow the latest message.
            val notificationChannel =NotificationChannel("chanelid",baslik,NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel.description = icerik
            val notificationManager= getSystemService(NotificationManager :: class.java)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // setOnlyAlertOnce stops the sound from playing again when a notification with the same id
        // is updated, and setAutoCancel dismisses the notification when it is tapped.
        val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this,"chanelid")
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setLargeIcon(BitmapFactory.decodeResource( this.resources ,R.mipmap.ic_launcher_round))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentTitle(baslik)
                .setContentText(icerik)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)

        // bildirimi göster
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Because the id is derived from the room id, a notification for a room whose id gives the
        // same sum replaces the one already shown instead of stacking a new entry.
        notificationManager.notify(notificationId,notificationBuilder.build())
    }

    /**
     * Each of these checks returns a static flag held by a screen; true means the screen is open,
     * so onMessageReceived shows no notification.
     */
    private fun sohbetActivityKontrolEt(): Boolean{

        if(SohbetOdasiActivity.sohbetActivityAcikmi){
            return true
        }else{
            return false
        }
    }

    private fun mesajActivityKontrolEt(): Boolean{

        if(MessageActivity.mesajActivityAcikmi){
            return true
        }else{
            return false
        }
    }

    private fun mesaj2ActivityKontrolEt(): Boolean {

        if (ProfilActivity.mesaj2ActivityAcikmi) {
            return true
        } else
            return false
    }

    /**
     * The dert type is suppressed by the flag on HikayeEkleActivity.
     */
    private fun dertEkleActivityAcikmi():Boolean{
        if(HikayeEkleActivity.dertEkleActivityAcikmi){
            return true
        }else{
            return false
        }
    }

    private fun itirafEkleActivityAcikmi():Boolean{
        if(ItirafEkleActivity.itirafEkleActivityAcikmi){
            return true
        }else{
            return false
        }
    }

    // sohbet odası kimliğinin 4..8 karakterlerinin toplamı
    private fun notificationIDolustur(sohbetodasiID: String): Int {

        // Adds the char codes at indices 4 to 8 inclusive, so "abcd12345" gives 49+50+51+52+53 =
        // 255. An id shorter than nine characters throws StringIndexOutOfBoundsException, and
        // different rooms with the same sum get the same id.
        var toplamaDeger: Int = 0
        for (i in 4..8) {
            toplamaDeger += sohbetodasiID.get(i).toInt()
        }
        return toplamaDeger

    }
}
