package toast

import android.content.Context
import android.widget.Toast
import com.freestylelibre3.app.us.R

/** Tells the user that the session ended. */
class SessionToast(private val context: Context) {
    fun show() = Toast.makeText(context, R.string.session_ended, Toast.LENGTH_LONG).show()
}
