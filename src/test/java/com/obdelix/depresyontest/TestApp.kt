package com.obdelix.depresyontest

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What Android does before the app's code runs, and the steps the tests share. */
object TestApp {
    /** Creates the manifest's content providers, which Robolectric leaves undone. */
    fun boot() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.obdelix.depresyontest.com.squareup.picasso")
    }

    /** Runs what the app and the stand-ins posted to the main thread. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The launcher intent, as the home screen builds it from the manifest. */
    fun launcherIntent(): Intent {
        val context = RuntimeEnvironment.getApplication()
        return context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    }

    /** An account with its Users record, signed in: the state that registration leaves. */
    fun signUp(email: String, name: String, gender: String = "Erkek", extra: Map<String, Any> = emptyMap()): String {
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, "parola1")
        val uid = auth.currentUser!!.uid
        val user = hashMapOf<String, Any>("userid" to uid, "email" to email, "name" to name, "gender" to gender,
            "yas" to "1990/3/5", "thumbImage" to "", "bio" to "", "yasadigiyer" to "", "mesajDurumu" to "Herkes",
            "bildirimGizliMesaj" to "acik", "bildirimDertKosesi" to "kapali", "kayittarihi" to 1L)
        user.putAll(extra)
        FirebaseDatabase.getInstance().reference.child("Users").child(uid).setValue(user)
        idle()
        return uid
    }

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** The value stored at path now, as the database hands it out. */
    fun read(path: String): Any? {
        var value: Any? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) { value = p0.value }
            override fun onCancelled(p0: DatabaseError) {}
        })
        idle()
        return value
    }
}
