/*
 * Signs a user in over HTTPS and opens PCActivity with the login link that comes back. On launch,
 * a link saved earlier in the private preferences file "CCWVprefs" under key "l" skips the form.
 * Otherwise loginProcess checks the network and starts asyncLoginProcess with the typed
 * credentials and the value of getBR(). That task posts them as JSON off the main thread, and its
 * onPostExecute either shows the error panel or saves the link and calls loginFollow.
 */
package ru.ixdanex.cabinet

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

class MainActivity : AppCompatActivity()
{
    /**
     * Implemented in the "nenc" native library that the companion object loads; its result is sent
     * as the Authorization header of every login request.
     */
    external fun getBR(): String


    /**
     * Carries the inputs of one login request; doInBackground reads only params[0].
     */
    inner class loginProcessParams {
        var username: String
        var pass: String
        var authorization: String
        constructor(username: String, pass: String, authorization: String) {
            this.username = username; this.pass = pass; this.authorization = authorization
        }
    }

    /**
     * A code of 0 means no HTTP status was obtained, which is the result built in the catch
     * branch.
     */
    inner class loginResult {
        var code       : Int    = 0
        var error      : String = ""
        var link       : String = ""
        constructor(code: Int, error: String, link: String) {
            this.code = code; this.error = error; this.link = link
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class asyncLoginProcess : AsyncTask<loginProcessParams, Void, loginResult>() {
        /**
         * Filled in by doInBackground; a fresh task instance is created for each login attempt, so
         * values do not carry over between attempts.
         */
        var res        : loginResult = loginResult(0, "", "")

        override fun onPreExecute()
        {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: loginProcessParams): loginResult? {
            try {
                val conn = URL("https://crmapi.example:5038/api/users/mobile").openConnection() as HttpsURLConnection
                conn.doOutput = true
                conn.requestMethod = "POST"
                conn.setRequestProperty("User-Agent", "ccwv-rest-app-v0.7")
                conn.setRequestProperty("Accept", "text/plain")
                conn.setRequestProperty("Content-type", "application/json-patch+json")
                conn.setRequestProperty("Authorization", params[0].authorization)

                val postParameters = JSONObject()
                postParameters.put("login",     params[0].username)
                postParameters.put("password",  params[0].pass)

                val wr = DataOutputStream(conn.outputStream)
                // The body has the form {"login":"name","password":"secret"}, built from the form
                // fields.
                wr.write(postParameters.toString().toByteArray())
                wr.flush()
                wr.close()

                conn.connect()
                // Only status 200 counts as success; any other code, including other 2xx values,
                // goes to the error branch and expects a JSON body with "message".
                res.code = conn.responseCode
                if (res.code == HttpURLConnection.HTTP_OK) {
                    Log.d("CCWV_AT", "OK")
                    val buf = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(buf)
                    // If the key is missing, getString throws a JSONException, which the catch
                    // below turns into the no-connection message.
                    res.link = json.getString("loginLink")
                } else {
                    val buf = conn.errorStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(buf)
                    res.error = json.getString("message")
                    Log.d("CCWV_AT", "Error: " + conn.responseCode + ": " + buf)
                }
                conn.disconnect()
                return res
            } catch (e: Exception) {
                // A failed connection or an unreadable answer shows the no-connection message.
                e.printStackTrace()
                // Code 0 never equals HTTP_OK, so onPostExecute shows this text in the message
                // panel.
                return loginResult(0, getString(R.string.strNoConnection), "")
            }
        }

        /**
         * Runs on the UI thread, which is why it can change views directly.
         */
        override fun onPostExecute(result: loginResult) {
            super.onPostExecute(result)
            if(result.code != HttpURLConnection.HTTP_OK) {
                findViewById<LinearLayout>(R.id.ltMsg).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txtMsg).text = result.error
            } else {
                // Uses the same file and key that onCreate reads, so the next launch goes straight
                // to PCActivity.
                val editor = this@MainActivity.getSharedPreferences("CCWVprefs", Context.MODE_PRIVATE).edit()
                editor.putString("l", result.link)
                editor.apply()
                loginFollow(result.link)
            }
        }
    }

    companion object {
        // Loads the 'nenc' native library that provides getBR().
        init {
            System.loadLibrary("nenc")
        }
        /**
         * Intent extra key under which PCActivity receives the login link.
         */
        private const val CAB          = "CABLNK"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        val sp = this.getSharedPreferences("CCWVprefs", Context.MODE_PRIVATE)
        val savedLink = sp.getString("l", "")
        // A missing or whitespace-only link leaves the login form on screen.
        if (savedLink != null && !savedLink.isBlank()) loginFollow(savedLink)
        findViewById<TextView>(R.id.txtForgotPassword).movementMethod = LinkMovementMethod.getInstance()
    }

    fun loginProcess(v: View) {
        // When no network is reported, no request is started and only the message panel is shown.
        if(isNetworkAvailable(this.applicationContext)) {
            val asp = asyncLoginProcess()
            asp.execute(loginProcessParams(findViewById<EditText>(R.id.username).text.toString(),
                                           findViewById<EditText>(R.id.password).text.toString(),
                                           this.getBR()))
        } else {
            findViewById<LinearLayout>(R.id.ltMsg).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtMsg).setText(R.string.strNoConnection)
        }
    }

    fun loginFollow(lnk: String) {
        val intent = Intent(this@MainActivity, PCActivity::class.java)
        intent.putExtra(CAB, lnk)
        startActivity(intent)
        // Finishing removes the login screen, so Back from PCActivity does not return to it.
        finish()
    }
}
