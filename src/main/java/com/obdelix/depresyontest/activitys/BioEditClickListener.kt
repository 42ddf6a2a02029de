/*
 * Switches the bio area from display mode to edit mode on click: the edit button and the bio text
 * are hidden, and the text field is shown with its save and cancel buttons.
 */
package com.obdelix.depresyontest.activitys

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class BioEditClickListener(
    private val btnBioDuzenle : Button, private val tvBio : TextView,
    private val editTextBio : EditText, private val btnBioKaydet : Button,
    private val btnBioIptal : Button) : View.OnClickListener {

    override fun onClick(view: View?) {

        btnBioDuzenle.visibility = View.INVISIBLE
        tvBio.visibility = View.INVISIBLE
        editTextBio.visibility = View.VISIBLE
        btnBioKaydet.visibility = View.VISIBLE
        btnBioIptal.visibility = View.VISIBLE

    }

}
