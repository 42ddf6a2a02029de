/*
 * Registers a new account from a form of email, name, password entered twice, a gender chosen in a
 * spinner and a birth date chosen in a date picker. The create button checks these in a fixed
 * order, then creates a Firebase Auth user and writes a UserModel under Users/<uid> in the
 * Realtime Database. Gender, birth date and age are kept in fields that the spinner and picker
 * listeners set and that the button handler and the auth callback read later. A verification email
 * is sent and a dialog is shown only after the database write succeeds, and the dialog's button
 * opens MainActivity. A progress bar is shown when the request starts and is hidden on each
 * failure path and once auth succeeds.
 */
package com.obdelix.depresyontest

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.obdelix.depresyontest.models.GetTimeAgo
import com.obdelix.depresyontest.models.UserModel
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import java.util.Calendar

class RegisterActivity : AppCompatActivity() {

    /**
     * Stays empty until the spinner selects position 1 or 2, and the create button will not go on
     * while it is empty.
     */
    private var mCinsiyet = ""
    /**
     * Age text from GetTimeAgo.age for the picked birth date. It is set only in onDateSet and is
     * sent as UserModel.age.
     */
    private var mYas =""
    private var mName =""
    private var mNameFormat =""
    /**
     * Birth date as year/month/day, stored into UserModel.yas. While it is empty no date has been
     * picked, and registration is blocked.
     */
    var mDogumTarihi : String = ""
    private var ePosta = ""
    /**
     * This is lateinit and is assigned in onCreate. dialogOnayPosta reads its current text for the
     * message, so that method must run after onCreate.
     */
    private lateinit var regEmail  : EditText

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // The up arrow enabled here is handled in onOptionsItemSelected. The !! throws if the
        // theme provides no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Yeni Hesap Oluştur"

        // Attaches the gender listener before any click can happen, so mCinsiyet is current when
        // the button handler reads it.
        cinsiyet()
        val yeniUyeOlustur = findViewById<Button>(R.id.reg_create_btn)
        val buttonDogumTarihi = findViewById<Button>(R.id.buttonDogumTarihiAyarla)
        buttonDogumTarihi.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The dialog opens on today's date every time, not on the date picked before.
                val now = Calendar.getInstance()
                val onDateSetListener = object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(datePicker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {

                        // The picker's values are put into a Calendar and read back, which gives
                        // the same year, zero-based month and day.
                        val calendar = Calendar.getInstance()

                        calendar.set(Calendar.YEAR, year)
                        calendar.set(Calendar.MONTH, month)
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                        val selectedMonthOfYear = calendar.get(Calendar.MONTH)
                        val selectedYear = calendar.get(Calendar.YEAR)
                        val selectedDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)

                        val strSelectedYear = selectedYear.toString()
                        // Calendar months start at 0, so 1 is added. Picking 5 March 1990 gives
                        // month = 2, stores "1990/3/5" and shows "5/3/1990", with no zero padding.
                        val strSelectedMonthOfYear = (selectedMonthOfYear + 1).toString()
                        val strSelectedDayOfMonth = selectedDayOfMonth.toString()
                        mDogumTarihi = "$strSelectedYear/$strSelectedMonthOfYear/$strSelectedDayOfMonth"
                        // Receives the zero-based month exactly as the picker gave it. The !!
                        // throws if age returns null.
                        mYas = GetTimeAgo.age(selectedYear, selectedMonthOfYear, selectedDayOfMonth)!!
                        val tvDogumTarihi = findViewById<TextView>(R.id.tvDogumTarihi)
                        tvDogumTarihi.text = "$strSelectedDayOfMonth/$strSelectedMonthOfYear/$strSelectedYear"
                    }

                }
                val datePickerDialog = DatePickerDialog(this@RegisterActivity,
                    onDateSetListener ,
                    now.get(Calendar.YEAR) ,
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH)
                )
                datePickerDialog.show()
            }
        })

        regEmail = findViewById<EditText>(R.id.reg_email)
        val regIsim = findViewById<EditText>(R.id.reg_name)
        val regPassword = findViewById<EditText>(R.id.reg_password)
        val regAgainPassword = findViewById<EditText>(R.id.reg_again_password)

        mName = regIsim.text.toString()
        ePosta = regEmail.text.toString()

        yeniUyeOlustur.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view: View?) {

                // Checks run in this order: email pattern, gender, birth date, name, empty fields,
                // password match. Only the first failing check shows its toast, and then nothing
                // is sent.
                if (isValidEmail(regEmail.text.toString())) {

                    if (mCinsiyet == "") {
                        Toast.makeText(this@RegisterActivity,
                                       "Cinsiyetinizi Belirlemediniz!",
                                                            Toast.LENGTH_SHORT).show()
                    }
                    else {

                        if (mDogumTarihi == "") {
                            Toast.makeText(this@RegisterActivity,
                                           "Doğum Tarihinizi Girin!",
                                                               Toast.LENGTH_SHORT).show()
                        }
                        else {

                            if (regIsim.text.length < 1) {
                                Toast.makeText(this@RegisterActivity,
                                               "Kullanıcı Adı Belirlemediniz!",
                                                                    Toast.LENGTH_SHORT).show()
                            } else if (regEmail.text.length < 1 || regPassword.text.length < 1
                                                                || regAgainPassword.text.length < 1) {
                                Toast.makeText(this@RegisterActivity,
                                               "Boş Alanları Doldurun",
                                                            Toast.LENGTH_SHORT).show()
                            } else {
                                if (regPassword.text.toString() !=
                                    regAgainPassword.text.toString()) {

                                    Toast.makeText(this@RegisterActivity,
                                                   "Şifreler Aynı Değil",
                                                                Toast.LENGTH_SHORT).show()
                                }
                                else {
                                    // The name is passed as typed and is trimmed later, when the
                                    // record is built.
                                    yeniUyeKayit(regEmail.text.toString(),
                                                 regPassword.text.toString(),
                                                 regIsim.text.toString(),
                                                 mYas,
                                                 mCinsiyet)
                                    // Runs right after the request starts. The auth callback
                                    // arrives later on the main thread, so the bar stays visible
                                    // until one of that callback's branches hides it.
                                    progressBarGoster()
                                }
                            }
                        }
                    }
                }
                else
                {
                    Toast.makeText(this@RegisterActivity,
                                   "Lütfen geçerli bir email  giriniz",
                                                        Toast.LENGTH_SHORT).show()

                }



            }

        })
        
    }
    /**
     * Creates the auth account. On success it builds the record from the passed values,
     * mDogumTarihi and fixed defaults, then writes it under Users, keyed by the new uid.
     */
    private fun yeniUyeKayit(mail : String , sifre: String ,
                             isim : String, yas : String, cinsiyet : String) {

        FirebaseAuth.getInstance().createUserWithEmailAndPassword(mail, sifre)
            .addOnCompleteListener(object : OnCompleteListener<AuthResult> {

                override fun onComplete(task: Task<AuthResult>) {
                    if (task.isSuccessful) {

                        progressBarGizle()

                        mNameFormat = isim

                        val User:UserModel = UserModel()
                        // Removes leading and trailing characters up to and including space, so "
                        // Ali " becomes "Ali".
                        User.name = mNameFormat.trim { it <= ' ' }
                        User.email = mail
                        User.password = ""
                        User.bio = ""
                        User.gender = cinsiyet
                        User.age = yas
                        User.yas = mDogumTarihi
                        User.thumbImage = ""
                        User.bildirimDertKosesi = "kapali"
                        User.bildirimGizliMesaj ="acik"
                        User.mesajToken = ""
                        User.yasadigiyer = ""
                        User.mesajDurumu = "Herkes"
                        User.userid = FirebaseAuth.getInstance().currentUser?.uid
                        // Registration time in epoch milliseconds.
                        User.kayittarihi = System.currentTimeMillis()

                        // The uid belongs to the user that createUserWithEmailAndPassword has just
                        // signed in. The !! throws if no user is signed in.
                        FirebaseDatabase.getInstance().getReference().child("Users")
                            .child(FirebaseAuth.getInstance().currentUser?.uid!!).setValue(User)
                            .addOnCompleteListener(object : OnCompleteListener<Void>
                            {
                                override fun onComplete(task: Task<Void>) {
                                    if (task.isSuccessful) {

                                        // The verification mail and the dialog start only after
                                        // the record is saved, so the dialog's button leads on
                                        // with the profile already stored.
                                        onayMailiGonder()
                                        dialogOnayPosta()

                                        Toast.makeText(this@RegisterActivity,
                                                       "Hesap Oluşturuldu",
                                                                     Toast.LENGTH_SHORT).show()
                                    }
                                    else {
                                        progressBarGizle()
                                        Toast.makeText(this@RegisterActivity,
                                                       "Kayıt Yapılırken Sorun oluştu",
                                                                    Toast.LENGTH_SHORT).show()

                                        // Signs the new user out, because no profile record was
                                        // written for them.
                                        FirebaseAuth.getInstance().signOut()
                                    }
                                }
                            })
                    }
                    else {
                        progressBarGizle()
                        Toast.makeText(this@RegisterActivity,
                                       "Bu e-mail sistemimizde kayıtlı",
                                                        Toast.LENGTH_SHORT).show()
                        // On any failed account creation, starts a fresh copy of this screen and
                        // finishes this one, which clears the form.
                        startActivity(Intent(applicationContext,
                                             RegisterActivity::class.java))
                        finish()
                    }
                }
            })
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    fun dialogOnayPosta() {

        // The parent is null because the inflated view is placed into the dialog, not into the
        // activity layout.
        val mDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_mail_onay, null)

        val mBuilder = AlertDialog.Builder(this).setView(mDialogView)
        val mAlertDialog = mBuilder.show()

        val buttonTamam = mDialogView.findViewById<Button>(R.id.buttonOnayTamam)
        val tvOnay  = mDialogView.findViewById<TextView>(R.id.tvOnayMetin)

        // Shows the email field's current text, which is the address the account was created with
        // unless the field was edited meanwhile.
        tvOnay.text = "E-posta adresini onaylamak ve  hesabını güvene almak için " + regEmail.text.toString() + " adresine gönderdiğimiz e-postadaki bağlantıya tıkla"

        buttonTamam.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // Passes an extra whose key and value are both "yeniKayit". finish then removes
                // the register screen from the back stack.
                startActivity(Intent(applicationContext,
                                     MainActivity::class.java).putExtra("yeniKayit", "yeniKayit"))
                finish()

            }
        })
        mAlertDialog.show()
    }

    private fun isValidEmail(kontrolEdilecekMail: String): Boolean {
        // Matches the whole string against Android's address pattern, so an empty string fails.
        return Patterns.EMAIL_ADDRESS.matcher(kontrolEdilecekMail).matches()
    }

    fun onayMailiGonder() {

        // With no signed-in user, the ?. calls do nothing and no toast appears.
        FirebaseAuth.getInstance().currentUser?.sendEmailVerification()?.addOnCompleteListener(object : OnCompleteListener<Void?> {
            override fun onComplete(task: Task<Void?>) {
                if (task.isSuccessful) {
                    Toast.makeText(this@RegisterActivity , "Size gönderdiğimiz Maili onaylayın" , Toast.LENGTH_SHORT).show()
                }else{
                    Toast.makeText(this@RegisterActivity , "Onay maili gönderilirken hataoluştu" , Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Looks the bar up by id on each call. It is used on every failure path and once auth
     * succeeds.
     */
    fun progressBarGizle() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
    }

    private fun progressBarGoster() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
    }

    /**
     * Position 0 maps to an empty string, which the create button treats as no gender chosen.
     * Positions above 2 leave mCinsiyet unchanged.
     */
    private fun cinsiyet() {

        val spinner = findViewById<Spinner>(R.id.reg_gender)

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {

                when (position) {
                      0 -> mCinsiyet = ""
                      1 -> mCinsiyet = "Kadın"
                      2 -> mCinsiyet = "Erkek"
                }
            }
            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }

        }
    }


    /**
     * The home arrow opens LoginActivity and closes this screen. For every item, the result still
     * comes from the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            android.R.id.home -> {
                startActivity(Intent(this , LoginActivity::class.java))
                finish()
            }

            else -> {

            }
        }
        return super.onOptionsItemSelected(item)
    }



}
