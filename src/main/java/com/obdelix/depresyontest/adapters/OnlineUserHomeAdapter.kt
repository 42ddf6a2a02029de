/*
 * Shows a list of users, with one row per user: it keeps each row's user id, opens that user's
 * profile when the row is tapped, and loads the user's name and picture from Firebase. On each
 * bind, the row is tagged with the user id and gets a new click listener, and then a one-shot
 * query on Users fetches that record. The result comes back later, so by then the row may have
 * been recycled for a different user. The tag check in the callback throws away results meant for
 * another user.
 */
package com.obdelix.depresyontest.adapters

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdelix.depresyontest.R
import com.obdelix.depresyontest.activitys.ProfilActivity
import com.obdelix.depresyontest.models.UserModel
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

class OnlineUserHomeAdapter(tumKullanicilarHome: ArrayList<UserModel>) : RecyclerView.Adapter<OnlineUserHomeAdapter.OnlineHomeViewHolder>() {

    var onlineListHome = tumKullanicilarHome

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OnlineHomeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.tek_satir_user_home, parent, false)
        return OnlineHomeViewHolder(view)
    }

    override fun getItemCount(): Int {
        return onlineListHome.size
    }

    /**
     * Each bind starts a fresh database query, so scrolling back to a row fetches its user again.
     */
    override fun onBindViewHolder(holder: OnlineHomeViewHolder, position: Int) {

        val oAnSatirGidenKullanici = onlineListHome[position]
        holder.setData(oAnSatirGidenKullanici)
        // The tag must be set before the query starts, because the callback compares it against
        // the key of the record that arrives.
        holder.itemView.tag = oAnSatirGidenKullanici.userid

        val databaseRef = FirebaseDatabase.getInstance()
        // Ordering by key and matching equalTo on the id returns at most one child, so the loop
        // below runs zero or one times.
        val sorgu = databaseRef.reference.child("Users")
                .orderByKey()
                .equalTo(oAnSatirGidenKullanici.userid)

        sorgu.addListenerForSingleValueEvent(object: ValueEventListener{
            override fun onDataChange(p0: DataSnapshot) {

                for (userKey in p0.children){
                    // A result for a user that the row no longer shows is dropped.
                    if (holder.itemView.tag != userKey.key) continue
                    val kullaniciObjesi = userKey.getValue(UserModel::class.java)

                    // eğer kullanıcı objesi boşsa programı uygulamayı cökert
                    if (kullaniciObjesi == null)
                    {
                        throw NullPointerException()
                    }

                    holder.tekSatirKullaniciAdi.setText(kullaniciObjesi.name)

                    // When thumbImage is not empty, Picasso loads it at 55 by 55 with a center
                    // crop. The placeholder is chosen by gender, and a gender other than Erkek or
                    // Kadın loads nothing.
                    if (kullaniciObjesi.thumbImage!=""){

                         if (kullaniciObjesi.gender=="Erkek"){
                             Picasso.get().load(kullaniciObjesi.thumbImage).placeholder(R.drawable.usericon).resize(55, 55).centerCrop().into(holder.tekSatirUserImage)
                         }
                        if (kullaniciObjesi.gender=="Kadın"){
                            Picasso.get().load(kullaniciObjesi.thumbImage).placeholder(R.drawable.usericonkadin).resize(55, 55).centerCrop().into(holder.tekSatirUserImage)
                        }

                    }else{

                            // When there is no thumbnail, the row shows the default icon for the
                            // gender directly.
                            if (kullaniciObjesi.gender=="Erkek"){
                                holder.tekSatirUserImage!!.setImageResource(R.drawable.usericon)
                            }
                            if (kullaniciObjesi.gender=="Kadın"){
                                holder.tekSatirUserImage!!.setImageResource(R.drawable.usericonkadin)
                            }

                    }
                }
            }

            // Errors are ignored, so the row keeps whatever name and image it showed before.
            override fun onCancelled(databaseError: DatabaseError) {}

        })
    }

    /**
     * The class is nested rather than inner, so it holds no reference to the adapter, and its
     * views are looked up once per holder.
     */
    class OnlineHomeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // INTERNETTEN CEKTİGIMIZ KULLANICI VERİLERİ BURADA SON DURAŞINA KAVUSUYOR
        // RESIM VE USERNAME
        internal var tekSatirKullaniciAdi: TextView
        internal var tekSatirUserImage: CircleImageView?

        init{

            tekSatirUserImage = itemView.findViewById<CircleImageView>(R.id.user_profil_image)
            tekSatirKullaniciAdi = itemView.findViewById<TextView>(R.id.user_name)

        }


        fun setData(oAnOlusturulanKullanici: UserModel){

            // The listener is replaced on every bind, so a recycled row opens the profile of the
            // user it shows now.
            itemView.setOnClickListener(object : View.OnClickListener {

                override fun onClick(p0: View?) {
                    val intent = Intent(itemView.context, ProfilActivity::class.java)
                    intent.putExtra("USER_ID", oAnOlusturulanKullanici.userid)
                    itemView.context.startActivity(intent)

                }

            })

        }



    }


}
