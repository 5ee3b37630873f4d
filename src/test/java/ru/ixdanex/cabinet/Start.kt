package ru.ixdanex.cabinet

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CrmServer

/**
 * Starts the app as its users would, against the stand-in server: mvn test -Dtest=Start -Dlogin=… -Dpassword=…
 * The credentials are typed into the login form, the login button is tapped, and what the screen then
 * shows is printed. Surefire's default run leaves this class out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        CrmServer.start()
        val activity = login(System.getProperty("login", ""), System.getProperty("password", ""))
        val message = activity.findViewById<View>(R.id.ltMsg)
        waitUntil { activity.isFinishing || message.visibility == View.VISIBLE }
        if (!activity.isFinishing) {
            println("Сообщение: " + activity.findViewById<TextView>(R.id.txtMsg).text)
            return
        }
        val cabinet = Robolectric.buildActivity(PCActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val webView = shadowOf(cabinet.findViewById<WebView>(R.id.pc_wv))
        waitUntil { webView.lastLoadedUrl != null || cabinet.isFinishing }
        println(if (cabinet.isFinishing) "Ссылка отвергнута: снова экран входа" else "Кабинет: " + webView.lastLoadedUrl)
    }
}
