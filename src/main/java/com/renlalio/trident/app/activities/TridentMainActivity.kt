package com.renlalio.trident.app.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.freestylelibre3.app.us.R

/** The launcher: a NavHostFragment whose graph (res/navigation/nav_graph.xml) holds the app's screens. */
class TridentMainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trident_main)
    }
}
