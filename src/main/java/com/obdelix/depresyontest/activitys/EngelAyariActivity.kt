/*
 * Shows the block and report settings screen for one chat partner, whose id, display name and
 * anonymous-side id come in as intent extras. onCreate copies those extras into fields, then
 * starts one-shot Firebase Realtime Database reads that fill in the name, the subscription flags,
 * the block state and the profile picture as their callbacks arrive. Button handlers write
 * straight to the database: block entries under kullanicilarinEngelListesi, a nickname under Chat,
 * complaints under sikayet, and conversation removal under okunmamisMesaj and konusmalar. Every
 * read and write is keyed by the signed-in user's uid, so a signed-in user is assumed throughout.
 */
package com.obdelix.depresyontest.activitys

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.models.AbonelikHesapla
import com.obdelix.depresyontest.models.UserModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso

/**
 * Most methods read the three id fields, so bundel must run before any query is built or the paths
 * would use empty strings.
 */
class EngelAyariActivity : AppCompatActivity() {
    /**
     * The partner's user key; used as the Users query key and as the path segment for chat, block,
     * complaint and conversation nodes.
     */
    private var mKarsimdakiID = ""
    private var mKarsimdakiName = ""
    /**
     * The id of whichever side of the chat is anonymous. Comparing it with the partner id or the
     * current uid decides who is hidden and what may be edited or deleted.
     */
    private var mAnonimID = ""
    private var tumEngellediklerim: ArrayList<String>? = null
    /**
     * Starts false and becomes true only after the Users read in uyelikDurumum returns, so a click
     * handled before then is treated as "no subscription".
     */
    var uyelikDurumu = false
    /**
     * Null until aboneOku's callback runs; the value "acik" opens nickname editing to everyone,
     * whatever uyelikDurumu says.
     */
    var mAboneKey: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_engel_ayari)

        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.engel_ayarlari)


        // The reads started below complete in any order. Each callback updates only its own views
        // or fields, so none of them depends on another having finished.
        bundel()
        kullanicininAdiniYazdir()
        aboneOku()
        uyelikDurumum()
        konusmayiKarsiTaraftanSil()
        buttonlar()
        engelListemiKontrolEt()
        profilResmi()

    }

    /**
     * Loads the partner's Users record. When the partner is the anonymous side, it shows only a
     * gender default icon and the nickname-edit icon, so no photo is loaded. Otherwise it loads
     * thumbImage with Picasso, resized to 100x100 and center-cropped, with the gender icon as
     * placeholder. A gender other than "Erkek" or "Kadın" leaves the image as the layout set it.
     */
    private fun profilResmi() {
        val profileImage = findViewById<ImageView>(R.id.imProfilImage)
        val reference = FirebaseDatabase.getInstance().reference.child("Users")
        reference.orderByKey().equalTo(mKarsimdakiID)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {


                }

                override fun onDataChange(p0: DataSnapshot) {

                    for (postSnapshot in p0.children) {
                        val data = postSnapshot.getValue(
                            UserModel::class.java
                        )
                        // The edit icon made visible here is the same view that buttonlar wires up
                        // for entering a nickname.
                        if (mAnonimID == mKarsimdakiID) {
                            findViewById<ImageView>(R.id.btn_isim_yaz).visibility = View.VISIBLE
                            if (data?.gender == "Erkek") {
                                profileImage.setImageResource(R.drawable.usericon)
                            }

                            if (data?.gender == "Kadın") {
                                profileImage.setImageResource(R.drawable.usericonkadin)
                            }
                        } else {

                            // An empty thumbImage falls through to the static gender icon instead
                            // of a Picasso load.
                            if (data?.thumbImage != "") {

                                if (data?.gender == "Erkek") {
                                    Picasso.get().load(data?.thumbImage)
                                        .placeholder(R.drawable.usericon).resize(100, 100)
                                        .centerCrop()
                                        .into(profileImage)
                                }

                                if (data?.gender == "Kadın") {
                                    Picasso.get().load(data?.thumbImage)
                                        .placeholder(R.drawable.usericonkadin).resize(100, 100)
                                        .centerCrop()
                                        .into(profileImage)
                                }

                            } else {
                                if (data?.gender == "Erkek") {
                                    profileImage.setImageResource(R.drawable.usericon)
                                }

                                if (data?.gender == "Kadın") {
                                    profileImage.setImageResource(R.drawable.usericonkadin)
                                }
                            }
                        }
                    }
                }
            })

    }

    /**
     * Wires the screen's buttons. The nickname editor swaps tv_name and the edit icon for the
     * EditText plus Save and Cancel buttons, and Save or Cancel swaps them back.
     */
    private fun buttonlar() {
        val btnEngelle = findViewById<Button>(R.id.btn_engelle)
        val btnEngeliKaldir = findViewById<Button>(R.id.btn_engeli_kaldir)
        val btnIptal = findViewById<Button>(R.id.btn_isim_yaz_iptal)
        val btnKonusmayiSil = findViewById<Button>(R.id.btn_konusmayi_sil)
        val tvName = findViewById<TextView>(R.id.tv_name)
        val imIsimYaz = findViewById<ImageView>(R.id.btn_isim_yaz)
        val btnKaydet = findViewById<Button>(R.id.btn_isim_kaydet)
        val etIsimYaz = findViewById<EditText>(R.id.et_isim_yaz)


        btnEngelle.setOnClickListener {
            mShowPopupEngelle()
        }

        // The UI switches back to the unblocked state right away, without waiting for the database
        // removal to finish.
        btnEngeliKaldir.setOnClickListener {

            engeliKaldir()

            btnEngeliKaldir.visibility = View.INVISIBLE
            btnEngelle.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_engellendi).visibility = View.INVISIBLE
        }

        // Editing is allowed when the global "abone" flag is "acik", or otherwise only when
        // uyelikDurumu is true. For example, with mAboneKey "kapali" and uyelikDurumu false, the
        // user sees the "Aboneliğiniz yok" toast.
        imIsimYaz.setOnClickListener {
            if (mAboneKey == "acik") {
                tvName.visibility = View.INVISIBLE
                imIsimYaz.visibility = View.INVISIBLE
                etIsimYaz.visibility = View.VISIBLE
                btnKaydet.visibility = View.VISIBLE
                btnIptal.visibility = View.VISIBLE
            } else {
                if (!uyelikDurumu) {
                    Toast.makeText(this, "Aboneliğiniz yok", Toast.LENGTH_SHORT).show()
                } else {
                    tvName.visibility = View.INVISIBLE
                    imIsimYaz.visibility = View.INVISIBLE
                    etIsimYaz.visibility = View.VISIBLE
                    btnKaydet.visibility = View.VISIBLE
                    btnIptal.visibility = View.VISIBLE
                }
            }

        }

        // Saves whatever text is in the field, an empty string included, then refreshes the label
        // through kullanicininAdiniYazdir.
        btnKaydet.setOnClickListener {

            tvName.visibility = View.VISIBLE
            imIsimYaz.visibility = View.VISIBLE
            etIsimYaz.visibility = View.INVISIBLE
            btnKaydet.visibility = View.INVISIBLE
            btnIptal.visibility = View.INVISIBLE


            // The nickname is stored per viewer: Chat/<current uid>/<partner
            // id>/gizliKisiTakmaAdi, so each user keeps their own label for the hidden person.
            val kaydet =
                FirebaseDatabase.getInstance().reference.child("Chat")
                    .child(FirebaseAuth.getInstance().currentUser?.uid!!).child(mKarsimdakiID)
                    .child("gizliKisiTakmaAdi")
            kaydet.setValue(etIsimYaz.text.toString())

            kullanicininAdiniYazdir()
        }


        btnIptal.setOnClickListener {
            tvName.visibility = View.VISIBLE
            imIsimYaz.visibility = View.VISIBLE
            etIsimYaz.visibility = View.INVISIBLE
            btnKaydet.visibility = View.INVISIBLE
            btnIptal.visibility = View.INVISIBLE
        }

        findViewById<Button>(R.id.btn_sikayet_et).setOnClickListener {
            mShowPopupSikayet()
        }

        btnKonusmayiSil.setOnClickListener {
            mShowPopupKonusmayiSil()
        }

    }

    /**
     * Reloads the extras itself, so it does not depend on bundel having been called earlier.
     */
    private fun konusmayiKarsiTaraftanSil() {
        bundel()
        val btnKonusmayiSil = findViewById<Button>(R.id.btn_konusmayi_sil)
        // The delete button becomes visible only when the current user is the anonymous side,
        // because the delete dialog removes that user's ANON- entries from the partner's nodes.
        if (mAnonimID == FirebaseAuth.getInstance().currentUser?.uid) {
            btnKonusmayiSil.visibility = View.VISIBLE
        }
    }

    /**
     * Copies the three string extras into the id and name fields.
     */
    private fun bundel() {
        mKarsimdakiID = intent.getStringExtra("mKarsimdakiID")
        mKarsimdakiName = intent.getStringExtra("mKarsimdakiName")
        mAnonimID = intent.getStringExtra("mAnonimID")
    }

    /**
     * Sets the plain name first. When the partner is the anonymous side, it then reads the
     * viewer's chat node and replaces the label with the stored nickname if one exists.
     */
    @SuppressLint("SetTextI18n")
    private fun kullanicininAdiniYazdir() {
        val mTvName = findViewById<TextView>(R.id.tv_name)
        mTvName.text = mKarsimdakiName

        val mUserDatabase =
            FirebaseDatabase.getInstance().reference.child("Chat")
                .child(FirebaseAuth.getInstance().currentUser?.uid!!).child(mKarsimdakiID)
        if (mKarsimdakiID == mAnonimID) {
            mUserDatabase.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {


                }

                override fun onDataChange(p0: DataSnapshot) {

                    if (p0.hasChild("gizliKisiTakmaAdi")) {
                        val yeniTakmaName = p0.child("gizliKisiTakmaAdi")

                        // For a stored nickname "Ali", the label becomes "Gizli Kişi(Ali)".
                        mTvName.text = "Gizli Kişi(" + yeniTakmaName.value.toString() + ")"
                    } else {
                        mTvName.text = mKarsimdakiName
                    }

                }
            })
        } else {
            mTvName.text = mKarsimdakiName
        }
    }

    /**
     * Reads the "abone" node ordered by value and keeps the first child's value as a string in
     * mAboneKey.
     */
    private fun aboneOku() {
        val reference =
            FirebaseDatabase.getInstance().reference.child("abone").orderByValue()
        reference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {

            }

            override fun onDataChange(p0: DataSnapshot) {

                // only the first child of "abone" is read
                mAboneKey = p0.children.iterator().next()?.value.toString()
            }
        })
    }

    /**
     * Looks up the current user's Users record and derives uyelikDurumu from its
     * abonelikBitisTarihi.
     */
    private fun uyelikDurumum() {
        val mUserSorgu =
            FirebaseDatabase.getInstance().reference.child("Users").orderByKey()
        mUserSorgu.equalTo(FirebaseAuth.getInstance().currentUser?.uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {


                }

                override fun onDataChange(p0: DataSnapshot) {

                    for (postSnapshot in p0.children) {
                        val data = postSnapshot.getValue(
                            UserModel::class.java
                        )


                        val hesapla = AbonelikHesapla.setAbonelikKontrol(data!!.abonelikBitisTarihi)
                        // Only the exact result "Pasif" counts as no subscription. A null result
                        // or any other string sets uyelikDurumu to true.
                        uyelikDurumu = hesapla == null || hesapla != "Pasif"

                    }
                }
            })
    }

    /**
     * Shows the progress bar while it reads the current user's block list, then picks the block or
     * unblock button. The tasiyici container is made visible only on success; on a cancelled read
     * the bar is hidden and a toast is shown instead.
     */
    private fun engelListemiKontrolEt() {
        tumEngellediklerim = ArrayList()
        val btnEngeliKaldir = findViewById<Button>(R.id.btn_engeli_kaldir)
        val mTvEngellendi = findViewById<TextView>(R.id.tv_engellendi)
        val btnEngelle = findViewById<Button>(R.id.btn_engelle)
        val mTasiyici: ConstraintLayout = findViewById(R.id.tasiyici)
        val mProgressBar: ProgressBar = findViewById(R.id.progressBar)
        mProgressBar.visibility = View.VISIBLE



        val mUserDatabase =
            FirebaseDatabase.getInstance().reference.child("kullanicilarinEngelListesi")
                .child(FirebaseAuth.getInstance().currentUser?.uid!!)
        mUserDatabase.child("engenListem").orderByKey()
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {
                    mProgressBar.visibility = View.INVISIBLE
                    Toast.makeText(this@EngelAyariActivity, "Engel listesi okunamadı", Toast.LENGTH_SHORT).show()

                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    // Block entries are keyed "anon" plus the partner id. For partner "abc" the
                    // child checked is "anonabc", the same key that engelle writes and
                    // engeliKaldir removes.
                    if (dataSnapshot.hasChild("anon$mKarsimdakiID")) {
                        btnEngelle.visibility = View.INVISIBLE
                        btnEngeliKaldir.visibility = View.VISIBLE
                        mTvEngellendi.visibility = View.VISIBLE

                    } else {
                        btnEngeliKaldir.visibility = View.INVISIBLE
                        btnEngelle.visibility = View.VISIBLE
                        mTvEngellendi.visibility = View.INVISIBLE
                    }

                    mProgressBar.visibility = View.INVISIBLE
                    // The container appears only once the block state is known, so the wrong
                    // button is never shown briefly.
                    mTasiyici.visibility = View.VISIBLE
                }
            })
    }


    /**
     * Deletes the partner's entry from kullanicilarinEngelListesi/<uid>/engenListem. The callers
     * update the UI themselves without waiting for this write to finish.
     */
    private fun engeliKaldir() {
        FirebaseDatabase.getInstance().reference.child("kullanicilarinEngelListesi")
            .child(FirebaseAuth.getInstance().currentUser?.uid!!).child("engenListem")
            .child("anon$mKarsimdakiID").removeValue()
    }

    /**
     * Stores the partner id as the value under the same "anon"-prefixed key that
     * engelListemiKontrolEt tests with hasChild.
     */
    private fun engelle() {
        FirebaseDatabase.getInstance().reference.child("kullanicilarinEngelListesi")
            .child(FirebaseAuth.getInstance().currentUser?.uid!!).child("engenListem")
            .child("anon$mKarsimdakiID").setValue(mKarsimdakiID)

    }

    /**
     * Opens the complaint dialog. Its dialog_btn_block view acts as Cancel here, and
     * dialog_btn_message acts as Submit.
     */
    @SuppressLint("InflateParams")
    private fun mShowPopupSikayet() {

        bundel()
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_sikayet, null)
        val mBuilder = AlertDialog.Builder(this)
            .setView(view)
        val mAllertDialog = mBuilder.show()
        val mDialogBtnIptal = view.findViewById<TextView>(R.id.dialog_btn_block)
        val mMessageEditText = view.findViewById<EditText>(R.id.dialog_editText)
        val mDialogBtnSikayetEt = view.findViewById<TextView>(R.id.dialog_btn_message)

        mDialogBtnIptal.setOnClickListener {
            mAllertDialog.dismiss()
        }

        mDialogBtnSikayetEt.setOnClickListener {


            val mssj = mMessageEditText.text.toString()
            // Blank text only shows a toast and keeps the dialog open, so the user can type and
            // try again.
            if (!TextUtils.isEmpty(mssj)) {


                // The path is sikayet/<partner>/<current uid>. setValue replaces the whole node,
                // so a second complaint from the same user about the same partner overwrites the
                // first. The time field holds epoch milliseconds.
                val sikayetRef = FirebaseDatabase.getInstance().reference.child("sikayet")
                    .child(mKarsimdakiID).child(FirebaseAuth.getInstance().currentUser?.uid!!)
                val mssjMap = HashMap<String, Any?>()
                mssjMap["sikayetKonusu"] = mssj
                mssjMap["sikayetci"] = FirebaseAuth.getInstance().currentUser?.uid!!
                mssjMap["sikayetEdilen"] = mKarsimdakiID
                mssjMap["time"] = System.currentTimeMillis()

                sikayetRef.setValue(mssjMap)
                mMessageEditText.setText("")

                mAllertDialog.dismiss()
                Toast.makeText(applicationContext, "Şikayet İletildi", Toast.LENGTH_SHORT).show()

            } else {
                Toast.makeText(applicationContext, "Şikayetinizi  yazın", Toast.LENGTH_SHORT)
                    .show()
            }
        }
        mAllertDialog.show()
    }

    /**
     * Asks for confirmation before blocking. The button references are looked up outside the click
     * lambda so the handler can flip them once the block is written.
     */
    @SuppressLint("InflateParams")
    private fun mShowPopupEngelle() {

        bundel()
        val btnEngelle = findViewById<Button>(R.id.btn_engelle)
        val btnEngeliKaldir = findViewById<Button>(R.id.btn_engeli_kaldir)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_engelle, null)
        val mBuilder = AlertDialog.Builder(this)
            .setView(view)
        val mAllertDialog = mBuilder.show()
        val mDialogBtnIptal = view.findViewById<TextView>(R.id.dialog_btn_block)

        val mDialogBtnEngelle = view.findViewById<TextView>(R.id.dialog_btn_message)

        mDialogBtnIptal.setOnClickListener {
            mAllertDialog.dismiss()
        }


        // Writes the block entry and switches the screen to the blocked state, matching what
        // engelListemiKontrolEt would show on its next read.
        mDialogBtnEngelle.setOnClickListener {
            engelle()
            btnEngelle.visibility = View.INVISIBLE
            btnEngeliKaldir.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_engellendi).visibility = View.VISIBLE
            mAllertDialog.dismiss()
        }
        mAllertDialog.show()
    }

    /**
     * Confirms, then deletes the conversation from the partner's side only.
     */
    @SuppressLint("InflateParams")
    private fun mShowPopupKonusmayiSil() {

        bundel()

        val view = LayoutInflater.from(this).inflate(R.layout.dialog_konusmayi_sil, null)
        val mBuilder = AlertDialog.Builder(this)
            .setView(view)
        val mAllertDialog = mBuilder.show()
        val mDialogBtnIptal = view.findViewById<TextView>(R.id.dialog_btn_iptal)

        val mDialogBtnKonusmayiSil = view.findViewById<TextView>(R.id.dialog_btn_konusmayi_sil)

        mDialogBtnIptal.setOnClickListener {
            mAllertDialog.dismiss()
        }


        // Both removed paths sit under the partner's id, with a child "ANON-" plus the current
        // uid. The unread-message counter and the conversation entry are therefore removed
        // together, and the user's own nodes stay untouched.
        mDialogBtnKonusmayiSil.setOnClickListener {

            val unReadMessage = FirebaseDatabase.getInstance().reference
                .child("okunmamisMesaj").child(mKarsimdakiID)
                .child("ANON-" + FirebaseAuth.getInstance().currentUser?.uid)

            val konusmalar = FirebaseDatabase.getInstance().reference.child("konusmalar").child(
                mKarsimdakiID
            ).child("ANON-" + FirebaseAuth.getInstance().currentUser?.uid)

            unReadMessage.removeValue()
            konusmalar.removeValue()
            mAllertDialog.dismiss()

        }
        mAllertDialog.show()
    }

    /**
     * The toolbar Up arrow closes this screen, and the item is still passed on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)

    }


    /**
     * Back finishes the activity explicitly, then lets the superclass handle the key event as
     * well.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
        }

        return super.onKeyDown(keyCode, event)
    }


}
