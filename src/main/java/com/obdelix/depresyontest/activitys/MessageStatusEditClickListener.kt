/*
 * Enters message-status edit mode on click: the edit button and the two status texts are hidden,
 * and the spinner appears with its save and cancel buttons.
 */
package com.obdelix.depresyontest.activitys

import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

class MessageStatusEditClickListener(private val btnMesajDurumuDuzenle:Button,
                                     private val tvMesajDurumu: TextView,
                                     private val tvMesajAyarlariMetin:TextView,
                                     private val btnMesajDurumuKaydet:Button,
                                     private val btnMesajDurumuIptal:Button,
                                     private val spinnerMesaj:Spinner):View.OnClickListener{

    override fun onClick(view: View?) {

        // Each of the six views gets the opposite state to the one
        // MessageStatusCancelClickListener sets, so the two listeners toggle the same group back
        // and forth.
        btnMesajDurumuDuzenle.visibility = View.INVISIBLE
        tvMesajDurumu.visibility = View.INVISIBLE
        tvMesajAyarlariMetin.visibility = View.INVISIBLE
        btnMesajDurumuKaydet.visibility = View.VISIBLE
        btnMesajDurumuIptal.visibility = View.VISIBLE
        spinnerMesaj.visibility = View.VISIBLE

    }

}
