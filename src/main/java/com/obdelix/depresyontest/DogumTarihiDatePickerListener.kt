package com.obdelix.depresyontest

import android.app.DatePickerDialog
import android.widget.DatePicker
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import java.util.Calendar

internal object DogumTarihiDatePickerListener : DatePickerDialog.OnDateSetListener{
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        // Calendar months are zero-based, hence the +1. For example, 2000, 0, 5 is stored as
        // "2000/1/5", without zero padding.
        val mon = calendar.get(Calendar.MONTH)
        val year = calendar.get(Calendar.YEAR)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val dogumTarihi = "$year/${mon + 1}/$day"
        // Written to Users/<uid>/yas. Throws if no user is signed in.
        FirebaseDatabase.getInstance().reference.child("Users").child(FirebaseAuth.getInstance().currentUser?.uid!!).child("yas").setValue(dogumTarihi)

    }
}
