/*
 * Edits the title and text of one entry under the Firebase "dertPaylas" node. The entry's id,
 * owner id, title and text arrive as extras read by bundel() and pre-fill the two fields. They are
 * sent back under the same keys whenever HikayeActivity is restarted. Saving runs the length
 * checks, writes the two child values and updates the cached title and text, so the restarted
 * HikayeActivity receives the edit. Leaving by up or back sends the last saved values instead.
 */
package com.obdelix.depresyontest.activitys

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import com.obdelix.depresyontest.R
import com.google.firebase.database.FirebaseDatabase
import android.support.v7.app.AppCompatActivity

class HikayeDuzenleActivity : AppCompatActivity() {

    /**
     * Values from the launching intent; title and text are replaced after a successful save.
     */
    private var mStoriesId: String? = null
    private var mStoryUserID: String? = null
    private var mStoryTitle: String? = null
    private var mStoryText: String? = null

    private lateinit var sbaslik : EditText
    private lateinit var shikaye : EditText
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hikaye_duzenle)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.dert_paylasimini_duzenle)
        bundel()
        sbaslik = findViewById(R.id.editTextbaslik)
        shikaye = findViewById(R.id.editTextmetin)

//xml methodları tutturduk

        sbaslik.setText(mStoryTitle)
        shikaye.setText(mStoryText)

    }

    /**
     * Absent extras leave nulls. mStoriesId must be set before a save, since the write uses it
     * with !!.
     */
    private fun bundel() {
        mStoriesId = intent.getStringExtra("story_id")
        mStoryUserID = intent.getStringExtra("mStoryUserID")
        mStoryTitle = intent.getStringExtra("storyTitle")
        mStoryText = intent.getStringExtra("story_text")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.hikaye_ekle_menu, menu)
        return true
    }

    /** Saves the edits; false, with a toast and nothing written, when a check fails. */
    private fun hikayeEkle(): Boolean {
        // Checks run in order and only the first failure is reported. For example, a 12-character
        // title with a long text fails the 15-character check, shows its toast and returns false.
        if (sbaslik.text.toString().isEmpty()) {
            Toast.makeText(this, getString(R.string.baslik_yazin), Toast.LENGTH_SHORT).show()
        } else if (shikaye.text.toString().isEmpty()) {
            Toast.makeText(this, getString(R.string.hikayenizi_yazin), Toast.LENGTH_SHORT).show()
        } else if (sbaslik.length() < 15) {
            Toast.makeText(this, getString(R.string.baslik_15karakterden_fazla_olsun), Toast.LENGTH_SHORT).show()
        } else if (shikaye.length() < 100) {
            Toast.makeText(this, getString(R.string.hikaye_750karekterden_fazla_olsun), Toast.LENGTH_SHORT).show()
        } else {
            // Two separate writes, one per child, neither of them awaited; the toast below is
            // shown right after they are issued.
            FirebaseDatabase.getInstance().reference.child("dertPaylas").child(mStoriesId!!).child("storyTitle").setValue(sbaslik.text.toString())
            FirebaseDatabase.getInstance().reference.child("dertPaylas").child(mStoriesId!!).child("story").setValue(shikaye.text.toString())
            // Keeps the cached copies in step with the saved text, so the extras sent to
            // HikayeActivity carry the edit.
            mStoryTitle = sbaslik.text.toString()
            mStoryText = shikaye.text.toString()
            Toast.makeText(this, getString(R.string.hikaye_eklendi), Toast.LENGTH_SHORT).show()
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // Up restarts HikayeActivity with the cached values, which hold the last saved edit rather
        // than unsaved text in the fields.
        if (item!!.itemId == android.R.id.home) {
            val intent = Intent(this, HikayeActivity::class.java)
            intent.putExtra("story_id", mStoriesId)
            intent.putExtra("mStoryUserID", mStoryUserID)
            intent.putExtra("storyTitle", mStoryTitle)
            intent.putExtra("story_text", mStoryText)
            startActivity(intent)
            finish()
        }


        if (item.itemId == R.id.ekle) {
            // When a check fails, stays on this screen and reports the item as handled.
            if (!hikayeEkle()) return true
            val intent = Intent(this, HikayeActivity::class.java)
            intent.putExtra("story_id", mStoriesId)
            intent.putExtra("mStoryUserID", mStoryUserID)
            intent.putExtra("storyTitle", mStoryTitle)
            intent.putExtra("story_text", mStoryText)
            startActivity(intent)
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        // The back key does the same as up, then still passes the event to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            val intent = Intent(this, HikayeActivity::class.java)
            intent.putExtra("story_id", mStoriesId)
            intent.putExtra("mStoryUserID", mStoryUserID)
            intent.putExtra("storyTitle", mStoryTitle)
            intent.putExtra("story_text", mStoryText)
            startActivity(intent)
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }
}
