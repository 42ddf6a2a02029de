/*
 * Leaves message-status edit mode without saving anything. It shows the edit button and both
 * status texts again, and hides the save button, the cancel button and the spinner, undoing each
 * change MessageStatusEditClickListener makes.
 */
package com.obdelix.depresyontest.activitys

import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

class MessageStatusCancelClickListener(private val btnMesajDurumuDuzenle:Button,
                                       private val tvMesajDurumu: TextView,
                                       private val tvMesajAyarlariMetin:TextView,
                                       private val btnMesajDurumuKaydet:Button,
                                       private val btnMesajDurumuIptal:Button,
                                       private val spinnerMesaj:Spinner) : View.OnClickListener {

    override fun onClick(view: View?) {

        btnMesajDurumuDuzenle.visibility = View.VISIBLE
        tvMesajDurumu.visibility = View.VISIBLE
        tvMesajAyarlariMetin.visibility = View.VISIBLE
        btnMesajDurumuKaydet.visibility = View.INVISIBLE
        btnMesajDurumuIptal.visibility = View.INVISIBLE
        // The spinner is only hidden and its selection is not reset, so it still shows its last
        // choice when edit mode opens again.
        spinnerMesaj.visibility = View.INVISIBLE

    }

}
