package com.renlalio.trident.app.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.renlalio.trident.app.util.NavigationUtils
import com.freestylelibre3.app.us.R

/** The launcher: a NavHostFragment whose graph (res/navigation/nav_graph.xml) holds the app's screens. */
class TridentMainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trident_main)
        if (savedInstanceState == null) openDestination(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openDestination(intent)
    }

    /** A tapped notification's intent carries the destination (or action) id to open. */
    private fun openDestination(intent: Intent) {
        val destinationId = intent.getIntExtra("destinationId", 0)
        if (destinationId != 0) {
            val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
            NavigationUtils.navigate(navHost.navController, destinationId)
        }
    }
}
