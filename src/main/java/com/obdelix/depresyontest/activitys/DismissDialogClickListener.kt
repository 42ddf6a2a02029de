/*
 * Closes the AlertDialog passed in when the view this listener is attached to is clicked.
 */
package com.obdelix.depresyontest.activitys

import android.app.AlertDialog
import android.view.View

class DismissDialogClickListener(private val mAllertDialog:AlertDialog):View.OnClickListener {

    override fun onClick(view: View?) {
        mAllertDialog.dismiss()
    }

}
