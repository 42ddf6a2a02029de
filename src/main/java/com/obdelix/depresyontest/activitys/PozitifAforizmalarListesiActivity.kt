/*
 * Shows the entries under the Realtime Database node "aforizmalar" in a RecyclerView and keeps
 * them in step with database changes while the screen is in the foreground. Each onResume rebuilds
 * the backing list and attaches a new child listener. That listener's added, changed and removed
 * callbacks edit tumAforizmalar and notify the adapter, and onPause detaches it through the stored
 * remover. The adapter is built once, on the first resume, and afterwards only has its list
 * reference swapped. The activity and the adapter read the same ArrayList instance, so a
 * replacement must be assigned to both together.
 */
package com.obdelix.depresyontest.activitys

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.models.AforizmaModel
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase

class PozitifAforizmalarListesiActivity : AppCompatActivity() {

    private lateinit var aforizmalarList: RecyclerView
    /**
     * Backing list shared with the adapter by reference; it is replaced with a new instance on
     * each resume, so a reference held elsewhere goes stale.
     */
    lateinit var tumAforizmalar: ArrayList<AforizmaModel>
    /**
     * Null until the first tumAforizmalarGetir call creates it after attaching the listener; later
     * calls reuse it.
     */
    var myAdapter: AforizmalarAdapter? = null
    // Removes the listener of the last tumAforizmalarGetir() call; onPause calls it.
    private var mAforizmaDinleyiciKaldir: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pozitif_aforizmalar_listesi)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Pozitif Sözler"
    }

    /**
     * Loading here rather than in onCreate pairs each attach with the detach in onPause, so every
     * return to the screen reloads the whole list.
     */
    override fun onResume() {
        super.onResume()
        init()
    }

    override fun onPause() {
        super.onPause()
        mAforizmaDinleyiciKaldir?.invoke()
    }

    private fun init() {
        tumAforizmalarGetir()
    }

    private fun tumAforizmalarGetir() {
        // A fresh list is needed because Firebase replays onChildAdded for every existing child
        // when a listener is attached; appending to the old list would duplicate each entry on
        // every resume.
        tumAforizmalar = ArrayList()
        myAdapter?.list = tumAforizmalar
        myAdapter?.notifyDataSetChanged()

        val aforizmaRef = FirebaseDatabase.getInstance().reference.child("aforizmalar")
        aforizmaRef.addChildEventListener(object : ChildEventListener {
                override fun onChildAdded(p0: DataSnapshot, p1: String?) {
                    // Each child is appended in arrival order; with the reversed layout the last
                    // one appended is drawn at the top.
                    val aforizma = p0.getValue(AforizmaModel::class.java)!!
                    tumAforizmalar.add(aforizma)
                    myAdapter?.notifyDataSetChanged()
                }

                override fun onChildChanged(p0: DataSnapshot, p1: String?) {
                    val aforizma = p0.getValue(AforizmaModel::class.java)!!
                    // Located by sozId, since the snapshot is a new object and cannot be matched
                    // by identity.
                    val itemPosition = getItemIndex(aforizma)
                    tumAforizmalar.set(itemPosition, aforizma)
                    myAdapter!!.notifyItemChanged(itemPosition)
                }

                override fun onChildMoved(p0: DataSnapshot, p1: String?) {
                }

                override fun onChildRemoved(p0: DataSnapshot) {
                    val aforizma = p0.getValue(AforizmaModel::class.java)!!
                    val itemPosition = getItemIndex(aforizma)
                    tumAforizmalar.removeAt(itemPosition)
                    myAdapter!!.notifyItemRemoved(itemPosition)
                }

                override fun onCancelled(p0: DatabaseError) {
                }

            }).let { l -> mAforizmaDinleyiciKaldir = { aforizmaRef.removeEventListener(l) } }
        // Only the first call creates the adapter, around the list just built; later calls reach
        // it through the reassignment at the top of this method.
        if (myAdapter == null) {
            initAforizmalarListesi()
        }
    }

    private fun initAforizmalarListesi() {
        aforizmalarList = findViewById(R.id.konusmalarList)
        aforizmalarList.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        // reverseLayout draws the last list element at the top, so the most recently appended
        // entries show first.
        layoutManager.reverseLayout = true
        layoutManager.stackFromEnd = true
        aforizmalarList.layoutManager = layoutManager
        myAdapter = AforizmalarAdapter(tumAforizmalar)
        aforizmalarList.adapter = myAdapter
    }

    /**
     * Linear scan for the first entry with the same sozId; returns -1 when none matches.
     */
    private fun getItemIndex(aforizma: AforizmaModel): Int {

        var index = -1
        for (i in 0 until tumAforizmalar.size) {
            if (tumAforizmalar[i].sozId == aforizma.sozId) {
                index = i
                break
            }
        }
        return index
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    inner class AforizmalarAdapter(tumAforizmalar : ArrayList<AforizmaModel>) : RecyclerView.Adapter<AforizmalarAdapter.AforizmalarViewHolder>() {

        var list = tumAforizmalar

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AforizmalarViewHolder {
        return AforizmalarViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tek_satir_pozitif_aforizmalar, parent, false))
        }

        override fun getItemCount(): Int {
            return list.size
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: AforizmalarViewHolder, position: Int) {
            // Reads the activity's list rather than list; both name the same instance because
            // tumAforizmalarGetir assigns them together.
            val aforizma = this@PozitifAforizmalarListesiActivity.tumAforizmalar[position]
            // Wraps the saying in two pairs of single quotes, so Hello is shown as ''Hello''.
            holder.tvSoz.text = "''"+aforizma.soz+"''"
            holder.tvSozuSoyleyen.text = aforizma.sozuSoyleyen
        }
        inner class AforizmalarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvSoz: TextView = itemView.findViewById<TextView>(R.id.tv_aforizma)!!
            val tvSozuSoyleyen: TextView = itemView.findViewById<TextView>(R.id.tv_sozu_soyleyen)!!
        }
    }
}
