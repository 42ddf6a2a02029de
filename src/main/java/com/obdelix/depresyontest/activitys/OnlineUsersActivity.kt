/*
 * Shows a list of users read from the OnlineUsers database node, shows or hides a banner ad based
 * on the signed-in user's ad-removal date, and records that user's own presence. onCreate runs the
 * ad check, the banner, the list setup and the pull-to-refresh hookup in that order. The ad check
 * is an asynchronous read that calls banner again once reklamDurumu is known, so the first banner
 * call always sees false and loads an ad. Each list row then starts its own one-time read of the
 * matching Users entry. onStart and onStop start and stop the adapter and write presence values
 * under both nodes.
 */
package com.obdelix.depresyontest.activitys

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.firebase.ui.database.FirebaseRecyclerAdapter
import com.firebase.ui.database.FirebaseRecyclerOptions
import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.models.AbonelikHesapla
import com.obdelix.depresyontest.models.SonGorulmeModel
import com.obdelix.depresyontest.models.UserModel
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

class OnlineUsersActivity : AppCompatActivity() {

  private lateinit var mRef: DatabaseReference
  /**
   * Assigned in setupOnlineUsersRecyclerview during onCreate; onStart, onStop and the refresh
   * listener all use it, so it must be set before the activity starts.
   */
  lateinit var myAdapter: FirebaseRecyclerAdapter<UserModel, UserViewHolder>
  private lateinit var onlineList: RecyclerView
  private lateinit var mAdView: AdView
  /**
   * True means ads are hidden; it starts false and only the read in reklamDurumum changes it.
   */
  private var reklamDurumu = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_online_users)
    supportActionBar!!.setDisplayShowHomeEnabled(true)
    supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    supportActionBar!!.title = getString(R.string.uyeler)
    supportActionBar!!.subtitle = getString(R.string.yakindakiler)


    // Order matters: myAdapter must exist before onStart runs, and refresh reuses the adapter
    // built here.
    reklamDurumum()
    banner()
    setupOnlineUsersRecyclerview()
    refresh()

  }

  /**
   * Runs twice: once from onCreate before the subscription read returns, and again from that
   * read's callback, which can hide the layout's adView after an ad was already requested.
   */
  private fun banner() {
    val adView = AdView(this)
    adView.adSize = AdSize.BANNER
    adView.adUnitId = getString(R.string.banner_id)
    mAdView = findViewById(R.id.adView)
    val adRequest = AdRequest.Builder().build()

    if (reklamDurumu) {
      mAdView.visibility = View.GONE
    } else {
      mAdView.loadAd(adRequest)
      if (mAdView.isLoading) {
        mAdView.visibility = View.VISIBLE
      }
    }
  }

  private fun reklamDurumum() {
    FirebaseDatabase.getInstance().reference
        .child("Users").orderByKey().equalTo(FirebaseAuth.getInstance().currentUser?.uid)
        .addListenerForSingleValueEvent(object : ValueEventListener {
          override fun onDataChange(p0: DataSnapshot) {
            // Only the child whose key equals the current uid is returned; if there is none,
            // reklamDurumu keeps its value.
            for (x in p0.children) {
              val user = x.getValue(UserModel::class.java)
              // Ads are hidden only when the end date is non-empty, and the date is either
              // "omurboyu" or a subscription check other than "Pasif".
              reklamDurumu = "${user!!.reklamBitisTarihi}" != "" && ("${user.reklamBitisTarihi}" == "omurboyu" ||
                  AbonelikHesapla.setAbonelikKontrol(user.reklamBitisTarihi) != "Pasif")
            }
            // Called on every completed read, even when no child matched, so the banner matches
            // the latest reklamDurumu.
            banner()
          }

          // A cancelled read leaves reklamDurumu false, so the ad request from the first banner
          // call stands.
          override fun onCancelled(p0: DatabaseError) {}

        })
  }

  private fun setupOnlineUsersRecyclerview() {
    val progressBar = findViewById<ProgressBar>(R.id.progressBar)
    val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
    val simdikizaman = System.currentTimeMillis().toInt()
    mRef = FirebaseDatabase.getInstance().reference.child("OnlineUsers")
    // Users ordered by last login time, at most 40
    val query = mRef.orderByChild("songiristarihi").startAt(simdikizaman.toDouble())
        .endAt(simdikizaman.toString() + "\uf8ff").limitToLast(40)
    val options = FirebaseRecyclerOptions.Builder<UserModel>()
        .setQuery(query, UserModel::class.java)
        .build()
    // Rows use two sources: setData takes the id and click target from the OnlineUsers entry,
    // while the other fields come from a fresh read of Users keyed by that id.
    myAdapter = object : FirebaseRecyclerAdapter<UserModel, UserViewHolder>(options) {
      public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        return UserViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.tek_satir_kullanici_2, parent, false))
      }

      override fun onBindViewHolder(holder: UserViewHolder, position: Int, model: UserModel) {
        holder.setData(
            model)
        // A new one-time read is started on each bind, keyed by the row's userid.
        FirebaseDatabase.getInstance().reference
            .child("Users").orderByKey()
            .equalTo(model.userid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
              @SuppressLint("SetTextI18n")
              override fun onDataChange(p0: DataSnapshot) {
                for (userSnapshot in p0.children) {
                  val user = userSnapshot.getValue(UserModel::class.java)
                  holder.userName.text = user!!.name
                  // online is compared as text, so a stored string or boolean both match; any
                  // other value, including null, which renders as "null", gets the same text as
                  // "false".
                  when ("${user.online}") {
                    "true" ->
                      holder.userSingleNow.text =
                          SonGorulmeModel.trueCevrimici(user.songiristarihi)
                    "false" ->
                      holder.userSingleNow.text =
                          SonGorulmeModel.cevrimici(user.songiristarihi)
                    else ->
                      holder.userSingleNow.text =
                          SonGorulmeModel.cevrimici(user.songiristarihi)
                  }
                  val online = user.online
                  // A Users entry without an online value throws here.
                  holder.setUserOnline(online!!)
                  val bio: String = "${user.bio}"
                  // Newlines become spaces before trimming so the bio fits one line. Example: a
                  // 90-character bio shows its first 75 characters plus "...", 78 in total, while
                  // a bio of exactly 75 is shown whole.
                  val trimed = bio.replace("\n", " ").trim()
                  if (trimed.length > 75) {
                    holder.userBio.text = "${trimed.substring(0, 75)}..."
                  } else {
                    holder.userBio.text = trimed
                  }

                  // Only the genders "Erkek" and "Kadın" set an image; any other gender leaves the
                  // image view as it was.
                  if (user.thumbImage != "") {
                    if (user.gender == "Erkek") {
                      Picasso.get().load(user.thumbImage).placeholder(
                          R.drawable.usericon).resize(100, 100).centerCrop()
                          .into(holder.profilImage)
                    }
                    if (user.gender == "Kadın") {
                      Picasso.get().load(user.thumbImage).placeholder(
                          R.drawable.usericonkadin).resize(100, 100).centerCrop()
                          .into(holder.profilImage)
                    }
                  } else {
                    if (user.gender == "Erkek") {
                      holder.profilImage!!.setImageResource(R.drawable.usericon)
                    }
                    if (user.gender == "Kadın") {
                      holder.profilImage!!.setImageResource(R.drawable.usericonkadin)
                    }
                  }
                  // The spinner and refresh indicator stop as soon as the first bound row's data
                  // arrives.
                  progressBar.visibility = View.GONE
                  refreshLayout.isRefreshing = false
                }
              }

              override fun onCancelled(p0: DatabaseError) {}

            })
      }
    }
    onlineList = findViewById(R.id.online_user_list)
    onlineList.layoutManager = LinearLayoutManager(this)
    // With reverseLayout and stackFromEnd together, the last query result appears at the top of
    // the list.
    onlineList.setHasFixedSize(true)
    (onlineList.layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.VERTICAL
    (onlineList.layoutManager as LinearLayoutManager).reverseLayout = true
    (onlineList.layoutManager as LinearLayoutManager).stackFromEnd = true
    onlineList.adapter = myAdapter
  }

  override fun onStart() {
    super.onStart()
    // Listening starts here and stops in onStop, so the list only updates while the activity is
    // visible.
    myAdapter.startListening()
    val mUserDatabase = FirebaseDatabase.getInstance().reference.child("Users")
        .child(FirebaseAuth.getInstance().currentUser!!.uid)
    val mOnlineDatabase = FirebaseDatabase.getInstance().reference.child("OnlineUsers")
        .child(FirebaseAuth.getInstance().currentUser!!.uid)
    // These writes happen at once; online is stored as the string "true", the same form
    // setUserOnline checks for.
    mUserDatabase.child("online").setValue("true")
    mUserDatabase.child("songiristarihi").setValue(System.currentTimeMillis())
    mOnlineDatabase.child("songiristarihi").setValue(System.currentTimeMillis())
  }

  override fun onStop() {
    super.onStop()
    myAdapter.stopListening()
    val mUserDatabase = FirebaseDatabase.getInstance().reference.child("Users")
        .child(FirebaseAuth.getInstance().currentUser!!.uid)
    val mOnlineDatabase = FirebaseDatabase.getInstance().reference.child("OnlineUsers")
        .child(FirebaseAuth.getInstance().currentUser!!.uid)
    // onDisconnect only queues these writes for when the client loses its database connection;
    // nothing is written at stop time, and the timestamp is the one taken now, not the one at
    // disconnect.
    mUserDatabase.child("online").onDisconnect().setValue("false")
    mUserDatabase.child("songiristarihi").onDisconnect().setValue(System.currentTimeMillis())
    mOnlineDatabase.child("songiristarihi").onDisconnect().setValue(System.currentTimeMillis())
  }

  private fun refresh() {
    val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
    refreshLayout.setOnRefreshListener {
      // startListening is called again on the running adapter, and the indicator is cleared after
      // 3000 ms whether or not new data arrived.
      myAdapter.startListening()
      Handler().postDelayed({ refreshLayout.isRefreshing = false }, 3000)
    }
  }

  /**
   * Home (up) finishes the activity; the item is still passed on to the superclass.
   */
  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    when (item!!.itemId) {
      android.R.id.home -> finish()
    }
    return super.onOptionsItemSelected(item)
  }

  /**
   * Holds the views of one tek_satir_kullanici_2 row; itemView must not be null.
   */
  class UserViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!) {

    internal var userName: TextView
    internal var userBio: TextView
    internal var userSingleNow: TextView
    internal var profilImage: CircleImageView?

    init {
      userName = itemView!!.findViewById(R.id.user_single_name)
      userBio = itemView.findViewById(R.id.user_single_status)
      userSingleNow = itemView.findViewById(R.id.user_single_now)
      profilImage = itemView.findViewById(R.id.user_single_image)

    }

    /**
     * The row root must be a ConstraintLayout. textViewUyeKey is given the userid, and a tap opens
     * ProfilActivity with that id as USER_ID.
     */
    fun setData(oAnOlusturulanListe: UserModel) {
      val constraintLayout = itemView as ConstraintLayout
      val mKullaniciID = constraintLayout.findViewById<TextView>(R.id.textViewUyeKey)
      mKullaniciID.text = oAnOlusturulanListe.userid

      constraintLayout.setOnClickListener {
        val intent = Intent(constraintLayout.context, ProfilActivity::class.java)
        intent.putExtra("USER_ID", oAnOlusturulanListe.userid)
        constraintLayout.context.startActivity(intent)
      }
    }

    /**
     * Only the exact string "true" shows the icon; INVISIBLE keeps the icon's space, so the row
     * layout does not shift.
     */
    internal fun setUserOnline(online_status: String) {
      val userOnlineView = itemView.findViewById<ImageView>(R.id.user_single_online_icon)
      if (online_status == "true") {
        userOnlineView.visibility = View.VISIBLE
      } else {
        userOnlineView.visibility = View.INVISIBLE
      }
    }
  }
}
