/*
 * Closes the AlertDialog given at construction whenever the view it is attached to is clicked.
 */
package com.obdelix.depresyontest.activitys

import android.app.AlertDialog
import android.view.View

internal class DismissClickListener(private val alertDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        alertDialog.dismiss()
    }
}
