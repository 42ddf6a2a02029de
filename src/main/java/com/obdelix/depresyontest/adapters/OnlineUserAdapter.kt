package com.obdelix.depresyontest.adapters

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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

class OnlineUserAdapter(tumKullanicilar:ArrayList<UserModel>) :

    RecyclerView.Adapter<OnlineUserAdapter.OnlineViewHolder>() {

    /**
     * Holds the caller's list itself, not a copy, so changes the caller makes show up once the
     * adapter is notified.
     */
    private var onlineList = tumKullanicilar

    // burada ziyaretçi(Holder) sınıfı üretilir
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OnlineViewHolder {

        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.tek_satir_kullanici, parent, false)

        // ziyaretçi sınıfını geri döndürür
        return OnlineViewHolder(view)
    }

    // ARRAYLIST'İN BOYUTUNU DÖNDÜRÜYORUZ...
    override fun getItemCount(): Int = onlineList.size


    override fun onBindViewHolder(holder: OnlineViewHolder, position: Int) {

        // verileri alıyoruz
        val oAnOlusturulanKullanici = onlineList[position]
        // onClick reads the user id back from this view, so it must be set on every bind for a
        // click to open the right profile.
        holder.userId.setText(oAnOlusturulanKullanici.userid)

        // her liste elemanı için o kişinin resmi ile ismini güncellemeliyiz...

        val referansUser = FirebaseDatabase.getInstance()

        // o anki kullanıcının userID'sine eşit anahtarı olan kaydı sorguluyoruz
        val refQuery = referansUser.reference.child("Users")
                .orderByKey()
                .equalTo(oAnOlusturulanKullanici.userid)

        // buradaki amaç, alınan değeri (DATASNAPSHOT) kullanarak bir sınıf nesnesine(UserModel) atmaktır
        // Böylelikle verilere daha rahat erişeceğiz
        // oluşturulan sorguya SingleValueEvent(dinleyici) ekliyoruz
        refQuery.addListenerForSingleValueEvent(object : ValueEventListener {


            // kullanıcı bilgileri başarılı olarak alınabildiyse ilk olarak...
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                // bu döngü, key-altDegerler ikili değişkenleri içeriyor
                // iterating(tekrarlamak) between userlar
                // aslında datasnapshot'ın içinde tek bir satır var
                for (userKey in dataSnapshot.children) {
                    // A result for a user that the row no longer shows (userId is set on each
                    // bind) is dropped.
                    if (holder.userId.text.toString() != userKey.key) continue

                    // bu satırdaki tüm verileri UserModelSınıfına göre alınca
                    // dataShot'dan gelen veriyi bu sınıf tipinde olmak üzere userModelObject'e alıyoruz
                    val userModelObject = userKey.getValue(UserModel::class.java)
                    holder.userName.setText(userModelObject?.name)
                    holder.userBio.setText(userModelObject?.bio)
                    // The !! needs both the mapped record and its online value to be non-null, or
                    // this throws before the null check below is reached.
                    holder.setUserOnline(userModelObject?.online!!)

                    if (userModelObject != null) {

                        // Gender must equal "Erkek" or "Kadın" exactly. Any other value leaves the
                        // image view as it was, in both branches.
                        if (userModelObject.thumbImage!=""){

                        if (userModelObject.gender=="Erkek"){
                            // The placeholder shows until the thumbnail loads. The image is scaled
                            // to 100x100 and cropped to fill.
                            Picasso.get().load(userModelObject.thumbImage).placeholder(R.drawable.usericon).resize(100, 100).centerCrop().into(holder.profilImage)
                        }
                         if (userModelObject.gender=="Kadın"){
                            Picasso.get().load(userModelObject.thumbImage).placeholder(R.drawable.usericonkadin).resize(100, 100).centerCrop().into(holder.profilImage)
                        }

                        }else{



                                if (userModelObject.gender=="Erkek"){
                                    holder.profilImage!!.setImageResource(R.drawable.usericon)
                                }
                                if (userModelObject.gender=="Kadın"){
                                    holder.profilImage!!.setImageResource(R.drawable.usericonkadin)
                                }
                        }

                    }

                }

            }

            // eğer kullanıcı bilgileri alınırken başarısız olunursa yapılacak yer
            override fun onCancelled(p0: DatabaseError) {}


        })

    }


    // her satırın view'larını tutan ziyaretçi sınıfı
    inner class OnlineViewHolder(itemView: View) :  RecyclerView.ViewHolder(itemView),  View.OnClickListener {

        internal var userName: TextView
        internal var userBio: TextView
        internal var userId: TextView
        internal var profilImage: CircleImageView?

        init {

            // kullanıcı'ların adı ve isminin tutulduğu tv değişkeni de burada tanımlandı...
            userName = itemView.findViewById<TextView>(R.id.user_single_name)
            userBio = itemView.findViewById<TextView>(R.id.user_single_status)
            userId = itemView.findViewById<TextView>(R.id.textViewUyeKey)

            // kullanıcının resmi için view tanımladık...
            profilImage = itemView.findViewById<CircleImageView>(R.id.user_single_image)
            // satıra tıklama dinleyicisi ekledik



            itemView.setOnClickListener(this)
        }

        internal fun setUserOnline(online_status:String){

            val userOnlineView = itemView.findViewById<ImageView>(R.id.user_single_online_icon)

            // Status is compared as text, so only the exact string "true" shows the icon.
            // INVISIBLE still keeps the icon's space in the row.
            if (online_status=="true"){
                userOnlineView.visibility = View.VISIBLE
            }
            else{
                userOnlineView.visibility = View.INVISIBLE
            }
        }

        // satıra tıklanınca kullanıcının profil sayfasını açar
        override fun onClick(v: View) {

            val profilIntent = Intent(v.context, ProfilActivity::class.java)
            // v is the row view, so this finds the id set for this row in onBindViewHolder.
            val user = v.findViewById<TextView>(R.id.textViewUyeKey)
            profilIntent.putExtra("USER_ID",user.text.toString())
            v.context.startActivity(profilIntent)
        }


    }

}
