/*
 * Shows the comments on one shared story from the Realtime Database path dertPaylas/<story
 * id>/yorumlar in a reversed RecyclerView. The story id, owner id, title and text arrive as intent
 * extras and are passed on unchanged whenever the screen hands off to the story screen or the
 * reply screen. A child event listener keeps the in-memory list tumYorumlar in step with the
 * database, matching changed or removed comments by key. The adapter reads that same list object.
 * Each bound row looks up its commenter in Users, and answers whose key no longer matches the
 * row's stored user id are skipped.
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

class YorumlarActivity : AppCompatActivity() {

    private lateinit var yorumlarList: RecyclerView
    /**
     * Created in tumYorumlariGetir and handed to the adapter as the same object, so the listener's
     * adds, sets and removes are what the adapter shows.
     */
    lateinit var tumYorumlar: ArrayList<YorumModel>
    var myAdapter:YorumlarAdapter?=null

    lateinit var database: FirebaseDatabase
    var reference: DatabaseReference?=null


    /**
     * These four values are filled by bundel from the launching intent and are null when an extra
     * is missing. mStoriesId is unwrapped with !! when the query path is built.
     */
    var mStoriesId: String? = null
    var mStoryUserID: String?=null
    var mStoryTitle:String?=null
    var mStoryText:String?=null
    /**
     * Holds a closure that detaches the comment listener. It stays null until tumYorumlariGetir
     * runs, so onDestroy's safe call then does nothing.
     */
    private var mYorumDinleyiciKaldir: (() -> Unit)? = null




    /**
     * bundel has to run before init, because the comment query path is built from mStoriesId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_yorumlar)

        // The Up arrow's click reaches onOptionsItemSelected as android.R.id.home.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title=getString(R.string.yorumlar)


        //Bu activity'e gelen verinin karşılanıyoz
        bundel()

        init()


    }


    private fun init() {

        tumYorumlariGetir()

    }




    /**
     * Attaches the live comment listener first and creates the adapter afterwards. Both work on
     * the list created here.
     */
    private fun tumYorumlariGetir(){

        // This label is hidden as soon as any comment arrives, and this code never makes it
        // visible again.
        val textViewYorumyok= findViewById<TextView>(R.id.textViewYorumyok)

        tumYorumlar= ArrayList()


        val firebaseDatabase= FirebaseDatabase.getInstance()
        val rootRef=firebaseDatabase.reference.child("dertPaylas")

        // orderByKey makes the initial onChildAdded calls come in key order, so list positions
        // follow key order.
        val oku=rootRef.child(mStoriesId!!).child("yorumlar").orderByKey()


        // Child events arrive asynchronously on the main thread. By then initYorumListesi() below
        // has usually created the adapter. onDestroy() removes the listener.
        oku.addChildEventListener(object : ChildEventListener{
            override fun onCancelled(p0: DatabaseError) {
            }

            override fun onChildMoved(p0: DataSnapshot, p1: String?) {
            }

            // Replaces the entry in place at the position of the comment with the same key. For
            // example, with keys [a, b, c], a change to b replaces index 1 and refreshes only row
            // 1.
            override fun onChildChanged(p0: DataSnapshot, p1: String?) {

                val degisenYorum=p0!!.getValue(YorumModel::class.java)

                val index= getItemIndex(degisenYorum!!)

                tumYorumlar.set(index,degisenYorum)
                myAdapter!!.notifyItemChanged(index)



            }

            // New comments are appended to the end of the list. If the adapter does not exist yet,
            // the item still sits in the list, and the adapter shows it once it is built with that
            // list.
            override fun onChildAdded(p0: DataSnapshot, p1: String?) {

                tumYorumlar.add(p0!!.getValue(YorumModel::class.java)!!)

                myAdapter?.notifyDataSetChanged()

                textViewYorumyok.visibility=View.GONE

            }

            // The snapshot carries the removed comment's data, and its key is used to find the
            // position to drop.
            override fun onChildRemoved(p0: DataSnapshot) {

                val degisenYorum=p0.getValue(YorumModel::class.java)

                val index= getItemIndex(degisenYorum!!)

                tumYorumlar.removeAt(index)
                myAdapter!!.notifyItemRemoved(index)

            }
        }).let { l -> mYorumDinleyiciKaldir = { oku.removeEventListener(l) } }



        // The adapter is built only once, so a second call would not replace it.
        if (myAdapter==null){
            initYorumListesi()
        }


    }


    /**
     * Linear scan that returns the position of the first entry whose key equals yorum.key, or -1
     * when none matches. For example, with keys [k1, k2, k3] and yorum.key k3, the result is 2.
     */
    private fun getItemIndex(yorum: YorumModel) : Int{

        var index=-1

        for (i in 0 until tumYorumlar.size){

            if (tumYorumlar[i].key == yorum.key){


                index=i
                break

            }


        }

        return index

    }





    private fun initYorumListesi() {


        yorumlarList= findViewById(R.id.yorumlarList)

        // Tells the RecyclerView that its own size does not change with the adapter's content.
        yorumlarList.setHasFixedSize(true)

        val mLayoutManager = LinearLayoutManager(this)
        mLayoutManager.orientation= LinearLayoutManager.VERTICAL
        // With reverseLayout, position 0 is drawn at the bottom and each later position sits above
        // the previous one.
        mLayoutManager!!.reverseLayout = true
        mLayoutManager!!.stackFromEnd = true
        yorumlarList.layoutManager=mLayoutManager


        // The adapter receives the same list object as tumYorumlar, not a copy.
        myAdapter= YorumlarAdapter(tumYorumlar)
        yorumlarList.adapter=myAdapter

    }






    //Bu activity'e gelen verinin karşılanıyoz
    private fun bundel() {

        // These keys must match the ones this screen writes when it starts HikayeActivity or
        // YorumYapActivity.
        mStoriesId = intent.getStringExtra("story_id")
        mStoryUserID = intent.getStringExtra("mStoryUserID")
        mStoryTitle=intent.getStringExtra("storyTitle")
        mStoryText=intent.getStringExtra("story_text")
    }

    /**
     * Detaching here stops later child events from touching this activity's list and views.
     */
    override fun onDestroy() {
        super.onDestroy()
        mYorumDinleyiciKaldir?.invoke()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.yorumlar_menu,menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        if (item!!.itemId== android.R.id.home){

            // Up opens the story screen explicitly with the four story extras and then finishes
            // this screen.
            val toHikayeActivity= Intent(this@YorumlarActivity,HikayeActivity::class.java)
            toHikayeActivity.putExtra("story_id",mStoriesId)
            toHikayeActivity.putExtra("mStoryUserID",mStoryUserID)
            toHikayeActivity.putExtra("storyTitle",mStoryTitle)
            toHikayeActivity.putExtra("story_text",mStoryText)
            startActivity(toHikayeActivity)
            finish()

        }

        if (item.itemId==R.id.yorumyap){

            // setIntent replaces the activity's intent, so the following intent calls fill this
            // new YorumYapActivity intent. The commenter name and id are empty here, while the
            // reply button in each row fills them with the commenter's name and id.
            setIntent(Intent(this@YorumlarActivity,YorumYapActivity::class.java))
            intent.putExtra("story_id",mStoriesId)
            intent.putExtra("mStoryUserID",mStoryUserID)
            intent.putExtra("mComUserName","")
            intent.putExtra("mComUserID","")
            intent.putExtra("storyTitle",mStoryTitle)
            intent.putExtra("story_text",mStoryText)
            startActivity(intent)
            finish()

            return true

        }


        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {


        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back does the same as Up: it opens the story screen with the same four extras and
            // then finishes.
            val toHikayeActivity= Intent(this@YorumlarActivity,HikayeActivity::class.java)
            toHikayeActivity.putExtra("story_id",mStoriesId)
            toHikayeActivity.putExtra("mStoryUserID",mStoryUserID)
            toHikayeActivity.putExtra("storyTitle",mStoryTitle)
            toHikayeActivity.putExtra("story_text",mStoryText)
            startActivity(toHikayeActivity)
            finish()

        }


        return super.onKeyDown(keyCode, event)


    }




    /**
     * Declared inner so that rows can read the activity's story fields and call startActivity.
     */
    inner class YorumlarAdapter(tumYorumlar: ArrayList<YorumModel>) : RecyclerView.Adapter<YorumlarAdapter.YorumViewHolder>() {

        var list=tumYorumlar


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): YorumViewHolder {


            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.tek_satir_yorum, parent, false)

            return YorumViewHolder(itemView)

        }

        override fun getItemCount(): Int {

            return list!!.size

        }

        /**
         * setImage is called before postCommentUserId is set. Its lookup answers later on the main
         * thread, after this bind has finished, so the row id check compares against this
         * binding's user id.
         */
        override fun onBindViewHolder(holder: YorumViewHolder, position: Int) {

            val yorums=list!![position]

            holder.setImage(yorums.userid!!)


            holder.textViewComName.text=yorums.comusername

            // An empty comusername hides both textViewComName and textView20. Any other value
            // shows both again, which resets recycled rows.
            if (yorums.comusername==""){
                holder.textViewComName.visibility=View.GONE
                holder.textView20.visibility=View.GONE
            }else{
                holder.textViewComName.visibility=View.VISIBLE
                holder.textView20.visibility=View.VISIBLE
            }


            holder.yorumTextView.text=yorums.comment
            // This hidden text serves as the row's identity. Both user lookups compare against it,
            // and onClick reads the profile id from it.
            holder.postCommentUserId.text=yorums.userid



            val firebaseDatabase= FirebaseDatabase.getInstance()

            val databaseRef: DatabaseReference=firebaseDatabase.reference.child("Users")

            // Filtering on the key with equalTo yields at most the one child whose key is this
            // user id.
            val oku=databaseRef.orderByKey().equalTo(yorums.userid)
            oku.addListenerForSingleValueEvent(object : ValueEventListener{
                override fun onCancelled(p0: DatabaseError) {

                }

                override fun onDataChange(p0: DataSnapshot) {

                    for (okunanGrup in p0.children){
                        // A result for a user that the row no longer shows is dropped.
                        if (holder.postCommentUserId.text.toString() != okunanGrup.key) continue

                        val okunanKullanici= okunanGrup.getValue(UserModel::class.java)

                        holder.isimTextView.text=okunanKullanici?.name



                        // The click handler is set only after the lookup answers. It carries the
                        // commenter's name and id to YorumYapActivity as mComUserName and
                        // mComUserID.
                        holder.yanitlaBtn.setOnClickListener {

                            val toYorumYapActivity= Intent(this@YorumlarActivity,YorumYapActivity::class.java)

                            toYorumYapActivity?.putExtra("story_id",mStoriesId)
                            toYorumYapActivity?.putExtra("mStoryUserID",mStoryUserID)
                            toYorumYapActivity?.putExtra("mComUserName",okunanKullanici?.name)
                            toYorumYapActivity?.putExtra("mComUserID",okunanKullanici?.userid)
                            toYorumYapActivity?.putExtra("storyTitle",mStoryTitle)
                            toYorumYapActivity?.putExtra("story_text",mStoryText)
                            startActivity(toYorumYapActivity)
                            finish()

                        }


                        // A non-empty thumbnail loads through Picasso with a placeholder chosen by
                        // gender, and an empty one shows that gender's static icon. For a gender
                        // other than "Erkek" or "Kadın", neither branch runs and the icon keeps
                        // whatever it showed before.
                        if (okunanKullanici!!.thumbImage!=""){


                            if (okunanKullanici.gender=="Erkek"){

                                Picasso.get().load(okunanKullanici.thumbImage)
                                    .placeholder(R.drawable.usericon)
                                    .resize(100,100).centerCrop()
                                    .into(holder.mProfileIcon)

                            }

                            if (okunanKullanici.gender=="Kadın"){

                                Picasso.get().load(okunanKullanici.thumbImage)
                                    .placeholder(R.drawable.usericonkadin)
                                    .resize(100,100).centerCrop()
                                    .into(holder.mProfileIcon)

                            }


                        }else{

                            if (okunanKullanici.gender=="Erkek"){

                                holder.mProfileIcon.setImageResource(R.drawable.usericon)

                            }

                            if (okunanKullanici.gender=="Kadın"){

                                holder.mProfileIcon.setImageResource(R.drawable.usericonkadin)

                            }



                        }







                    }




                }
            })



            //TIME STAMP KISMI
            val postTime = yorums.time

            // A time of 0 counts as unset, and the label is cleared.
            if (postTime!=0L){
                //Metodu çağırıyorum.
                val timeAgo = GetTimeAgo.getTimeAgo(postTime)
                holder.mTimeLayout.text = timeAgo
            } else holder.mTimeLayout.text = ""


        }

        /**
         * The whole row listens for clicks, and the holder handles them itself in onClick.
         */
        inner class YorumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener{

            var isimTextView: TextView = itemView.findViewById(R.id.textViewIsim)
            var yorumTextView: TextView = itemView.findViewById(R.id.textViewYorum)

            var mTimeLayout: TextView = itemView.findViewById(R.id.time_layout)

            var postCommentUserId: TextView = itemView.findViewById(R.id.post_comment_user_id)


            var yanitlaBtn=itemView.findViewById<TextView>(R.id.yanitla_btn)

            var textViewComName=itemView.findViewById<TextView>(R.id.textViewComName)
            var textView20=itemView.findViewById<TextView>(R.id.textView20)

            //Imageview
            var mProfileIcon = itemView.findViewById<CircleImageView>(R.id.user_single_image)!!



            /**
             * A separate lookup of the same user that sets the name and, when thumbImage is not
             * empty, loads it with the male placeholder whatever the gender.
             */
            fun setImage(userid:String){

                val firebaseDatabase =FirebaseDatabase.getInstance()

                val databaseRef=firebaseDatabase.reference.child("Users")

                databaseRef.orderByKey().equalTo(userid).addListenerForSingleValueEvent(object :ValueEventListener{

                    override fun onCancelled(p0: DatabaseError) {

                    }

                    override fun onDataChange(p0: DataSnapshot) {


                        for (okunanGrup in p0.children){
                            // The same check as in onBindViewHolder drops answers for a user that
                            // this recycled row no longer shows.
                            if (postCommentUserId.text.toString() != okunanGrup.key) continue

                            val okunanKullanici=okunanGrup.getValue(UserModel::class.java)


                            isimTextView!!.text=okunanKullanici?.name

                            val resim=okunanKullanici?.thumbImage

                            if (resim!= ""){

                                Picasso.get().load(resim)
                                    .placeholder(R.drawable.usericon)
                                    .resize(100,100).centerCrop()
                                    .into(mProfileIcon)

                            }

                        }



                    }
                })


            }
            init {

                itemView.setOnClickListener(this)
            }

            /**
             * The profile id is read from the clicked row's post_comment_user_id text, which
             * onBindViewHolder set to the comment's user id.
             */
            override fun onClick(v: View) {

                val toProfil= Intent(this@YorumlarActivity,ProfilActivity::class.java)
                toProfil.putExtra("USER_ID", v.findViewById<TextView>(R.id.post_comment_user_id).text.toString())
                startActivity(toProfil)


            }


        }

    }


}
