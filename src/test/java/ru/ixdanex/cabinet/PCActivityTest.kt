/*
 * Tests PCActivity's WebView handling apart from the server: open() starts the activity with no
 * network, so its start-up link check is skipped, and then restores the network for later steps.
 * The tests call the registered WebViewClient and DownloadListener directly with hand-built
 * requests. They check which URLs stay in the WebView and which go out through ACTION_VIEW, how a
 * page start sets zoom or ends the session, which load errors are counted, and how downloads go
 * through DownloadManager depending on write permission. returnedToLogin, from
 * MainActivityTest.kt, checks each way the session can end.
 */
package ru.ixdanex.cabinet

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PCActivityTest {
    private val link = "https://lk.ixdanex.ru:5038/cabinet/main"
    /**
     * Read when the instance is built, before any test changes the network, so it is the connected
     * default that open() puts back.
     */
    private val online = connectivity().activeNetworkInfo
    /**
     * The toast texts are compared verbatim, so they must match the activity's strings exactly.
     */
    private val refused = "Не удалось загрузить файл. Требуется доступ на запись в \"Загрузки\""
    private val denied = "У приложения нет прав на запись файла. Загрузка невозможна."

    /** Starts the cabinet offline, so that no probe runs, then goes back online. */
    private fun open(): PCActivity {
        // With no network at setup, the activity shows the no-connection layout instead of
        // checking the link.
        network().setActiveNetworkInfo(null)
        val intent = Intent(RuntimeEnvironment.getApplication(), PCActivity::class.java).putExtra("CABLNK", link)
        val activity = Robolectric.buildActivity(PCActivity::class.java, intent).setup().get()
        // Restored only after setup; the no-connection layout stays until something triggers a
        // retry.
        network().setActiveNetworkInfo(online)
        return activity
    }

    private fun PCActivity.webView() = findViewById<WebView>(R.id.pc_wv)
    private fun PCActivity.client() = shadowOf(webView()).webViewClient
    private fun PCActivity.noConnectionShown() = findViewById<View>(R.id.ltNoConnection).visibility == View.VISIBLE

    /**
     * A minimal main-frame GET request; only the URL and headers vary between tests.
     */
    private fun request(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    /**
     * The arguments are URL, user agent, Content-Disposition, MIME type and length; the type
     * "text/html" differs from the file name on purpose, because the queued request must get
     * application/pdf.
     */
    private fun PCActivity.download() = shadowOf(webView()).downloadListener.onDownloadStart(
        "https://lk.ixdanex.ru/files/42", "Agent/1.0", "attachment; filename=\"report.pdf\"", "text/html", 100)

    @Test
    fun offlineStartThenRetry() {
        // The network is dropped again, so the first retry below still finds it offline.
        val activity = open().also { network().setActiveNetworkInfo(null) }
        assertTrue(activity.noConnectionShown())
        assertEquals(View.GONE, activity.webView().visibility)
        // A retry while offline keeps the layout and loads nothing.
        activity.findViewById<View>(R.id.btnRepeat).performClick()
        assertTrue(activity.noConnectionShown())
        assertNull(shadowOf(activity.webView()).lastLoadedUrl)

        network().setActiveNetworkInfo(online)
        // A retry while online hides the layout, shows the WebView and loads the link.
        activity.findViewById<View>(R.id.btnRepeat).performClick()
        assertFalse(activity.noConnectionShown())
        assertEquals(View.VISIBLE, activity.webView().visibility)
        assertEquals(link, shadowOf(activity.webView()).lastLoadedUrl)
    }

    @Test
    fun cabinetLinksStayOthersOpenOutside() {
        val activity = open()
        val client = activity.client()
        // Mixed case and a subdomain must still count as the cabinet host, so the host match
        // ignores case and allows subdomains.
        for (url in listOf("https://lk.ixdanex.ru/a", "https://m.LK.ixdanex.ru/b")) {
            assertFalse(client.shouldOverrideUrlLoading(activity.webView(), url))
            // The string and request overloads must agree; false means the WebView loads the page
            // itself.
            assertFalse(client.shouldOverrideUrlLoading(activity.webView(), request(url)))
        }
        assertNull(shadowOf(activity).nextStartedActivity)
        // "xlk" ends with the same letters as the cabinet host but without a dot before them, so a
        // bare suffix test would wrongly keep it inside.
        for (url in listOf("https://example.org/a", "https://xlk.ixdanex.ru/b")) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView(), url))
            assertTrue(client.shouldOverrideUrlLoading(activity.webView(), request(url)))
            // Each URL starts two intents, one per overload, and nextStartedActivity removes one
            // per read.
            for (i in 1..2) {
                val intent = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals(Uri.parse(url), intent.data)
            }
        }
    }

    @Test
    fun pageStartSetsZoomAndEndsSessionOnLogout() {
        val activity = open()
        val settings = activity.webView().settings
        // A report page turns zoom on with pinch gestures but no on-screen buttons; any other page
        // turns all three off.
        activity.client().onPageStarted(activity.webView(), "https://lk.ixdanex.ru/history/report/7", null)
        assertTrue(settings.supportZoom() && settings.builtInZoomControls && !settings.displayZoomControls)
        activity.client().onPageStarted(activity.webView(), "https://lk.ixdanex.ru/main", null)
        assertFalse(settings.supportZoom() || settings.builtInZoomControls || settings.displayZoomControls)
        assertFalse(activity.isFinishing)

        // Starting the logout page must end the session at once.
        activity.client().onPageStarted(activity.webView(), "https://lk.ixdanex.ru/logout", null)
        assertTrue(activity.returnedToLogin())
    }

    @Test
    fun offlinePageEventsShowNoConnection() {
        val activity = open()
        // The retry loads the page while online, so the callbacks below run with the WebView
        // shown.
        activity.findViewById<View>(R.id.btnRepeat).performClick()
        network().setActiveNetworkInfo(null)
        activity.client().onPageFinished(activity.webView(), link)
        assertTrue(activity.noConnectionShown())

        // The layout is hidden by hand before each callback, so each assertion proves that this
        // callback showed it.
        activity.findViewById<View>(R.id.ltNoConnection).visibility = View.GONE
        activity.client().onPageStarted(activity.webView(), link, null)
        assertTrue(activity.noConnectionShown())

        activity.findViewById<View>(R.id.ltNoConnection).visibility = View.GONE
        activity.client().onReceivedHttpError(activity.webView(), request(link), WebResourceResponse("text/html", "utf-8", null))
        assertTrue(activity.noConnectionShown())
        // An HTTP error while offline only shows the layout and does not end the session.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun secondCountedHttpErrorReturnsToLogin() {
        val activity = open()
        val response = WebResourceResponse("text/html", "utf-8", 500, "Error", emptyMap(), null)
        val error = { request: WebResourceRequest -> activity.client().onReceivedHttpError(activity.webView(), request, response) }
        // Errors on XHR, script and image requests are not counted; only the two page requests
        // below are.
        error(request("https://lk.ixdanex.ru/api/data", mapOf("X-Requested-With" to "XMLHttpRequest")))
        error(request("https://lk.ixdanex.ru/app.js"))
        error(request("https://lk.ixdanex.ru/logo.png"))
        error(request("https://lk.ixdanex.ru/main"))
        // One counted error still keeps the activity open.
        assertFalse(activity.isFinishing)
        error(request("https://lk.ixdanex.ru/main"))
        assertTrue(activity.returnedToLogin())

        // A fresh activity starts its count at zero, and onReceivedError counts just as HTTP
        // errors do.
        val failed = open()
        val loadError = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_TIMEOUT
            override fun getDescription() = "timeout"
        }
        failed.client().onReceivedError(failed.webView(), request(link), loadError)
        assertFalse(failed.isFinishing)
        failed.client().onReceivedError(failed.webView(), request(link), loadError)
        assertTrue(failed.returnedToLogin())
    }

    @Test
    fun downloadWithoutAccessAsksForIt() {
        val activity = open()
        // Robolectric grants no permission by default, so the download is refused with a toast and
        // a request for write access, and nothing is queued.
        activity.download()
        assertTrue(ShadowToast.showedToast(refused))
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(0, shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).requestCount)

        // The rationale flag stays on the package manager, so the next activity takes the
        // rationale path.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
        val rationale = open()
        rationale.download()
        // With a rationale, a dialog comes first, and the permission is requested only after its
        // positive button is pressed.
        assertNull(shadowOf(rationale).lastRequestedPermission)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs whatever the button click posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(rationale).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun permissionAnswerSetsWriteAccess() {
        val activity = open()
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A granted result sets writeAccess to true.
        activity.onRequestPermissionsResult(1234, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(activity.writeAccess)
        // A denial and an empty result array, which Android sends when the request is interrupted,
        // must both clear writeAccess and show the denied toast.
        for (answer in listOf(intArrayOf(PackageManager.PERMISSION_DENIED), intArrayOf())) {
            // Reset so that the latest toast comes from this call only.
            ShadowToast.reset()
            activity.onRequestPermissionsResult(1234, permissions, answer)
            assertFalse(activity.writeAccess)
            assertEquals(denied, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun downloadWithAccessIsQueued() {
        val activity = open()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The cookie set for the download URL must be sent with the request in a header named
        // "cookie".
        CookieManager.getInstance().setCookie("https://lk.ixdanex.ru/files/42", "session=abc")
        activity.download()
        // The success toast is shown when the request is queued, not when the file arrives.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Файл \"report.pdf\" успешно загружен"))
        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals("application/pdf", request.mimeType)
        // The file goes to the public Download directory under the name from Content-Disposition.
        assertTrue(request.destination.toString().endsWith("/Download/report.pdf"))
        // The header pairs become a map; the keys are checked with the exact case the activity
        // uses.
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("session=abc", headers["cookie"])
        assertEquals("Agent/1.0", headers["User-Agent"])

        val beforeMarshmallow = open()
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 22 to take the path used before runtime permissions; it is a shared
        // static field, so finally restores it for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1)
        try {
            beforeMarshmallow.download()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // The service comes from the same application, so the second download is queued on the
        // same manager and the count becomes 2.
        assertEquals(2, manager.requestCount)
    }

    @Test
    fun backStepsThroughReportsElseCloses() {
        val activity = open()
        val webView = shadowOf(activity.webView())
        activity.webView().loadUrl("https://lk.ixdanex.ru/history/report/7")
        webView.pushEntryToHistory("https://lk.ixdanex.ru/main")
        webView.pushEntryToHistory("https://lk.ixdanex.ru/history/report/7")
        // On a report page with history, back calls goBack.
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.webView().loadUrl("https://lk.ixdanex.ru/main")
        // On a page that is not a report, back finishes the activity without calling goBack.
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertTrue(activity.isFinishing)

        // A report page with no history behind it also finishes on back.
        val start = open()
        start.webView().loadUrl("https://lk.ixdanex.ru/history/report/7")
        start.onBackPressed()
        assertTrue(start.isFinishing)
    }
}
