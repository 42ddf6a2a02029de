/*
 * Shows a list of app entries read from the "faydaliUygulamalar" node of a Firebase Realtime
 * Database, with each entry's logo, name, descriptions and a button that opens its link. Each
 * onResume calls tumUygulamalariGetir, which starts a fresh list and registers a child listener
 * that adds, replaces or removes entries by snapshot key. The adapter is created only once and is
 * pointed at each new list, and onPause removes the listener so each resume registers exactly one.
 */
package com.obdelix.depresyontest.activitys

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.models.UygulamalarModel
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.squareup.picasso.Picasso

class FaydaliUygulamalarActivity : AppCompatActivity() {
    private lateinit var mUygulamalarList: RecyclerView
    /**
     * Replaced with a new empty list on every resume; the adapter's list and onBindViewHolder both
     * read this same instance.
     */
    private lateinit var tumUygulamalar: ArrayList<UygulamalarModel>
    /**
     * Stays null until the first tumUygulamalariGetir call creates it, so listener callbacks
     * before then only fill the list.
     */
    private var myAdapter: FaydaliUygulamalarActivity.UygulamalarAdapter? = null
    // Removes the listener of the last tumUygulamalariGetir() call; onPause calls it.
    private var mUygulamaDinleyiciKaldir: (() -> Unit)? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faydali_uygulamalar)
        // The non-null assertions require a theme that provides an action bar; the up arrow
        // enabled here is handled in onOptionsItemSelected.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle("Faydalı Uygulamalar")

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not just once after onCreate; onPause removes its listener.
        init()
    }

    override fun onPause() {
        super.onPause()
        // Stops updates while paused and keeps the next onResume from stacking a second listener
        // on the same query.
        mUygulamaDinleyiciKaldir?.invoke()
    }


    private fun init() {
        tumUygulamalariGetir()
    }

    private fun tumUygulamalariGetir() {
        var progressBar = findViewById<ProgressBar>(R.id.progressBar)
        // Starting from an empty list avoids duplicate rows, because a newly added child listener
        // reports every existing child through onChildAdded again.
        tumUygulamalar = ArrayList<UygulamalarModel>()
        myAdapter?.list = tumUygulamalar
        myAdapter?.notifyDataSetChanged()

        var db = FirebaseDatabase.getInstance()
        var dbRef = db.reference

        // orderByKey delivers the initial children in key order, so the list ends with the highest
        // key.
        val uygulamaSorgusu = dbRef.child("faydaliUygulamalar")
            .orderByKey()
        uygulamaSorgusu.addChildEventListener(object : ChildEventListener{
                override fun onCancelled(p0: DatabaseError) {

                }
                override fun onChildChanged(p0: DataSnapshot, p1: String?) {
                    // The key is copied from the snapshot so getItemIndex can find the existing
                    // row to replace.
                    var uygulamaModel : UygulamalarModel? = p0.getValue(UygulamalarModel::class.java)?.also { it.key = p0.key }
                    var indeks : Int = getItemIndex(uygulamaModel!!)
                    tumUygulamalar.set(indeks,uygulamaModel)
                    myAdapter!!.notifyItemChanged(indeks)
                }

                override fun onChildAdded(p0: DataSnapshot, p1: String?) {
                    tumUygulamalar.add(p0.getValue(UygulamalarModel::class.java)!!.also { it.key = p0.key })
                    // Uses ?. because this listener is registered before initUygulamalarListesi
                    // creates the adapter.
                    myAdapter?.notifyDataSetChanged()
                    // Only this callback hides the spinner, so if the node has no children it
                    // stays visible.
                    progressBar.visibility = View.GONE
                }

                override fun onChildRemoved(p0: DataSnapshot) {
                    // The removed snapshot is read only to get its key, which locates the row to
                    // delete.
                    var uygulamaModel: UygulamalarModel? = p0.getValue(UygulamalarModel::class.java)?.also { it.key = p0.key }
                    var indeks: Int = getItemIndex(uygulamaModel!!)
                    tumUygulamalar.removeAt(indeks)
                    myAdapter!!.notifyItemRemoved(indeks)
                }

                override fun onChildMoved(p0: DataSnapshot, p1: String?) {

                }

            }).let { l -> mUygulamaDinleyiciKaldir = { uygulamaSorgusu.removeEventListener(l) } }
        // On later resumes the adapter already exists and was given the new list at the top of
        // this method.
        if(myAdapter == null)
            initUygulamalarListesi()
    }

    private fun initUygulamalarListesi() {
        mUygulamalarList = findViewById(R.id.uygulamalar_list)
        // The RecyclerView's own size does not depend on how many rows the adapter holds.
        mUygulamalarList.setHasFixedSize(true)

        var layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        // With reverseLayout and stackFromEnd the last list item, the highest key, is drawn at the
        // top and the list is anchored at that end.
        layoutManager.reverseLayout = true
        layoutManager.stackFromEnd = true
        mUygulamalarList.layoutManager = layoutManager
        myAdapter = UygulamalarAdapter(tumUygulamalar)
        mUygulamalarList.adapter = myAdapter
    }
    /**
     * Matches on the snapshot key, so an entry keeps its row when its name is edited. Returns -1
     * when no entry has that key.
     */
    private fun getItemIndex(yorum: UygulamalarModel): Int {
        var indeks = -1
        for(i in 0..tumUygulamalar.size-1){
            if(tumUygulamalar[i].key == yorum.key){
                indeks = i
                break
            }
        }
        return indeks
    }

    /**
     * Its constructor parameter is used only to set list; inside the member functions,
     * tumUygulamalar refers to the activity's field.
     */
    inner class UygulamalarAdapter(tumUygulamalar: ArrayList<UygulamalarModel>): RecyclerView.Adapter<FaydaliUygulamalarActivity.UygulamalarAdapter.UygulamalarViewHolder>() {
        var list = tumUygulamalar



        /**
         * Looks up each row's views once, when the row is inflated, so binding does not repeat
         * findViewById.
         */
        inner class UygulamalarViewHolder (itemView: View): RecyclerView.ViewHolder(itemView) {
            val mUygulamaLink : TextView
            val mUygulamaAdi: TextView
            val mUygulamaKisaTanitim : TextView
            val mUygulamaTanitim : TextView
            val btnYukle : TextView
            val mUygulamaLogo : ImageView

            init {
                mUygulamaLink = itemView.findViewById<TextView>(R.id.tv_uygulama_link)
                mUygulamaAdi = itemView.findViewById<TextView>(R.id.tv_uygulama_baslik)
                mUygulamaKisaTanitim = itemView.findViewById<TextView>(R.id.tv_kisa_tanitim)
                mUygulamaTanitim = itemView.findViewById<TextView>(R.id.tv_uygulama_tanitim)
                btnYukle = itemView.findViewById<TextView>(R.id.btn_yukle)
                mUygulamaLogo = itemView.findViewById<ImageView>(R.id.iv_uygulama_logo)
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaydaliUygulamalarActivity.UygulamalarAdapter.UygulamalarViewHolder {
            var inflater  = LayoutInflater.from(parent.context)
            // Passing parent with false applies the parent's layout params without attaching the
            // row, which RecyclerView attaches itself.
            var view  = inflater.inflate(R.layout.tek_satir_faydali_uygulamalar,parent,false)
            var uygulamalarViewHolder : UygulamalarAdapter.UygulamalarViewHolder = UygulamalarViewHolder(view)

            return uygulamalarViewHolder
        }

        override fun getItemCount(): Int {
          return list.size
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onBindViewHolder(holder: FaydaliUygulamalarActivity.UygulamalarAdapter.UygulamalarViewHolder, position: Int) {

            // Reads the activity's current list, the same instance that tumUygulamalariGetir
            // assigns to list.
            val model = tumUygulamalar[position]

            holder.mUygulamaLink.setText(model.uygulamaLink)
            holder.mUygulamaAdi.setText(model.uygulamaAdi)
            holder.mUygulamaTanitim.setText(model.uygulamaTanitim)
            holder.mUygulamaKisaTanitim.setText(model.uygulamaKisaTanitim)
            // Scales and crops the logo to fill a 200 by 200 pixel square before showing it.
            Picasso.get()
                .load(model.uygulamaLogo)
                .resize(200, 200)
                .centerCrop()
                .into(holder.mUygulamaLogo)


            // The model captured at bind time supplies the link, and the system picks an app that
            // can view that URI.
            holder.btnYukle.setOnClickListener {
                var intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(model.uygulamaLink)

                startActivity(intent)
            }

        }

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home item is the up arrow enabled in onCreate; pressing it closes this screen.
        if (item!!.getItemId() == android.R.id.home)
            this.finish()
        return super.onOptionsItemSelected(item)
    }
}
