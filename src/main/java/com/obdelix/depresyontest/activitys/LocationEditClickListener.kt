/*
 * Puts the location area into edit mode on click: the edit button and the displayed text are
 * hidden, and the text field is shown with its save and cancel buttons.
 */
package com.obdelix.depresyontest.activitys

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class LocationEditClickListener(private val btnKonumDuzenle:Button,
                                private val tvKonum:TextView,
                                private val editTextKonum:EditText,
                                private val btnKonumKaydet:Button,
                                private val btnKonumIptal:Button):View.OnClickListener{

    override fun onClick(view: View?) {

        // INVISIBLE keeps each hidden view's layout space, so nearby views stay in place when the
        // modes switch.
        btnKonumDuzenle.visibility = View.INVISIBLE
        tvKonum.visibility = View.INVISIBLE
        editTextKonum.visibility = View.VISIBLE
        btnKonumKaydet.visibility = View.VISIBLE
        btnKonumIptal.visibility = View.VISIBLE

    }

}
