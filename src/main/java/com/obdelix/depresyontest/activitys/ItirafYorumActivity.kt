/*
 * Shows the comments under one story and keeps them in step with the "itiraflar/<story>/yorumlar"
 * node in Firebase. onCreate reads the story extras first, then attaches a child listener whose
 * callbacks add, replace or remove entries in one shared list that the RecyclerView adapter draws.
 * Each bound row runs its own one-time lookup of the comment author's user record to fill the
 * name, the avatar and the reply button. Back and Up both reopen the story screen with the same
 * four extras; onDestroy detaches the comment listener.
 */
package com.obdelix.depresyontest.activitys

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.models.GetTimeAgo
import com.obdelix.depresyontest.models.UserModel
import com.obdelix.depresyontest.models.YorumModel
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Keeps the story extras so it can pass them on to the screens it opens, and owns the comment list
 * and its adapter.
 */
class ItirafYorumActivity : AppCompatActivity() {

    /**
     * Together with mStoryTitle and mStoryText, this is taken from the launching intent and only
     * passed on unchanged when another screen is opened.
     */
    var mStoryUserID: String? = null
    var mStoryTitle: String? = null
    var mStoryText: String? = null

    lateinit var yorumlarList: RecyclerView

    /**
     * Stays null until initYorumListesi runs, which is why onChildAdded calls it with a safe call.
     */
    var myAdapter: ItirafYorumlarAdapter? = null
    var mStoriesId: String? = null

    /**
     * The adapter gets this same instance, so the listener's changes show up as soon as a notify
     * call is made.
     */
    lateinit var tumYorumlar: ArrayList<YorumModel>

    var reference: DatabaseReference? = null
    lateinit var database: FirebaseDatabase
    /**
     * Holds a closure that detaches the child listener; it is null until the listener is attached.
     */
    private var mYorumDinleyiciKaldir: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_itiraf_yorum)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.itiraf_yorumlari) //Set the action bar title

        // Must run before init, because the comment query builds its path from mStoriesId with a
        // non-null assertion and throws if "story_id" was not supplied.
        bundel()

        init()
    }

    private fun init() {


        tumYorumlariGetir()


    }

    /**
     * Attaches the live comment listener and then builds the list view. Firebase delivers
     * callbacks later on the main thread, so the adapter already exists when the first comment
     * arrives.
     */
    private fun tumYorumlariGetir() {

        // The list is created before the listener can write to it.
        tumYorumlar = ArrayList()

        val db = FirebaseDatabase.getInstance()

        // In key order, onChildAdded fires once for each comment already stored and then for each
        // new one. The later callbacks keep the list in sync by matching on each comment's key.
        // onDestroy() removes the listener.
        val yorumSorgusu = db.reference
                .child("itiraflar")
                .child(mStoriesId!!)
                .child("yorumlar")
                .orderByKey()
        // addChildEventListener returns the listener it was given, and the let block captures it
        // so onDestroy can remove it.
        yorumSorgusu.addChildEventListener(
                        object : ChildEventListener {
                            override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {

                                val tekYorum = dataSnapshot.getValue(YorumModel::class.java)

                                tumYorumlar.add(tekYorum!!)

                                // Each added comment redraws the whole list, not only the new row.
                                myAdapter?.notifyDataSetChanged()

                                val yorumyok: TextView

                                // The empty-state label stays visible until the first comment
                                // arrives and is hidden on every add after that.
                                yorumyok = findViewById(R.id.textView_yorumyok)

                                yorumyok.visibility = View.GONE
                            }

                            override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {
                                val guncellenenYorum = dataSnapshot.getValue(YorumModel::class.java)!!

                                // The position is found by comment key, so a changed comment stays
                                // in its place in the list.
                                val index = getItemIndex(guncellenenYorum)
                                tumYorumlar[index] = guncellenenYorum

                                myAdapter!!.notifyItemChanged(index)
                            }

                            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                                val silinenYorum = dataSnapshot.getValue(YorumModel::class.java)!!

                                val index = getItemIndex(silinenYorum)
                                tumYorumlar.removeAt(index)

                                myAdapter!!.notifyItemRemoved(index)
                            }

                            // Moves and cancelled queries are ignored, so the list is not
                            // reordered and a read error leaves it unchanged.
                            override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {}

                            override fun onCancelled(databaseError: DatabaseError) {}
                        }
                ).let { l -> mYorumDinleyiciKaldir = { yorumSorgusu.removeEventListener(l) } }

        if (myAdapter == null) {
            initYorumListesi()
        }
    }

    /**
     * Linear search by key that returns the first match or -1. For keys [a, b, c] and a comment
     * with key b the result is 1.
     */
    private fun getItemIndex(yorum: YorumModel): Int {
        var gelenIndex = -1

        for (i in 0 until tumYorumlar.size) {
            if (tumYorumlar[i].key == yorum.key) {
                gelenIndex = i

                break
            }
        }
        return gelenIndex
    }

    private fun initYorumListesi() {
        yorumlarList = findViewById(R.id.yorumlarList)
        // The RecyclerView's own size does not depend on its contents, which lets changes to items
        // skip a full relayout.
        yorumlarList.setHasFixedSize(true)


        val manager = LinearLayoutManager(this)
        manager.orientation = LinearLayoutManager.VERTICAL

        // With reverseLayout and stackFromEnd together, item 0, the first key, sits at the bottom
        // and the last key at the top, and a short list is anchored to the bottom.
        manager.reverseLayout = true
        manager.stackFromEnd = true

        yorumlarList.layoutManager = manager

        myAdapter = ItirafYorumlarAdapter(tumYorumlar)

        yorumlarList.adapter = myAdapter
    }

    /**
     * Reads the same four extra keys that the navigation methods below write back out.
     */
    private fun bundel() {
        mStoriesId = intent.getStringExtra("story_id")
        mStoryUserID = intent.getStringExtra("mStoryUserID")
        mStoryTitle = intent.getStringExtra("storyTitle")
        mStoryText = intent.getStringExtra("story_text")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the comment listener so that no callback changes the list or looks up views
        // after the activity is gone.
        mYorumDinleyiciKaldir?.invoke()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.yorumlar_menu, menu)
        return true
    }

    /**
     * Up reopens the story screen and finishes this one, and the call still goes on to super. The
     * compose item opens the comment editor.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item!!.itemId


        if (id == android.R.id.home) {
            val intent = Intent(this@ItirafYorumActivity, ItirafActivity::class.java)
            intent.putExtra("story_id", mStoriesId)
            intent.putExtra("mStoryUserID", mStoryUserID)
            intent.putExtra("storyTitle", mStoryTitle)
            intent.putExtra("story_text", mStoryText)
            startActivity(intent)
            finish()
        }

        if (id == R.id.yorumyap) {

            intent = Intent(this@ItirafYorumActivity, ItirafYorumEkleActivity::class.java)
            intent.putExtra("story_id", mStoriesId)
            intent.putExtra("mStoryUserID", mStoryUserID)
            // Empty name and id extras go with a comment started from the menu. The reply button
            // below passes the author's name and id instead.
            intent.putExtra("mComUserName", "")
            intent.putExtra("mComUserID", "")
            intent.putExtra("storyTitle", mStoryTitle)
            intent.putExtra("story_text", mStoryText)

            startActivity(intent)
            finish()
            return true
        }


        return super.onOptionsItemSelected(item)
    }

    /**
     * Back behaves like Up: it restarts the story screen with the same extras before the default
     * handling runs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val intent = Intent(this@ItirafYorumActivity, ItirafActivity::class.java)
            intent.putExtra("story_id", mStoriesId)
            intent.putExtra("mStoryUserID", mStoryUserID)
            intent.putExtra("storyTitle", mStoryTitle)
            intent.putExtra("story_text", mStoryText)
            startActivity(intent)
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Inner class, so rows can start activities and read the activity's story extras.
     */
    inner class ItirafYorumlarAdapter(var list: ArrayList<YorumModel>) : RecyclerView.Adapter<ItirafYorumlarAdapter.YorumViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItirafYorumlarAdapter.YorumViewHolder {
            return YorumViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tek_satir_yorum, parent, false))
        }

        override fun onBindViewHolder(holder: YorumViewHolder, position: Int) {


            val yorum = list[position]

            holder.textViewComName.text = yorum.comusername

            // An empty comusername hides both that field and textView20. Any other value shows
            // both again, because recycled rows can arrive hidden.
            if (yorum.comusername == "") {
                holder.textViewComName.visibility = View.GONE
                holder.textView20.visibility = View.GONE

            } else {
                holder.textViewComName.visibility = View.VISIBLE
                holder.textView20.visibility = View.VISIBLE
            }


            holder.yorumTextView.text = yorum.comment
            // The row keeps the author id in this view so that the async user lookup and the row
            // click can both read which user the row shows now.
            holder.postCommentUserId.text = yorum.userid

            val db = FirebaseDatabase.getInstance()

            // Ordering by key and filtering with equalTo on the id gives at most one child, the
            // author's record.
            val usersRef = db.reference
                    .child("Users")
                    .orderByKey()
                    .equalTo(yorum.userid)

            // Reads once per bind, so no listener has to be removed when the row is recycled.
            usersRef.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    for (snapshot in dataSnapshot.children) {
                        // A result for a user that the row no longer shows is dropped.
                        if (holder.postCommentUserId.text.toString() != snapshot.key) continue
                        val okunanKullanici = snapshot.getValue(UserModel::class.java)
                        holder.isimTextView.text = okunanKullanici?.name

                        // The reply handler is set only after the author loads, and it passes that
                        // author's name and id to the comment editor.
                        holder.yanitlaBtn.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {

                                val intent = Intent(this@ItirafYorumActivity, ItirafYorumEkleActivity::class.java)
                                intent.putExtra("story_id", mStoriesId)
                                intent.putExtra("mStoryUserID", mStoryUserID)
                                intent.putExtra("mComUserName", okunanKullanici?.name)
                                intent.putExtra("mComUserID", okunanKullanici?.userid)
                                intent.putExtra("storyTitle", mStoryTitle)
                                intent.putExtra("story_text", mStoryText)

                                startActivity(intent)
                                finish()

                            }
                        })


                        // A non-empty thumbImage is loaded by Picasso, resized to 100 by 100 and
                        // centre-cropped, with a gender-specific placeholder. Otherwise the
                        // gender-specific default icon is set. A gender that is neither "Erkek"
                        // nor "Kadın" leaves whatever image the recycled row already had.
                        if (okunanKullanici!!.thumbImage != "") {

                            if (okunanKullanici.gender == "Erkek") {
                                Picasso.get().load(okunanKullanici.thumbImage).placeholder(R.drawable.usericon)
                                        .resize(100, 100).centerCrop().into(holder.mProfileIcon)
                            }

                            if (okunanKullanici.gender == "Kadın") {
                                Picasso.get().load(okunanKullanici.thumbImage).placeholder(R.drawable.usericonkadin)
                                        .resize(100, 100).centerCrop().into(holder.mProfileIcon)

                            }

                        } else {

                            if (okunanKullanici.gender == "Erkek") {
                                holder.mProfileIcon.setImageResource(R.drawable.usericon)
                            }

                            if (okunanKullanici.gender == "Kadın") {
                                holder.mProfileIcon.setImageResource(R.drawable.usericonkadin)

                            }

                        }
                    }
                }

                // A failed lookup leaves the row's name and avatar as they were.
                override fun onCancelled(databaseError: DatabaseError) {

                }
            })

            val getPostTimeStamp = yorum.time


            // A zero time is treated as unset, and the time text is cleared.
            if (getPostTimeStamp != 0L) {
                // For example, a stored time of 1500000000000 is handed to GetTimeAgo.getTimeAgo
                // as is, and its text is shown.
                val getPostTime = GetTimeAgo.getTimeAgo(getPostTimeStamp)
                holder.mTimeLayout.text = getPostTime
            } else holder.mTimeLayout.text = ""


        }

        override fun getItemCount(): Int {
            return list.size
        }


        /**
         * Holds the row's views and makes a tap anywhere on the row open the author's profile.
         */
        inner class YorumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

            var isimTextView: TextView = itemView.findViewById(R.id.textViewIsim)
            var yorumTextView: TextView = itemView.findViewById(R.id.textViewYorum)
            var mTimeLayout: TextView = itemView.findViewById(R.id.time_layout)
            var postCommentUserId: TextView = itemView.findViewById(R.id.post_comment_user_id)

            var yanitlaBtn: TextView = itemView.findViewById(R.id.yanitla_btn)

            var textViewComName: TextView = itemView.findViewById(R.id.textViewComName)
            var textView20: TextView = itemView.findViewById(R.id.textView20)

            var mProfileIcon: CircleImageView = itemView.findViewById(R.id.user_single_image)


            init {
                itemView.setOnClickListener(this)

            }


            override fun onClick(view: View) {

                val intent = Intent(this@ItirafYorumActivity, ProfilActivity::class.java)
                // The id is read from the row's own view, which onBindViewHolder filled for the
                // comment now shown.
                val userID: TextView = view.findViewById(R.id.post_comment_user_id)


                intent.putExtra("USER_ID", userID.text.toString())
                startActivity(intent)
            }
        }

    }
}
