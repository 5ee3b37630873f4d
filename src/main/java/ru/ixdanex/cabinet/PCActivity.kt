/*
 * Shows, in a full-screen WebView, a page whose URL arrives in the launch intent, after a
 * background HTTPS GET confirms the URL answers. onCreate configures the WebView, its client and a
 * download listener, then runs asyncCheckLink. A good status leads to afterCheckLink, which loads
 * the page. A bad status, repeated load errors or a login/logout URL lead to checkLinkFailed,
 * which blanks a saved preference and returns to MainActivity. Downloads go through
 * DownloadManager only while writeAccess is true, which checkWriteAccess and
 * onRequestPermissionsResult set.
 */
package ru.ixdanex.cabinet

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import kotlinx.android.synthetic.main.activity_pc.*

import java.net.HttpURLConnection
import java.net.URL

import javax.net.ssl.HttpsURLConnection

class PCActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before anything else because checkWriteAccess uses this reference as the context for
        // its dialog and permission requests.
        activity=this
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pc)
        //Убираем строку состояния
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        pc_wv.settings.loadWithOverviewMode = true
        pc_wv.settings.useWideViewPort = true
        pc_wv.settings.javaScriptEnabled = true
        // Returning false from either override lets the WebView load the link itself. Returning
        // true means the link was handed to another app through ACTION_VIEW, so only links on the
        // cabinet host stay inside the activity.
        pc_wv.webViewClient = object : WebViewClient() {
            @RequiresApi(Build.VERSION_CODES.M)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return if(request!=null) {
                    if (isCabinetLink(request.url)) {
                        false
                    } else {
                        val viewIntent = Intent(Intent.ACTION_VIEW)
                        viewIntent.data = request.url
                        startActivity(viewIntent)
                        true
                    }
                }
                else false
            }
            //устаревший вариант метода
            override fun shouldOverrideUrlLoading(view: WebView?, link: String?): Boolean {
                return if(link!=null) {
                    if (isCabinetLink(Uri.parse(link))) {
                        false
                    } else {
                        val viewIntent = Intent(Intent.ACTION_VIEW)
                        viewIntent.data = Uri.parse(link)
                        startActivity(viewIntent)
                        true
                    }
                }
                else false
            }
            @RequiresApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // errCounter is only ever incremented, so the second error during the activity's
                // life, not per page, triggers the fallback. When there is no connection, the
                // offline layout is shown and nothing is counted.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    if(isNetworkAvailable(applicationContext)) {
                        errCounter++;
                        if(errCounter>=2) {
                            checkLinkFailed()
                        }
                    }
                    else {
                        noConnectedInterface()
                    }
                }
            }
            @RequiresApi(Build.VERSION_CODES.M)
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    if(isNetworkAvailable(applicationContext)) {
                        // Unlike onReceivedError, HTTP errors are filtered first, so failing XHR
                        // calls and .js or .png resources do not count toward the two-error limit.
                        if(isAllowErrorCounter(request)) {
                            errCounter++;
                            if(errCounter>=2) {
                                checkLinkFailed()
                            }
                        }
                    }
                    else {
                        noConnectedInterface()
                    }
                }
            }
            override fun onPageStarted(view: WebView?, link: String?, favicon: Bitmap?) {
                if(!isNetworkAvailable(applicationContext)) {
                    noConnectedInterface()
                }
                else {
                    if(!link.isNullOrEmpty()) {
                        // This is a substring test on the whole URL, so any address containing
                        // "login" or "logout", such as a query parameter, also ends the session
                        // view.
                        if(link.contains("logout") || link.contains("login")) {
                            checkLinkFailed();
                        }
                        else{
                            // Zoom is switched on per page load: only report pages get pinch zoom.
                            // displayZoomControls stays false in both branches, so the on-screen
                            // zoom buttons never appear.
                            if(link.contains("history/report")) {
                                pc_wv.settings.setSupportZoom(true)
                                pc_wv.settings.builtInZoomControls=true
                                pc_wv.settings.displayZoomControls=false
                            }
                            else{
                                pc_wv.settings.setSupportZoom(false)
                                pc_wv.settings.builtInZoomControls=false
                                pc_wv.settings.displayZoomControls=false
                            }
                        }
                    }

                }

            }
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
               // Загрузка при ошибке SSL не продолжается
            }

            override fun onPageFinished(view: WebView, url: String) {
                if(!isNetworkAvailable(applicationContext)) {
                    noConnectedInterface()
                }
            }
        }

        // The listener calls checkWriteAccess first because it sets writeAccess immediately when
        // permission is already held. When it has to ask instead, writeAccess is still false for
        // this download, and the user must start the download again once permission is granted.
        findViewById<WebView>(R.id.pc_wv).setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            checkWriteAccess()
            val request = DownloadManager.Request(Uri.parse(url))
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // For example, contentDisposition `attachment; filename="report.pdf"` gives `pdf"`
            // here and `pdf` after the quotes are stripped. With no dot at all, lastIndexOf gives
            // -1, so the whole header is kept.
            var extension = contentDisposition.substring(contentDisposition.lastIndexOf(".") + 1)
            extension = extension.replace("\"", "")
            var type: String? = mimetype
            // Servers that label a file as text/html get their type from the extension instead. If
            // MimeTypeMap does not know the extension, type becomes null and no MIME type is set.
            if(mimetype=="text/html" && extension.isNotEmpty()) {
                type=MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            }

            if (!type.isNullOrEmpty()) {
                request.setMimeType(type)
            }
            val filename = URLUtil.guessFileName(url, contentDisposition, type)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            // Copies the WebView's cookies for this URL so that DownloadManager's separate request
            // is made in the same session as the page.
            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
            request.addRequestHeader("User-Agent", userAgent)
            request.setDescription("Загрузка файла...")
            if (writeAccess) {
                downloadManager.enqueue(request)
                Toast.makeText(applicationContext,"Файл \"$filename\" успешно загружен в \"Загрузки\". Вы можете просмотреть его с помощью Диспетчера загрузок или Файлового менеджера", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(applicationContext,"Не удалось загрузить файл. Требуется доступ на запись в \"Загрузки\"", Toast.LENGTH_LONG).show()
                checkWriteAccess()
            }
        }

        // Without a connection the HTTPS check is skipped and only the offline layout is shown.
        if(isNetworkAvailable(applicationContext)) {
            // If the extra is missing, getStringExtra returns null and toString turns it into
            // "null". URL then throws, doInBackground returns null, and the flow ends in
            // checkLinkFailed.
            asyncCheckLink().execute(intent.getStringExtra(CAB).toString())
        }
        else {
            noConnectedInterface()
        }
    }
    lateinit var activity: AppCompatActivity


    /**
     * Its single View parameter matches the form of a layout onClick handler. It skips the HTTPS
     * check and loads the URL directly, and it does nothing while there is still no connection.
     */
    fun repeatConnection(v: View) {
        // проверяем
        if(isNetworkAvailable(applicationContext)) {
            findViewById<WebView>(R.id.pc_wv).visibility= View.VISIBLE
            findViewById<LinearLayout>(R.id.ltNoConnection).visibility= View.GONE
            afterCheckLink(0)
        }
    }
    /**
     * Hides the WebView and shows the no-connection layout. repeatConnection reverses this.
     */
    fun noConnectedInterface() {
        findViewById<WebView>(R.id.pc_wv).visibility= View.GONE
        findViewById<LinearLayout>(R.id.ltNoConnection).visibility= View.VISIBLE
    }
    inner class asyncCheckLink: AsyncTask<String, Void, Int?>() {
        override fun onPreExecute() {
            super.onPreExecute()
        }
        /**
         * Sends one HTTPS GET. 200, 301 and 302 are all reported as 200, other codes are returned
         * as they are, and a failed connection or an interruption gives null.
         */
        override fun doInBackground(vararg sUrl: String?): Int? {
            try {
                val uc = URL(sUrl[0]).openConnection() as HttpsURLConnection
                uc.setRequestMethod("GET")
                uc.setRequestProperty("User-Agent", "ccwv-rest-app-v0.7")
                uc.connect()
                val errorCode = uc.getResponseCode()
                uc.disconnect()
                // A 403 ends the session here, and the code is then also returned below, where
                // onPostExecute sees a non-200 result.
                if (HttpURLConnection.HTTP_FORBIDDEN==errorCode) {
                    checkLinkFailed()
                }
                if (HttpURLConnection.HTTP_OK!=errorCode
                    && HttpURLConnection.HTTP_MOVED_PERM!=errorCode
                    && HttpURLConnection.HTTP_MOVED_TEMP!=errorCode) {
                    Log.d("CCWV_CL", "error connecting to : ${sUrl[0]}")
                    Log.d("CCWV_CL", "http responce code : $errorCode")
                    return errorCode
                }
                return HttpURLConnection.HTTP_OK
            } catch (ex: Exception) {
                Log.d("CCWV_CL", "$ex")
                ex.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(result: Int?) {
            super.onPostExecute(result)
            // Any status other than 200 after mapping, or null from a failed connection, falls
            // back to MainActivity.
            if(HttpURLConnection.HTTP_OK!=result || result==null) {
                checkLinkFailed()
            }
            else {
                afterCheckLink(result)
            }
        }
    }

    fun afterCheckLink(res: Int) {
        // Reads the URL from the intent again instead of using res, so afterCheckLink can also be
        // called from repeatConnection with 0.
        pc_wv.loadUrl(intent.getStringExtra(CAB).toString())
    }
    /**
     * Overwrites the "l" preference with an empty string, opens MainActivity and finishes this
     * activity, so Back does not return to the page.
     */
    fun checkLinkFailed() {
        val settings = getSharedPreferences("CCWVprefs", Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString("l", "")
        editor.apply()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
    fun isAllowErrorCounter(request: WebResourceRequest): Boolean {
        val request_url = request.url.toString()
        var dotIndex = request_url.lastIndexOf(".")
        var extension = request_url.substring(dotIndex)
        return if((request.requestHeaders["X-Requested-With"] ?: "")=="XMLHttpRequest") {
            false
        }
        else {
            if(request.url.toString().contains(".") && (extension==".js" || extension==".png")) {
                false
            }
            else {
                true
            }
        }

    }

    /**
     * A null Uri or a Uri without a host is not a cabinet link. The host must match exactly or end
     * with the dot-prefixed form, ignoring case, so any subdomain matches too.
     */
    private fun isCabinetLink(uri: Uri?): Boolean {
        val host = uri?.host ?: return false
        return host.equals("lk.ixdanex.ru", ignoreCase = true)
                || host.endsWith(".lk.ixdanex.ru", ignoreCase = true)
    }

    override fun onBackPressed() {
        // Back moves through WebView history only on report pages. Everywhere else, or with no
        // history, finishAffinity closes this activity and those below it in the task.
        if (pc_wv.getUrl().toString().contains("/history/report")) {
            if (pc_wv.canGoBack()) {
                pc_wv.goBack()
            }
            else {
                finishAffinity()
            }
        }
        else {
            finishAffinity()
        }
    }
    companion object {
        /**
         * Intent extra key holding the URL that is checked and then loaded.
         */
        private const val CAB = "CABLNK"
    }
    /**
     * Stays false until checkWriteAccess or a granted permission result sets it. The download
     * listener reads it right after calling checkWriteAccess.
     */
    var writeAccess = false
    var errCounter=0;
    private val PERMISSION_REQUEST_CODE = 1234

    /**
     * When the user denied the permission before, a dialog explaining the need appears first. Its
     * OK button makes the request, and Cancel leaves writeAccess unchanged. The answer arrives
     * asynchronously in onRequestPermissionsResult.
     */
    private fun checkWriteAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    val alertBuilder: AlertDialog.Builder = AlertDialog.Builder(activity)
                    alertBuilder.setMessage("Для скачивания файла на телефон, приложению необходимы права записи в Фото и мультимедиа.")
                    alertBuilder.setTitle("Приложению требуются дополнительные разрешения")
                    alertBuilder.setPositiveButton("OK") { dialog, which ->
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            PERMISSION_REQUEST_CODE
                        )
                    }
                    alertBuilder.setNeutralButton("Cancel", null)
                    alertBuilder.create().show()
                } else {
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),PERMISSION_REQUEST_CODE)
                }
            }
            else {
                writeAccess=true;
            }
        }
        else {
            // Below Android 6 the permission is granted at install.
            writeAccess=true
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty grantResults, which Android gives when the request is interrupted, is
            // treated as a denial. A grant only sets the flag and does not restart the download.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                writeAccess=true
            } else {
                writeAccess=false
                Toast.makeText(applicationContext,"У приложения нет прав на запись файла. Загрузка невозможна.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
