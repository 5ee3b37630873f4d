/*
 * Robolectric tests of the login screen and of how its result reaches the cabinet screen, run
 * against CrmServer, a local HTTPS server started before each test. The top-level helpers are
 * shared with PCActivityTest: waitUntil pumps the main looper, network() swaps the active network,
 * prefs() reads the store whose key "l" holds the saved cabinet link, and login() submits the
 * form. The flow under test runs from login() to the server's reply, then to the link saved under
 * "l", then to PCActivity started with that link in the "CABLNK" extra, and ends with the WebView
 * loading it or the app returning to login.
 */
package ru.ixdanex.cabinet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CrmServer

/** Runs the main looper until the condition holds, for AsyncTask results posted from their threads. */
fun waitUntil(done: () -> Boolean) {
    // At most 1000 rounds with 10 ms sleeps, about ten seconds; after that it returns quietly, so
    // the caller's assertions fail instead of the test hanging.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
}

fun connectivity() = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

/**
 * The shadow lets tests replace the active network info; null makes isNetworkAvailable false,
 * because the safe call yields null and null == true is false.
 */
fun network() = shadowOf(connectivity())

/**
 * An empty string under "l" means no saved link, which is why the tests read it with "" as the
 * default.
 */
fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("CCWVprefs", Context.MODE_PRIVATE)

/** True when the activity has cleared the saved link and gone back to the login screen. */
fun Activity.returnedToLogin(): Boolean =
    isFinishing && prefs().getString("l", null) == "" &&
        shadowOf(this).nextStartedActivity?.component?.className == MainActivity::class.java.name

/** Opens the login screen, types the credentials and taps the login button. */
fun login(user: String, password: String): MainActivity {
    // setup() runs the full create, start and resume sequence, so the form exists before the
    // fields are filled.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.findViewById<EditText>(R.id.username).setText(user)
    activity.findViewById<EditText>(R.id.password).setText(password)
    // The click returns before the server answers; callers must wait with waitUntil.
    activity.findViewById<View>(R.id.btnLogin).performClick()
    return activity
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * start() returns at once when the server is running, so one server serves every test and is
     * reopened after a test stops it.
     */
    @Before
    fun startServer() = CrmServer.start()

    @Test
    fun opensOnLoginForm() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.username).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ltMsg).visibility)
        val forgot = activity.findViewById<TextView>(R.id.txtForgotPassword)
        assertTrue(forgot.movementMethod is LinkMovementMethod)
        // single() fails if the text holds no link or more than one.
        val link = (forgot.text as Spanned).getSpans(0, forgot.text.length, URLSpan::class.java).single()
        assertTrue(link.url.startsWith("https://lk.ixdanex.ru/"))
    }

    @Test
    fun rightLoginOpensCabinet() {
        // The server answers 200 only when the Authorization header equals NENC_BR and the pair
        // matches a login=password line of stubs/users; otherwise it answers 401.
        val activity = login("ivanov", "secret1")
        waitUntil { activity.isFinishing }
        // The server's link carries a fresh random token, so only its prefix can be checked.
        val link = prefs().getString("l", "")!!
        assertTrue(link.startsWith("https://lk.ixdanex.ru:5038/"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PCActivity::class.java.name, intent.component!!.className)
        assertEquals(link, intent.getStringExtra("CABLNK"))
        val cabinet = Robolectric.buildActivity(PCActivity::class.java, intent).setup().get()
        val webView = cabinet.findViewById<android.webkit.WebView>(R.id.pc_wv)
        // PCActivity checks the link before loading it; the server answers 200 because it handed
        // out this token.
        waitUntil { shadowOf(webView).lastLoadedUrl != null }
        assertEquals(link, shadowOf(webView).lastLoadedUrl)

        // Without clearing, the saved link would make the next MainActivity finish at once, as
        // rememberedSessionOpensCabinet shows.
        prefs().edit().clear().commit()
        // Cyrillic credentials must survive the request body and match the server's line-by-line
        // comparison.
        val cyrillic = login("сидоров", "пароль1")
        waitUntil { cyrillic.isFinishing }
        assertTrue(prefs().getString("l", "")!!.startsWith("https://lk.ixdanex.ru:5038/"))
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        val activity = login("ivanov", "wrong")
        waitUntil { activity.findViewById<View>(R.id.ltMsg).visibility == View.VISIBLE }
        // The text is the "message" field of the server's 401 JSON.
        assertEquals("Неверный логин или пароль", activity.findViewById<TextView>(R.id.txtMsg).text.toString())
        assertEquals("", prefs().getString("l", ""))

        // With the server stopped the connection is refused, and the app must show strNoConnection
        // instead of a server message.
        CrmServer.stop()
        try {
            val unreachable = login("ivanov", "secret1")
            waitUntil { unreachable.findViewById<View>(R.id.ltMsg).visibility == View.VISIBLE }
            assertEquals(activity.getString(R.string.strNoConnection), unreachable.findViewById<TextView>(R.id.txtMsg).text.toString())
        } finally {
            // Restarting in finally keeps the server up for later tests even if the assertion
            // fails.
            CrmServer.start()
        }
    }

    @Test
    fun offlineLoginSendsNothing() {
        network().setActiveNetworkInfo(null)
        val activity = login("ivanov", "secret1")
        // No waitUntil condition can prove that nothing was sent, so a fixed pause lets any
        // background work end before the looper is idled.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ltMsg).visibility)
        assertEquals(activity.getString(R.string.strNoConnection), activity.findViewById<TextView>(R.id.txtMsg).text.toString())
        assertFalse(activity.isFinishing)
        assertEquals("", prefs().getString("l", ""))
    }

    @Test
    fun rememberedSessionOpensCabinet() {
        prefs().edit().putString("l", "https://lk.ixdanex.ru:5038/cabinet/saved").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A saved link makes the activity finish during setup and pass the link on unchanged.
        assertTrue(activity.isFinishing)
        assertEquals("https://lk.ixdanex.ru:5038/cabinet/saved", shadowOf(activity).nextStartedActivity.getStringExtra("CABLNK"))
    }

    @Test
    fun unknownLinkReturnsToLogin() {
        // The server never handed out this token, so it answers 403.
        prefs().edit().putString("l", "https://lk.ixdanex.ru:5038/cabinet/unknown").commit()
        val intent = Intent(RuntimeEnvironment.getApplication(), PCActivity::class.java).putExtra("CABLNK", "https://lk.ixdanex.ru:5038/cabinet/unknown")
        val cabinet = Robolectric.buildActivity(PCActivity::class.java, intent).setup().get()
        waitUntil { cabinet.isFinishing }
        assertTrue(cabinet.returnedToLogin())
        // A rejected link is never given to the WebView.
        assertNull(shadowOf(cabinet.findViewById<android.webkit.WebView>(R.id.pc_wv)).lastLoadedUrl)

        // Nothing listens on port 5039, so the check fails to connect; this must end the session
        // just as a 403 does.
        val unreachable = Robolectric.buildActivity(PCActivity::class.java, Intent(intent).putExtra("CABLNK", "https://lk.ixdanex.ru:5039/cabinet/main")).setup().get()
        waitUntil { unreachable.isFinishing }
        assertTrue(unreachable.returnedToLogin())
    }
}
