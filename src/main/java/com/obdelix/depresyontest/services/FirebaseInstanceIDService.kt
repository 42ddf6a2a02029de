/*
 * When the instance ID token is refreshed, this service reads the new token and, if a user is
 * signed in, writes it under Users/<uid>/mesajToken in the Realtime Database.
 */
package com.obdelix.depresyontest.services

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class FirebaseInstanceIDService: FirebaseInstanceIdService(){

    override fun onTokenRefresh() {
        val refreshToken: String? = FirebaseInstanceId.getInstance().token
        veriTabaninaKaydet(refreshToken)
    }

    private fun veriTabaninaKaydet(refreshToken: String?) {

        /*
        Kullanıcı oturum bilgilerini çekiyoruz
         */
        val firebaseKullanici: FirebaseUser? = FirebaseAuth.getInstance().currentUser
        // With no signed-in user nothing is written, so this refreshed token is not stored
        // anywhere by this method.
        if (firebaseKullanici != null) {
            val veritabaniRef: DatabaseReference = FirebaseDatabase.getInstance().reference
            val kullaniciUUID = FirebaseAuth.getInstance().currentUser?.uid!!

            // A null token written with setValue deletes the mesajToken node, because the Realtime
            // Database treats a null write as a removal.
            veritabaniRef.child("Users").child(kullaniciUUID).child("mesajToken").setValue(refreshToken)
        }
    }
}
