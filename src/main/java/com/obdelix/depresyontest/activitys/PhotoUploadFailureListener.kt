/*
 * Shows a short toast on the activity held by UploadResimValueListener when a photo upload fails;
 * the exception is not shown or logged.
 */
package com.obdelix.depresyontest.activitys

import android.widget.Toast
import com.google.android.gms.tasks.OnFailureListener

class PhotoUploadFailureListener(private val uploadListener: UploadResimValueListener): OnFailureListener {

    override fun onFailure(p0: java.lang.Exception) {
        Toast.makeText(uploadListener.activity, "Fotoğraf yüklenirken hata oluştu",
            Toast.LENGTH_SHORT).show()
    }

}
