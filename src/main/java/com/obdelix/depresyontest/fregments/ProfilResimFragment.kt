/*
 * Shows a two-choice dialog for a profile picture: the gallery text starts an image content picker
 * and the camera text starts an image-capture activity. Each answer returns through
 * onActivityResult, is told apart by its request code, and is passed to the host activity through
 * the listener captured in onAttach before the dialog closes.
 */
package com.obdelix.depresyontest.fregments

import android.app.Activity
import android.app.DialogFragment
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.billingclient.api.Purchase
import com.obdelix.depresyontest.R

/**
 * Dialog that lets the user pick a profile image from the gallery or the camera, and hands the
 * resulting Uri, or the camera's Bitmap, to the host activity.
 */
class ProfilResimFragment : DialogFragment() {

    private lateinit var tvGaleridenSec: TextView
    private lateinit var tvKameradanSec: TextView
    /**
     * Set in onAttach from the host activity, so the result branches below can call it without a
     * null check.
     */
    private lateinit var mProfilResimListener: OnProfilResimListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view = inflater.inflate(R.layout.fragment_profil_resim, container, false)


        tvGaleridenSec = view.findViewById(R.id.tvGaleridenfoto)
        tvKameradanSec = view.findViewById(R.id.tvKameradanFoto)

        tvGaleridenSec.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            // Request code 100 marks the gallery result in onActivityResult.
            startActivityForResult(intent, 100)
        }
        tvKameradanSec.setOnClickListener {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Request code 200 marks the camera result in onActivityResult.
            startActivityForResult(intent, 200)
        }
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a missing result Intent matches neither branch, so nothing is
        // reported and the dialog stays open.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            val resimYolu: Uri? = data.data
            this.mProfilResimListener.getResimYolu(resimYolu)
            this.dismiss()
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK && data != null) {
            // The camera returns its picture as a Bitmap in the "data" extra, with no Uri.
            this.mProfilResimListener.getResimBitmap(data.extras?.get("data") as Bitmap?)
            this.dialog.dismiss()
        }
    }

    override fun onAttach(context: Context?) {
        // The host activity must implement OnProfilResimListener or this cast throws while the
        // dialog attaches. It runs before super.onAttach.
        mProfilResimListener = activity as OnProfilResimListener
        super.onAttach(context)
    }

    /**
     * Only getResimYolu and getResimBitmap are called from this dialog.
     */
    interface OnProfilResimListener{
        fun getResimYolu(resimPath: Uri?)
        fun getResimBitmap(resimBitmap: Bitmap?)
        fun onPurchasesUpdated( responseCode: Int, purchases: List<Purchase>?)
    }
}
