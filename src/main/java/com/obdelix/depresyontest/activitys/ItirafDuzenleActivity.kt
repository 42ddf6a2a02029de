/*
 * An activity for editing an existing confession record. It reads an id, owner id, title and text
 * from the launching intent and shows the title and text in two edit fields. When the menu's add
 * item is chosen, it checks both fields and writes them under the "itiraflar" node. The up arrow,
 * the back key and a successful save each start ItirafActivity with the same four extras and
 * finish this screen, so the title and text fields hold the values handed back.
 */
package com.obdelix.depresyontest.activitys

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import com.obdelix.depresyontest.R
import com.google.firebase.database.FirebaseDatabase

class ItirafDuzenleActivity : AppCompatActivity() {

    /**
     * Title and story inputs, bound in onCreate after setContentView; no method reads them before
     * that.
     */
    private lateinit var sbaslik: EditText
    private lateinit var shikaye: EditText

    /**
     * Key of the record under "itiraflar"; a save asserts it non-null, so a launch without
     * "story_id" throws there.
     */
    private var mStoriesId: String?  = null
    private var mStoryUserID: String? = null
    private var mStoryTitle: String? = null
    private var mStoryText: String?  = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_itiraf_duzenle)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "İtirafını Düzenle"

        // Must run before the setText calls below so the inputs open with the title and text
        // passed in.
        bundel()

        sbaslik = findViewById(R.id.editTextbaslik)
        shikaye = findViewById(R.id.editTextmetin)

        sbaslik.setText(mStoryTitle)
        shikaye.setText(mStoryText)
    }

    private fun bundel() {
        mStoriesId = intent.getStringExtra("story_id")
        mStoryUserID = intent.getStringExtra("mStoryUserID")
        mStoryTitle = intent.getStringExtra("storyTitle")
        mStoryText = intent.getStringExtra("story_text")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.hikaye_ekle_menu, menu)
        return true
    }

    private fun hikayeEkle(): Boolean {
        // An empty title is rejected first, then an empty story, then a short one of either; each
        // shows its own toast, writes nothing and returns false.
        if (sbaslik.text.toString().isEmpty())
            Toast.makeText(this, getString(R.string.baslik_yazin), Toast.LENGTH_SHORT).show()
        else{
            if (shikaye.text.toString().isEmpty())
                Toast.makeText(this,getString(R.string.hikayenizi_yazin), Toast.LENGTH_SHORT).show()
            else{
                // length() counts the characters currently in the view: a 14-character title is
                // refused, 15 passes.
                if (sbaslik.length() < 15)
                    Toast.makeText(this,getString(R.string.baslik_15karakterden_fazla_olsun), Toast.LENGTH_SHORT).show()
                else{
                    // Same boundary for the story: 99 characters are refused, 100 go on to the
                    // write.
                    if (shikaye.length() < 100)
                        Toast.makeText(this,getString(R.string.hikaye_750karekterden_fazla_olsun), Toast.LENGTH_SHORT).show()
                    else{

                        // Title and story are written as two separate sibling children of the same
                        // record; the returned tasks are not observed, so the toast and true
                        // follow at once.
                        val db = FirebaseDatabase.getInstance()
                        db.reference.child("itiraflar")
                            .child(mStoriesId!!)
                            .child("storyTitle")
                            .setValue(sbaslik.text.toString())

                        db.reference.child("itiraflar")
                            .child(mStoriesId!!)
                            .child("story")
                            .setValue(shikaye.text.toString())

                        Toast.makeText(this, getString(R.string.hikaye_eklendi), Toast.LENGTH_SHORT).show()
                        // Keeps the saved values in the fields that become the extras sent to
                        // ItirafActivity.
                        mStoryTitle = sbaslik.text.toString()
                        mStoryText = shikaye.text.toString()
                        return true
                    }
                }
            }
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        //GERİ GİTME İŞLEMİ
        if (item!!.itemId == android.R.id.home) {
            val intent = Intent(this, ItirafActivity::class.java)
            intent.putExtra("story_id", mStoriesId)
            intent.putExtra("mStoryUserID", mStoryUserID)
            intent.putExtra("storyTitle", mStoryTitle)
            intent.putExtra("story_text", mStoryText)
            startActivity(intent)
            finish()
        }
        return when (item.itemId) {
            //EKLE MENUSU TIKLANIRSA
            R.id.ekle -> {
                // Reloads the fields from the launching intent; a save then puts the edited title
                // and text in them for the extras sent back below. A failed check stays here.
                bundel()
                // A refused save returns true without leaving, so the user can correct the inputs.
                if (!hikayeEkle()) return true

                //ANA ITIRAF BÖLÜMÜNE GONDER
                val intent = Intent(this, ItirafActivity::class.java)
                intent.putExtra("story_id", mStoriesId)
                intent.putExtra("mStoryUserID", mStoryUserID)
                intent.putExtra("storyTitle", mStoryTitle)
                intent.putExtra("story_text", mStoryText)
                startActivity(intent)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        //ANDROİDDE GERİ TUSUNA BASILINCA
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // Sends the title and text as last loaded or saved, not the unsaved contents of the
            // inputs.
            val intent = Intent(this, ItirafActivity::class.java)
            intent.putExtra("story_id", mStoriesId)
            intent.putExtra("mStoryUserID", mStoryUserID)
            intent.putExtra("storyTitle", mStoryTitle)
            intent.putExtra("story_text", mStoryText)
            startActivity(intent)
            finish()
        }
        // The back key is still passed on after the hand-off, and super's result is returned for
        // every key.
        return super.onKeyDown(keyCode, event)
    }
}
