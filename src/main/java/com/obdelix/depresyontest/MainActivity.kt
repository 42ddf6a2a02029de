/*
 * Runs the home screen on top of a Firebase Realtime Database. onCreate builds four home sections:
 * online users through a FirebaseUI adapter, and the newest entry of "dertPaylas", "itiraflar" and
 * one fixed chat room through child listeners that fill local lists. It also wires the navigation
 * buttons and stores the messaging token. Subscription, ad-removal and clean-up state come from
 * one-shot reads of the user's "Users" node and of "abone", whose callbacks set fields and redraw
 * the banner. Lifecycle methods work in pairs: onStart/onStop mark presence and start or stop the
 * user adapter, onResume/onPause add and remove the badge listeners, and onDestroy runs the
 * removals collected in mDinleyicileriKaldir.
 */
package com.obdelix.depresyontest

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView

import com.firebase.ui.database.FirebaseRecyclerAdapter
import com.firebase.ui.database.FirebaseRecyclerOptions
import com.obdelix.depresyontest.activitys.AbonelikActivity
import com.obdelix.depresyontest.activitys.AccountSettingsActivity
import com.obdelix.depresyontest.activitys.BildirimActivity
import com.obdelix.depresyontest.activitys.FaydaliUygulamalarActivity
import com.obdelix.depresyontest.activitys.HesabimActivity
import com.obdelix.depresyontest.activitys.HikayeListesiActivity
import com.obdelix.depresyontest.activitys.ItirafListesiActivity
import com.obdelix.depresyontest.activitys.KonusmalarActivity
import com.obdelix.depresyontest.activitys.OnlineUsersActivity
import com.obdelix.depresyontest.activitys.PozitifAforizmalarListesiActivity
import com.obdelix.depresyontest.activitys.ProfilActivity
import com.obdelix.depresyontest.activitys.ReklamlariKaldirActivity
import com.obdelix.depresyontest.activitys.SohbetOdasiActivity
import com.obdelix.depresyontest.adapters.DertAdapter
import com.obdelix.depresyontest.adapters.Itiraf2Adapter
import com.obdelix.depresyontest.adapters.SohbetHomeAdapter
import com.obdelix.depresyontest.models.AbonelikHesapla
import com.obdelix.depresyontest.models.HikayeModel
import com.obdelix.depresyontest.models.SohbetModel
import com.obdelix.depresyontest.models.UserModel
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.Calendar

@SuppressLint("Registered")
class MainActivity : AppCompatActivity() {

    private lateinit var mRef: DatabaseReference
    /**
     * Created in setupUserHome(). onStart() calls startListening() and onStop() calls
     * stopListening() on it, so onCreate must run setupUserHome() before the first onStart().
     */
    private lateinit var mUserHomeAdapter: FirebaseRecyclerAdapter<UserModel, UserHomeViewHolder>
    private lateinit var listUserHome: RecyclerView
    private lateinit var listDertHome: RecyclerView
    private lateinit var itirafList: RecyclerView
    private lateinit var sohbetList: RecyclerView
    var mDertHomeAdapter: DertAdapter? = null
    var mItirafHomeAdapter: Itiraf2Adapter? = null
    private var mSohbetHomeAdapter: SohbetHomeAdapter? = null
    /**
     * Key of the single chat room whose newest message appears on the home screen.
     * setupSohbetHome() reads it under sohbetOdasi/<key>/sohbetOdasiMesajlari.
     */
    private var sohbetOdasiID = "-L6mqYyVHsl3Y5T_4gwv"
    /**
     * When true, banner() hides the ad view without requesting an ad. Only reklamDurumum() sets
     * it.
     */
    private var reklamDurumu:Boolean = false
    /**
     * True when AbonelikHesapla.setAbonelikKontrol reports anything other than "Pasif" for the
     * user's abonelikBitisTarihi. Both abonelikDurumum() and bitisZamaniYazdir() write it.
     */
    private var abonelikDurumu:Boolean = false
    /**
     * Text of the first child of "abone" in value order. mesajlariTemizle() deletes messages only
     * while it equals "kapali". It stays null until aboneOku() returns.
     */
    private var mAboneKey:String? = null
    private var mMesajReferans: DatabaseReference? = null
    /**
     * Keys of chat messages already put into tumMesajlar. Each setupSohbetHome() call creates a
     * new set.
     */
    private var mesajIDSet:HashSet<String>? = null
    private lateinit var tumMesajlar:ArrayList<SohbetModel>
    /**
     * Day of the last message clean-up as dd/MM/yyyy text. onCreate replaces it with the stored
     * value, or with "Kayıt Yok", which never equals a formatted date, so the first eligible
     * clean-up runs.
     */
    private var mDununTarihiSitring:String = ""
    private lateinit var mDununTarihiPreference:SharedPreferences
    private lateinit var mDununTarihiEdit:SharedPreferences.Editor
    private lateinit var mAdView : AdView
    private var mBildirimlerListener: BildirimlerListener? = null
    private var mMesajlarListener: MesajlarListener? = null
    // Removes, at onDestroy, each listener that onCreate attaches.
    private val mDinleyicileriKaldir = ArrayList<() -> Unit>()
    /**
     * Set before the dialog opens, so later updates of the user node that still lack "yas" do not
     * open it a second time.
     */
    private var mDogumTarihiSoruldu = false

    /**
     * Resume refreshes the subscription, ad and badge state. mesajlar() and bildirimler() replace
     * the value listener of their previous call; onPause() removes them.
     */
    override fun onResume() {
        super.onResume()

        // Both status reads are asynchronous: banner() below uses the values held before they
        // return, and each read calls it again with its result.
        abonelikDurumum()
        // Sets abonelikDurumu from the same field as abonelikDurumum(), but without redrawing the
        // banner.
        bitisZamaniYazdir()
        mesajlar()
        bildirimler()
        reklamDurumum()
        banner()

        // Only btnMenu is handled. The listener is built and set again on every resume, replacing
        // the previous one.
        val onClickPopup = View.OnClickListener { v ->
            when (v.id) {
                R.id.btnMenu -> {
                    showPopup(v)
                }
            }
        }

        //Butonları Tanımla
        val btnMenu = findViewById<ImageView>(R.id.btnMenu)
        btnMenu.setOnClickListener(onClickPopup)
    }

    /**
     * Runs up to three times per resume: once directly and once from each status callback.
     * Visibility depends on reklamDurumu first, then on whether the view reports isLoading right
     * after loadAd.
     */
    private fun banner() {
        val adView = AdView(this)
        adView.adSize = AdSize.BANNER
        adView.adUnitId = getString(R.string.banner_id)

        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        // Example: a reklamBitisTarihi of "omurboyu" makes reklamDurumum() set this flag, so the
        // banner is hidden and no request is made.
        if (reklamDurumu == true) {
            mAdView.visibility = View.GONE
        }else{
            mAdView.loadAd(adRequest)
            // isLoading is checked immediately after the request. If it is false at that moment,
            // the view is hidden until the next banner() call.
            if (mAdView.isLoading) {
                mAdView.visibility = View.VISIBLE
            } else {
                mAdView.visibility = View.GONE
            }
        }
    }

    /**
     * Keeps the account button's picture in step with the user's thumbImage and gender, and asks
     * for a birth date once.
     */
    private fun kullanicininDogumGununuAyarla() {
        val usersReference = FirebaseDatabase.getInstance().reference.child("Users")
        val firebaseAuth = FirebaseAuth.getInstance()
        val user=firebaseAuth.currentUser
        val userId = user?.uid

        // A persistent listener for the current user, so it fires again on every change to that
        // node, until onDestroy. It throws if nobody is signed in.
        val kullaniciRef = usersReference.child(userId!!)
        kullaniciRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {

                // A missing child renders as "null", so only a stored empty string reaches the
                // else branch below.
                val thumbImage = "${p0.child("thumbImage").value}"
                val thumbImageCinsiyet = "${p0.child("gender").value}"

                // The birth-date dialog opens once, on the first update in which "yas" is absent.
                if (!p0.hasChild("yas") && !mDogumTarihiSoruldu) {
                    mDogumTarihiSoruldu = true
                    mShowPopupdogumTarihi()
                }

                if (thumbImage != "") {

                    // Only "Erkek" and "Kadın" change the button; any other gender leaves it as it
                    // was. While loading, Picasso shows that gender's default icon and scales the
                    // result to 35×35 with a centre crop.
                    if (thumbImageCinsiyet == "Erkek") {
                        Picasso.get().load(thumbImage).placeholder(R.drawable.usericon).resize(35, 35).centerCrop().into(findViewById<CircleImageView>(R.id.btnHesapAyarlari))
                    }
                    if (thumbImageCinsiyet == "Kadın") {
                        Picasso.get().load(thumbImage).placeholder(R.drawable.usericonkadin).resize(35, 35).centerCrop().into(findViewById<CircleImageView>(R.id.btnHesapAyarlari))
                    }
                } else {

                    if (thumbImageCinsiyet == "Erkek") {
                        findViewById<CircleImageView>(R.id.btnHesapAyarlari).setImageResource(R.drawable.usericon)
                    }
                    if (thumbImageCinsiyet == "Kadın") {
                        findViewById<CircleImageView>(R.id.btnHesapAyarlari).setImageResource(R.drawable.usericonkadin)
                    }

                }

            }

            override fun onCancelled(p0: DatabaseError) {

            }


        }).let { l -> mDinleyicileriKaldir.add { kullaniciRef.removeEventListener(l) } }
    }

    @SuppressLint("InflateParams")
    private fun mShowPopupdogumTarihi() {

        // Inflated without a parent; the AlertDialog provides the container through setView.
        val customView = LayoutInflater.from(this).inflate(R.layout.dialog_dogum_tarihinizi_ayarlayin, null)
        val mAllertDialog = AlertDialog.Builder(this)
                .setView(customView)
                .show()

        val buttonAyarla = customView.findViewById<Button>(R.id.buttonAyarla)

        buttonAyarla.setOnClickListener {

            val calendar = Calendar.getInstance()
            // The picker starts at today's date and reports the chosen date to
            // DogumTarihiDatePickerListener.
            val dpd = DatePickerDialog(this@MainActivity, DogumTarihiDatePickerListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            dpd.show()
            // The first dialog is closed once the picker is up. A failure to dismiss is only
            // printed and does not stop the flow.
            try {
                mAllertDialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        mAllertDialog.show()
    }

    //Dert Köşesinde Pinli Paylaşım İşlemleri
    lateinit var tumDertler: ArrayList<HikayeModel>

    /**
     * Mirrors the newest child of "dertPaylas" into tumDertler. Under limitToLast(1), a newer post
     * makes the old one leave the window (onChildRemoved) and the new one enter it (onChildAdded),
     * so the list normally holds one entry.
     */
    private fun setupDertHome() {
        tumDertler = ArrayList()
        val mRef = FirebaseDatabase.getInstance().reference
        val sonDertSorgusu = mRef.child("dertPaylas").limitToLast(1)
        sonDertSorgusu.addChildEventListener(object : ChildEventListener {
            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {
                val oAnEklenenMesaj = dataSnapshot.getValue(HikayeModel::class.java)

                // Entries are matched by storyKey, not by their position in the query.
                val index = getItemIndex(oAnEklenenMesaj!!)

                // Replacing in place updates that row without reordering the list.
                tumDertler[index] = oAnEklenenMesaj
                mDertHomeAdapter!!.notifyItemChanged(index)
            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {

                tumDertler.add(dataSnapshot.getValue(HikayeModel::class.java)!!)

                // Callbacks are delivered after this method returns, by which time
                // initHikayeleriListesi() has set the adapter.
                mDertHomeAdapter?.notifyDataSetChanged()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val oAnEklenenMesaj = dataSnapshot.getValue(HikayeModel::class.java)

                val index = getItemIndex(oAnEklenenMesaj!!)

                // Together with onChildAdded, this removal keeps tumDertler equal to the query's
                // one-item window.
                tumDertler.removeAt(index)
                mDertHomeAdapter!!.notifyItemRemoved(index)
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }).let { l -> mDinleyicileriKaldir.add { sonDertSorgusu.removeEventListener(l) } }

        // The adapter is built only on the first setup; the listener above already targets
        // tumDertler, which the adapter receives.
        if (mDertHomeAdapter == null) {
            initHikayeleriListesi()
        }

    }

    /**
     * Linear search by storyKey that returns the first matching index, or -1 if none matches.
     * Example: for tumDertler = [entry with key k1] and a snapshot with key k1, the result is 0.
     */
    private fun getItemIndex(oBelirliBirMesaj: HikayeModel): Int {
        val index = -1
        for (i in tumDertler.indices) {
            if (tumDertler[i].storyKey == oBelirliBirMesaj.storyKey) {
                return i
            }
        }

        return index
    }

    private fun initHikayeleriListesi() {
        listDertHome = findViewById(R.id.list_dert_home)
        listDertHome.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.VERTICAL
        // With reverseLayout, index 0 is drawn at the bottom of the vertical list.
        layoutManager.reverseLayout = true
        layoutManager.stackFromEnd = true
        listDertHome.layoutManager = layoutManager

        // The listener in setupDertHome() edits tumDertler and then notifies this adapter.
        mDertHomeAdapter = DertAdapter(tumDertler)
        listDertHome.adapter = mDertHomeAdapter
    }

    //İtiraflar Köşesinde Pinli Paylaşım İşlemleri
    lateinit var tumItiraflar: ArrayList<HikayeModel>

    /**
     * Follows the same scheme as setupDertHome() for the newest child of "itiraflar", using
     * tumItiraflar, getItemIndexItiraf and Itiraf2Adapter.
     */
    private fun setupItirafHome() {
        tumItiraflar = ArrayList()
        val mRef = FirebaseDatabase.getInstance().reference

        val sonItirafSorgusu = mRef.child("itiraflar").limitToLast(1)
        sonItirafSorgusu.addChildEventListener(object : ChildEventListener {
            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {
                val oAnEklenenMesaj = dataSnapshot.getValue(HikayeModel::class.java)

                val index = getItemIndexItiraf(oAnEklenenMesaj!!)

                tumItiraflar[index] = oAnEklenenMesaj
                mItirafHomeAdapter!!.notifyItemChanged(index)
            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {

                tumItiraflar.add(dataSnapshot.getValue(HikayeModel::class.java)!!)

                mItirafHomeAdapter?.notifyDataSetChanged()
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                val oAnEklenenMesaj = dataSnapshot.getValue(HikayeModel::class.java)

                val index = getItemIndexItiraf(oAnEklenenMesaj!!)

                tumItiraflar.removeAt(index)
                mItirafHomeAdapter!!.notifyItemRemoved(index)
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }).let { l -> mDinleyicileriKaldir.add { sonItirafSorgusu.removeEventListener(l) } }

        if (mItirafHomeAdapter == null) {
            initItirafListesi()
        }

    }

    /**
     * The same search as getItemIndex, over tumItiraflar: the first storyKey match, or -1.
     */
    private fun getItemIndexItiraf(oBelirliBirMesaj: HikayeModel): Int {
        val index = -1
        for (i in tumItiraflar.indices) {
            if (tumItiraflar[i].storyKey == oBelirliBirMesaj.storyKey) {
                return i
            }
        }

        return index
    }

    private fun initItirafListesi() {
        itirafList = findViewById(R.id.list_itiraf_home)
        itirafList.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.VERTICAL
        layoutManager.reverseLayout = true
        layoutManager.stackFromEnd = true
        itirafList.layoutManager = layoutManager


        mItirafHomeAdapter = Itiraf2Adapter(tumItiraflar)
        itirafList.adapter = mItirafHomeAdapter
    }


    //SohbetOdasi Köşesi Firebase Setup İşlemleri
    private fun setupSohbetHome() {
        // Resets the message list and the key set, then listens to the newest message of the fixed
        // room.
        tumMesajlar = ArrayList()
        mesajIDSet = HashSet()
        mMesajReferans = FirebaseDatabase.getInstance().reference
        val keyMainRef = mMesajReferans!!.child("sohbetOdasi").child(sohbetOdasiID).child("sohbetOdasiMesajlari")

        val sonMesajSorgusu = keyMainRef.limitToLast(1)
        sonMesajSorgusu.addChildEventListener(object : ChildEventListener {
            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {
                val oAnEklenenMesaj = dataSnapshot.getValue(SohbetModel::class.java)

                // This overload matches on kullaniciId, so it returns the first message in
                // tumMesajlar from the same user, or -1.
                val index = getItemIndex(oAnEklenenMesaj!!)

                tumMesajlar[index] = oAnEklenenMesaj
                mSohbetHomeAdapter!!.notifyItemChanged(index)
            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {

                for (data in dataSnapshot.children) {
                    // The set admits each message key once, however many child fields the loop
                    // visits. A message with no child fields is not added.
                    if (!mesajIDSet!!.contains(dataSnapshot.key)) {
                        mesajIDSet!!.add(dataSnapshot.key!!)

                        tumMesajlar.add(dataSnapshot.getValue(SohbetModel::class.java)!!)
                        // sohbetList is set by initMesajlarListesi() below, which runs before any
                        // callback arrives. The list scrolls to the new last index, the adapter
                        // redraws, and the home sections are shown.
                        sohbetList.smoothScrollToPosition(tumMesajlar.size - 1)
                        mSohbetHomeAdapter?.notifyDataSetChanged()

                        bolumleriGoster()
                    }
                }


            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

                val oAnEklenenMesaj = dataSnapshot.getValue(SohbetModel::class.java)

                val index = getItemIndex(oAnEklenenMesaj!!)


                tumMesajlar.removeAt(index)
                mSohbetHomeAdapter!!.notifyItemRemoved(index)
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }).let { l -> mDinleyicileriKaldir.add { sonMesajSorgusu.removeEventListener(l) } }

        // An empty room calls no onChildAdded: its read shows the sections too.
        sonMesajSorgusu.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) = bolumleriGoster()
            override fun onCancelled(databaseError: DatabaseError) {}
        })

        // Built once, on the first setup, like the other two home adapters.
        if (mSohbetHomeAdapter == null) {
            initMesajlarListesi()
        }

    }

    // The home sections stay hidden behind progressBarAna until the chat room's messages are read.
    private fun bolumleriGoster() {
        findViewById<ConstraintLayout>(R.id.sohbetLayout).visibility  = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.cevrimiciLayout).visibility  = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.dertLayout).visibility  = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.itirafLayout).visibility  = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressBarAna).visibility  = View.GONE
    }

    /**
     * Example: with messages from users u1 and u2 in tumMesajlar, a snapshot from u2 gives 1, and
     * a snapshot from u3 gives -1.
     */
    private fun getItemIndex(oBelirliBirMesaj: SohbetModel): Int {
        val index = -1
        for (i in tumMesajlar.indices) {

            if (tumMesajlar[i].kullaniciId == oBelirliBirMesaj.kullaniciId) {
                return i
            }

        }

        return index
    }

    /**
     * Unlike the other two home lists, this one is not reversed: stackFromEnd alone keeps the last
     * message at the bottom.
     */
    private fun initMesajlarListesi() {
        sohbetList = findViewById(R.id.list_sohbet_home)
        sohbetList.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.VERTICAL
        layoutManager.stackFromEnd = true
        sohbetList.layoutManager = layoutManager

        mSohbetHomeAdapter = SohbetHomeAdapter(tumMesajlar)
        sohbetList.adapter = mSohbetHomeAdapter
    }

    /**
     * FirebaseUI adapter over "OnlineUsers", ordered by songiristarihi. It receives rows only
     * between startListening() in onStart and stopListening() in onStop.
     */
    private fun setupUserHome() {
        val millisinSaniyesi = (System.currentTimeMillis()).toInt()

        mRef = FirebaseDatabase.getInstance().reference.child("OnlineUsers")

        // limitToLast(40) keeps at most 40 users, taken from the end of the songiristarihi order
        // within the bounds.
        val firebaseQuery = mRef.orderByChild("songiristarihi").startAt(millisinSaniyesi.toDouble()).endAt(millisinSaniyesi.toString() + "\uf8ff").limitToLast(40)

        val options = FirebaseRecyclerOptions.Builder<UserModel>().setQuery(firebaseQuery, UserModel::class.java).build()

        mUserHomeAdapter = SetupUserHomeAdapter(options)

        listUserHome = findViewById(R.id.list_user_home)
        listUserHome.layoutManager = LinearLayoutManager(this)
        // The list is horizontal and reversed, so index 0 sits at the right-hand end.
        listUserHome.setHasFixedSize(true)
        (listUserHome.layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
        (listUserHome.layoutManager as LinearLayoutManager).reverseLayout = true
        (listUserHome.layoutManager as LinearLayoutManager).stackFromEnd = true
        listUserHome.adapter = mUserHomeAdapter

    }

    /**
     * itemView must be non-null.
     */
    class UserHomeViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!) {

        /**
         * Both views are looked up once per holder; setData below does not fill them.
         */
        internal var tekSatirUserImage: CircleImageView? = itemView!!.findViewById(R.id.user_profil_image)
        internal var tekSatirKullaniciAdi: TextView = itemView!!.findViewById(R.id.user_name)


        /**
         * Only sets the click handler, which opens ProfilActivity with the user's userid as the
         * "USER_ID" extra.
         */
        @SuppressLint("SetTextI18n")
        fun setData(oAnOlusturulanKullanici: UserModel) {

            itemView.setOnClickListener {
                val intent = Intent(itemView.context, ProfilActivity::class.java)
                intent.putExtra("USER_ID", oAnOlusturulanKullanici.userid)
                itemView.context.startActivity(intent)
            }

        }
    }

    /**
     * Reads the instance token synchronously. It can be null before one has been issued, and
     * setValue(null) then deletes mesajToken.
     */
    private fun initFCM() {

        val token = FirebaseInstanceId.getInstance().token

        tokenVeriTabaninaKaydet(token)

    }

    /**
     * Writes to Users/<uid>/mesajToken. The !! on the uid throws if nobody is signed in.
     */
    private fun tokenVeriTabaninaKaydet(token: String?) {
        val usersReference = FirebaseDatabase.getInstance().reference.child("Users")
        val firebaseAuth = FirebaseAuth.getInstance()
        val user = firebaseAuth.currentUser
        val userId = user?.uid

        val mesajTokenRef = usersReference.child(userId!!).child("mesajToken")

        mesajTokenRef.setValue(token)

    }

    lateinit var tumYeniMesajlar: ArrayList<String>
    lateinit var tumBildirimlerr: ArrayList<String>

    /**
     * The icon is visible when "Bildirim" has a child for the signed-in user.
     */
    private fun bildirimler() {
        tumBildirimlerr = ArrayList()

        val btnBildirim = findViewById<ImageView>(R.id.bildirim_image)
        val ref = FirebaseDatabase.getInstance().reference
        val bildirimRef = ref.child("Bildirim")
        mBildirimlerListener?.kaldir()
        // The listener receives the root reference and the icon. It is attached to the whole
        // "Bildirim" node, so a change anywhere under it triggers it.
        mBildirimlerListener = BildirimlerListener(this, ref, btnBildirim)
        bildirimRef.addValueEventListener(mBildirimlerListener!!)
    }

    /**
     * Counts the children under okunmamisMesaj/<uid>.
     */
    private fun mesajlar() {
        tumYeniMesajlar = ArrayList()

        val tvYeniMesaj = findViewById<TextView>(R.id.tv_yeni_mesaj)
        val btn_yeni_mesaj = findViewById<ImageView>(R.id.btn_yeni_mesaj)
        val btnKonusmalar = findViewById<ImageView>(R.id.btnKonusmalar)
        val ref = FirebaseDatabase.getInstance().reference
        val okunmamisMesajRef = ref.child("okunmamisMesaj")
        mMesajlarListener?.kaldir()
        mMesajlarListener = MesajlarListener(this, ref, btn_yeni_mesaj, tvYeniMesaj, btnKonusmalar)
        // Attached to the whole "okunmamisMesaj" node, so an unread change for any user triggers
        // it.
        okunmamisMesajRef.addValueEventListener(mMesajlarListener!!)
    }

    /**
     * One-shot read. With orderByKey().equalTo(uid), the snapshot holds at most the signed-in
     * user's node, so the loop runs once or not at all.
     */
    private fun bitisZamaniYazdir() {

        val database = FirebaseDatabase.getInstance()
        val ref = database.reference.child("Users")
        var query = ref.orderByKey()
        val firebaseAuth = FirebaseAuth.getInstance()
        val user = firebaseAuth.currentUser
        query = query.equalTo(user?.uid)

        query.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(p0: DataSnapshot) {
                for (data in p0.children){

                    val hikaye = data.getValue(UserModel::class.java)

                    // The node must parse to a UserModel; a null result throws at the !!.
                    val bitisZamani = hikaye!!.abonelikBitisTarihi

                    val durum = AbonelikHesapla.setAbonelikKontrol(bitisZamani)
                    abonelikDurumu = durum != "Pasif"
                }
            }
            override fun onCancelled(p0: DatabaseError) {

            }
        })
    }

    /**
     * Reads "abone" once. The first child in value order becomes mAboneKey, and the node must have
     * at least one child because next() is called without a check.
     */
    private fun aboneOku() {
        val database = FirebaseDatabase.getInstance()
        val ref = database.reference.child("abone")

        ref.orderByValue().addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(p0: DataSnapshot) {

                val value = p0.children.iterator().next()
                val yeniGelenMesaj = value

                // The value is turned into text, so a number is stored as its digits and a null as
                // "null".
                mAboneKey = "${yeniGelenMesaj.value}"
            }
            override fun onCancelled(p0: DatabaseError) {

            }
        })
    }

    /**
     * At most once per calendar day, and only while mAboneKey is "kapali" and abonelikDurumu is
     * false, deletes the user's konusmalar and okunmamisMesaj nodes. The abonelikDurumum() call
     * only starts an asynchronous refresh, so the check uses abonelikDurumu as it stood before
     * this call.
     */
    @SuppressLint("CommitPrefEdits", "SimpleDateFormat", "ApplySharedPref")
    fun mesajlariTemizle() {
        abonelikDurumum()

        val database = FirebaseDatabase.getInstance()
        val ref = database.reference
        val refSohbet = ref.child("konusmalar").child(FirebaseAuth.getInstance().currentUser?.uid!!)
        val refGizliSohbet = ref.child("okunmamisMesaj").child(FirebaseAuth.getInstance().currentUser?.uid!!)
        // getPreferences returns this activity's own preference file, the same one onCreate reads
        // "stringValue" from.
        val myEdit = getPreferences(Context.MODE_PRIVATE).edit()
        // The day/month/year text is compared with mDununTarihiSitring, which was loaded in
        // onCreate() and follows each clean-up.
        val df = SimpleDateFormat("dd/MM/yyyy")
        val cal = Calendar.getInstance()
        val currentDate: String = df.format(cal.time)

        // Example: if the stored text equals today's text, nothing is deleted. After midnight the
        // texts differ, so the next call deletes both nodes and records the new day.
        if (mAboneKey == "kapali" && abonelikDurumu == false && mDununTarihiSitring != currentDate) {
            refSohbet.removeValue()
            refGizliSohbet.removeValue()
            myEdit.putString("stringValue", currentDate)
            // commit() writes synchronously. The field is updated as well, so later calls in this
            // run see the new day without rereading.
            myEdit.commit()
            mDununTarihiSitring = currentDate
        }
    }

    /**
     * Same read as bitisZamaniYazdir(), but it also redraws the banner.
     */
    private fun abonelikDurumum() {
        val database = FirebaseDatabase.getInstance()
        val ref = database.reference.child("Users")
        var query = ref.orderByKey()
        val firebaseAuth = FirebaseAuth.getInstance()
        val user = firebaseAuth.currentUser
        query = query.equalTo(user?.uid)

        query.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(p0: DataSnapshot) {
                for (data in p0.children){

                    val hikaye = data.getValue(UserModel::class.java)

                    val bitisZamani = hikaye!!.abonelikBitisTarihi

                    val durum = AbonelikHesapla.setAbonelikKontrol(bitisZamani)
                    abonelikDurumu = durum != "Pasif"
                }
                // Runs even when no user node came back, in which case abonelikDurumu keeps its
                // previous value.
                banner()
            }
            override fun onCancelled(p0: DatabaseError) {

            }
        })
    }

    /**
     * Like abonelikDurumum(), this refreshes the banner when it completes.
     */
    private fun reklamDurumum() {
        val database = FirebaseDatabase.getInstance()
        val ref = database.reference.child("Users")
        var query = ref.orderByKey()
        val firebaseAuth = FirebaseAuth.getInstance()
        val user = firebaseAuth.currentUser
        query = query.equalTo(user?.uid)

        query.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(p0: DataSnapshot) {
                for (data in p0.children){

                    val hikaye = data.getValue(UserModel::class.java)

                    // Both conditions must hold. A null reklamBitisTarihi renders as "null", which
                    // passes the non-empty test. The value "omurboyu" bypasses the date check.
                    reklamDurumu = "${hikaye!!.reklamBitisTarihi}" != "" &&
                            ("${hikaye.reklamBitisTarihi}" == "omurboyu" ||
                            AbonelikHesapla.setAbonelikKontrol(hikaye.reklamBitisTarihi) != "Pasif")

                }
                // Runs even when no user node came back, in which case reklamDurumu keeps its
                // previous value.
                banner()
            }
            override fun onCancelled(p0: DatabaseError) {

            }
        })
    }

    /**
     * Wires navigation on the home screen's views; each click starts one activity with no extras.
     */
    private fun butonlar() {
        val btnItiraflar = findViewById<TextView>(R.id.tvItiraflar)

        val btnDertKosesi = findViewById<TextView>(R.id.tvDertKosesi)

        val btnSohbetOdasi = findViewById<TextView>(R.id.tvSohbetOdasi)

        val btnHesabim = findViewById<CircleImageView>(R.id.btnHesapAyarlari)

        val btnCevrimici = findViewById<TextView>(R.id.tvCevrimiciUyeler)

        // R.id.btnBildirim opens the notification list, while the icon toggled by bildirimler() is
        // R.id.bildirim_image.
        val btnBildirim = findViewById<ImageView>(R.id.btnBildirim)

        val btnKonusmalar = findViewById<ImageView>(R.id.btnKonusmalar)

        val btn_yeni_mesaj = findViewById<ImageView>(R.id.btn_yeni_mesaj)

        val btn_abone_ol = findViewById<Button>(R.id.btn_abone_ol)

        val btn_faydali_uygulamalar = findViewById<Button>(R.id.btn_faydali_uygalamalar)

        val btn_pozitif_sozler = findViewById<Button>(R.id.btn_pozitif_sozler)

        btnDertKosesi.setOnClickListener {
            val intent = Intent(this@MainActivity, HikayeListesiActivity::class.java)
            startActivity(intent)
        }

        btnItiraflar.setOnClickListener {
            val intent = Intent(this@MainActivity, ItirafListesiActivity::class.java)
            startActivity(intent)
        }

        btnSohbetOdasi.setOnClickListener {
            val intent = Intent(this@MainActivity, SohbetOdasiActivity::class.java)
            startActivity(intent)
        }

        btnHesabim.setOnClickListener {
            val intent = Intent(this@MainActivity, HesabimActivity::class.java)
            startActivity(intent)
        }

        btnCevrimici.setOnClickListener {
            val intent = Intent(this@MainActivity, OnlineUsersActivity::class.java)
            startActivity(intent)
        }

        btn_abone_ol.setOnClickListener {
            val intent = Intent(this@MainActivity, AbonelikActivity::class.java)
            startActivity(intent)
        }

        btnBildirim.setOnClickListener {
            val intent = Intent(this@MainActivity, BildirimActivity::class.java)
            startActivity(intent)

        }

        btnKonusmalar.setOnClickListener {

            val intent = Intent(this@MainActivity, KonusmalarActivity::class.java)
            startActivity(intent)
            // Only this path also finishes MainActivity and removes it from the back stack.
            // btn_yeni_mesaj opens the same screen but keeps MainActivity.
            finish()
        }

        btn_yeni_mesaj.setOnClickListener {

            val intent = Intent(this@MainActivity, KonusmalarActivity::class.java)
            startActivity(intent)
        }

        btn_faydali_uygulamalar.setOnClickListener {
            val intent = Intent(this@MainActivity, FaydaliUygulamalarActivity::class.java)
            startActivity(intent)
        }

        btn_pozitif_sozler.setOnClickListener {
            val intent = Intent(this@MainActivity, PozitifAforizmalarListesiActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Order matters. The preferences load before any clean-up check, setupUserHome() creates
     * mUserHomeAdapter before onStart(), and each setup creates the list its listener fills.
     * mesajlar() and bildirimler() run here and again in onResume.
     */
    @SuppressLint("CommitPrefEdits")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mDununTarihiPreference = getPreferences(Context.MODE_PRIVATE)
        mDununTarihiSitring = mDununTarihiPreference.getString("stringValue", "Kayıt Yok")
        mDununTarihiEdit = mDununTarihiPreference.edit()

        kullanicininDogumGununuAyarla()

        initFCM()

        aboneOku()

        abonelikDurumum()

        butonlar()

        bitisZamaniYazdir()

        mesajlar()

        bildirimler()

        setupUserHome()
        setupDertHome()
        setupItirafHome()
        setupSohbetHome()

        // Runs last, after the home screen is wired, so the screens it starts open on top of it.
        getPendingIntent()

    }

    /**
     * Each extra is tested on its own, so an intent carrying several extras starts several
     * activities, with the last one on top. gizliMesaj and gizliMesaj2 both open
     * KonusmalarActivity.
     */
    private fun getPendingIntent() {
        if (intent.hasExtra("sohbet")) {
            val listemizeGonder = Intent(this, SohbetOdasiActivity::class.java)
            startActivity(listemizeGonder)
        }
        if (intent.hasExtra("dert")) {
            val listemizeGonder = Intent(this, HikayeListesiActivity::class.java)
            startActivity(listemizeGonder)
        }
        if (intent.hasExtra("itiraf")) {
            val listemizeGonder = Intent(this, ItirafListesiActivity::class.java)
            startActivity(listemizeGonder)
        }
        if (intent.hasExtra("gizliMesaj")) {
            val listemizeGonder = Intent(this, KonusmalarActivity::class.java)
            startActivity(listemizeGonder)
        }
        if (intent.hasExtra("gizliMesaj2")) {
            val listemizeGonder = Intent(this, KonusmalarActivity::class.java)
            startActivity(listemizeGonder)
        }
        if (intent.hasExtra("yeniKayit")) {
            val listemizeGonder = Intent(this, AccountSettingsActivity::class.java)
            startActivity(listemizeGonder)
        }
    }

    /**
     * Marks the user online. It sets Users/<uid>/online to "true", writes the current time to
     * songiristarihi under both Users/<uid> and OnlineUsers/<uid>, and sets
     * OnlineUsers/<uid>/userid to the uid. Each uid lookup throws if nobody is signed in.
     */
    override fun onStart() {
        super.onStart()
        mUserHomeAdapter.startListening()

        val millisinSaniyesi = System.currentTimeMillis()

        val rootRef = FirebaseDatabase.getInstance().reference
        val mCurrentUserOnlineDurum = rootRef.child("Users").child(FirebaseAuth.getInstance().currentUser?.uid!!)
        val mOnlineUserId = rootRef.child("OnlineUsers").child(FirebaseAuth.getInstance().currentUser?.uid!!).child("userid")
        mOnlineUserId.setValue(FirebaseAuth.getInstance().currentUser?.uid)
        val mOnlineUserSonGiris = rootRef.child("OnlineUsers").child(FirebaseAuth.getInstance().currentUser?.uid!!).child("songiristarihi")

        mCurrentUserOnlineDurum.child("online").setValue("true")
        mCurrentUserOnlineDurum.child("songiristarihi").setValue(millisinSaniyesi)

        mOnlineUserSonGiris.setValue(millisinSaniyesi)
    }

    /**
     * The badge listeners are removed here and added again by onResume(), so they run only while
     * the screen is in the foreground.
     */
    override fun onPause() {
        super.onPause()
        mBildirimlerListener?.kaldir()
        mMesajlarListener?.kaldir()
    }

    /**
     * Runs each removal registered by kullanicininDogumGununuAyarla() and the three home setups.
     */
    override fun onDestroy() {
        super.onDestroy()
        mDinleyicileriKaldir.forEach { it() }
    }

    /**
     * Writes songiristarihi now under both nodes and registers the same write, plus online =
     * "false", to run on the server when the connection drops.
     */
    override fun onStop() {
        super.onStop()
        mUserHomeAdapter.stopListening()

        val millisinSaniyesi = System.currentTimeMillis()

        val rootRef = FirebaseDatabase.getInstance().reference
        val mCurrentUserOnlineDurum = rootRef.child("Users").child(FirebaseAuth.getInstance().currentUser?.uid!!)
        val mOnlineUser = rootRef.child("OnlineUsers").child(FirebaseAuth.getInstance().currentUser?.uid!!)


        // online is not changed at stop time; the server writes "false" only on disconnect, so it
        // stays "true" while the connection lasts.
        mCurrentUserOnlineDurum.child("online").onDisconnect().setValue("false")
        mCurrentUserOnlineDurum.child("songiristarihi").setValue(millisinSaniyesi)


        mOnlineUser.child("songiristarihi").setValue(millisinSaniyesi)
        mCurrentUserOnlineDurum.child("songiristarihi").onDisconnect().setValue(millisinSaniyesi)
        mOnlineUser.child("songiristarihi").onDisconnect().setValue(millisinSaniyesi)
    }

    /**
     * Every branch reports the click as handled: puan_ver returns early, and the other two
     * branches fall through to the final true.
     */
    private fun showPopup(v: View) {
        val popup = PopupMenu(this, v)

        popup.menuInflater.inflate(R.menu.ana_menu, popup.menu)
        popup.setOnMenuItemClickListener { item ->
            when(item.itemId) {
                R.id.abone_ol -> {
                    //Abonelik Ekranına Git
                    val intent = Intent(this@MainActivity, AbonelikActivity::class.java)
                    startActivity(intent)

                }
                R.id.reklamlari_kaldir -> {
                    //Reklamları Kaldırma Ekranına Git
                    val intent = Intent(this@MainActivity, ReklamlariKaldirActivity::class.java)
                    startActivity(intent)

                }
                R.id.puan_ver -> {

                    // Opens the app's store page in whichever app handles the view intent.
                    val url =
                            "https://play.google.com/store/apps/details?id=com.obdelix.depresyontest"
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(url)
                    startActivity(i)
                    return@setOnMenuItemClickListener true
                }
                else -> return@setOnMenuItemClickListener true
            }

            true
        }
        popup.show()
    }

}
