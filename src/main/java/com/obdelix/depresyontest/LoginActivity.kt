package com.obdelix.depresyontest

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth

class LoginActivity : AppCompatActivity() {
    private lateinit var login: LoginManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        supportActionBar!!.title = "Hesabına Giriş Yap"
        val mAuth = FirebaseAuth.getInstance()
        // LoginManager reports success through its auth-state listener, not through go(). A user
        // who is already signed in when the listener attaches is forwarded to MainActivity too.
        login = object : LoginManager(mAuth) {
            override fun isSuccessLogin() {
                startActivity(Intent(applicationContext, MainActivity::class.java))
                // finish() takes this screen off the back stack, so Back from MainActivity does
                // not return to login.
                finish()
            }

            override fun isFailedLogin() {
                // Hides the spinner shown in validateLogin so the user can try again.
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                Toast.makeText(
                    applicationContext,
                    "Hatalı giriş",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        val btnGirisYap = findViewById<Button>(R.id.btnGirisYap)
        btnGirisYap.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                validateLogin()
                btnGirisYap.setBackgroundResource(R.drawable.chat_bgk)
            }

        })
        val tvKayitOlaGit = findViewById<TextView>(R.id.tvKayitOlaGit)
        tvKayitOlaGit.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val toRegister = Intent(this@LoginActivity, RegisterActivity::class.java)
                startActivity(toRegister)
                finish()
            }

        })
    }

    override fun onStart() {
        super.onStart()
        // The listener is attached only while the activity is started. It is removed in onStop, so
        // callbacks do not reach a stopped activity.
        login.onStart()
    }

    override fun onStop() {
        super.onStop()
        login.onStop()
    }



    private fun validateLogin() {
        val etMail = findViewById<EditText>(R.id.etMail)
        val etSifre = findViewById<EditText>(R.id.etSifre)
        // Email is checked before password, so at most one field error appears per tap. go() runs
        // only when both fields are non-empty.
        if (etMail.text.toString().length == 0){
            etMail.error ="Required"
        }else if (etSifre.text.toString().length == 0){
            etSifre.error = "Required"
        }else{
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            login.go(etMail.text.toString(), etSifre.text.toString())
        }
    }
    abstract class LoginManager(private val mAuth: FirebaseAuth) {
        private val mAuthListener =
            FirebaseAuth.AuthStateListener { firebaseAuth: FirebaseAuth ->
                if (firebaseAuth.currentUser != null) {
                    isSuccessLogin()
                }
            }

        fun go(email: String, password: String) {
            mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(OnCompleteListener { complete: Task<AuthResult> ->
                    if (!complete.isSuccessful) {
                        isFailedLogin()
                    }
                })
        }

        abstract fun isSuccessLogin()
        abstract fun isFailedLogin()

        fun onStart() {
            mAuth.addAuthStateListener(mAuthListener)
        }

        fun onStop() {
            mAuth.removeAuthStateListener(mAuthListener)
        }
    }
}
