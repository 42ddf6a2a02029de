// Stand-in for the view properties that Kotlin Android Extensions generated for
// activity_hesabim, which no Kotlin that reads android-all 15 generates any more.
package kotlinx.android.synthetic.main.activity_hesabim

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.obdelix.depresyontest.R

val Activity.tvEmail: TextView get() = findViewById(R.id.tvEmail)
val Activity.tvRumuz: TextView get() = findViewById(R.id.tvRumuz)
val Activity.tvbio: TextView get() = findViewById(R.id.tvbio)
val Activity.tvCinsiyet: TextView get() = findViewById(R.id.tvCinsiyet)
val Activity.tvYasadigiYer: TextView get() = findViewById(R.id.tvYasadigiYer)
val Activity.tv_parola: TextView get() = findViewById(R.id.tv_parola)
val Activity.tvKayitTarihi: TextView get() = findViewById(R.id.tvKayitTarihi)
val Activity.profileImage: ImageView get() = findViewById(R.id.profileImage)
val Activity.progressBar: View get() = findViewById(R.id.progressBar)
val Activity.profilTasiyici: View get() = findViewById(R.id.profilTasiyici)
