/*
 * Drives GetSource under Robolectric and checks how it reacts to page loads, back presses and each
 * call from page script. The activity and its WebView are created lazily, so each test gets a
 * fresh instance on first use. Calls arrive through the object the activity registered under the
 * script name "MegaFlix", just as page JavaScript would make them. Results are read from
 * Robolectric's queues of toasts and started activities, and from shadow state such as the last
 * loaded URL.
 */
package com.bradevel

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class GetSourceTest {
    private val page = "https://page.example/filme"
    private val video = "https://cdn.example/video.mp4"
    /**
     * setup() runs the lifecycle through create, start and resume, so the layout and page load
     * exist before any assertion; the extras are those GetSource reads.
     */
    private val activity by lazy {
        Robolectric.buildActivity(GetSource::class.java,
            Intent().putExtra("url", page).putExtra("type", "filme").putExtra("data", "1")).setup().get()
    }
    private val webView by lazy { activity.findViewById<WebView>(R.id.webview)!! }
    /**
     * Fetches the exact object bound to the page, so calling it here matches a call from injected
     * script.
     */
    private val bridge by lazy { shadowOf(webView).getJavascriptInterface("MegaFlix") as GetSource.WebAppInterface }

    /**
     * Pops the oldest intent not yet read from the queue, so a test reading two launches calls
     * this once after each.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    private fun headers(intent: Intent) = intent.getBundleExtra("android.media.intent.extra.HTTP_HEADERS")!!

    /**
     * Registers only a package name, which is enough for a launch by package to resolve in the
     * shadow package manager.
     */
    private fun install(packageName: String) =
        shadowOf(activity.packageManager).installPackage(PackageInfo().also { it.packageName = packageName })

    @Test
    fun startLoadsPageBehindLoadingScreenAndInjectsScriptWhenFinished() {
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.startsWith("Mozilla/5.0 (Windows NT 10.0"))
        val loading = activity.findViewById<WebView>(R.id.loading)
        assertEquals("file:///android_asset/loading.html", shadowOf(loading).lastLoadedUrl)
        assertTrue(activity.assets.open("loading.html").reader().readText().contains("Carregando"))
        // Fires the client callback by hand, since no page really loads; the script injection is
        // then seen as a javascript URL in lastLoadedUrl.
        shadowOf(webView).webViewClient.onPageFinished(webView, page)
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("script2.src = 'https://js.scripts.example/?"))
        // Links under the same page address stay in the WebView, while other hosts are blocked by
        // returning true.
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "$page/2"))
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://other.example/"))
    }

    @Test
    fun backDestroysWebViewAndCloses() {
        activity.onBackPressed()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showToastShowsTextLong() {
        bridge.showToast("Olá")
        assertEquals("Olá", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun showErrorToastsAndCloses() {
        bridge.showError()
        assertEquals("Erro, Tente novamente ou contate o Suporte.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun openExtViewsVideoInAnotherAppAndCloses() {
        bridge.openExt(video)
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(video), intent.data)
        assertEquals("video/mp4", intent.type)
        assertEquals("MegaPlayFilmes", intent.getStringExtra("title"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun openCastSendsToCastAppOrItsStorePage() {
        bridge.openCast(video)
        assertEquals("Webcast não encontrado, instale para continuar", ShadowToast.getTextOfLatestToast())
        // With no cast app installed, the user is sent to the store app's market link.
        assertEquals(Uri.parse("market://details?id=com.instantbits.cast.webvideo"), started().data)
        install("com.instantbits.cast.webvideo")
        bridge.openCast(video)
        val intent = started()
        assertEquals("com.instantbits.cast.webvideo", intent.`package`)
        assertEquals("video/webm", intent.type)
        assertEquals("https://referer.example", headers(intent).getString("Referer"))
        assertEquals(webView.settings.userAgentString, headers(intent).getString("User-Agent"))
    }

    @Test
    fun openAdmSendsToDownloadManagerOrStoreWebPageWithoutStoreApp() {
        val storePage = "https://play.google.com/store/apps/details?id=com.dv.adm"
        // With activity checks on, a start that nothing resolves throws; only the web store page
        // is registered, so a market link would fail and the web page is used.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(storePage)), ResolveInfo())
        bridge.openAdm(video, "Filme")
        assertEquals("ADM não encontrado, instale para continuar", ShadowToast.getTextOfLatestToast())
        assertEquals(Uri.parse(storePage), started().data)
        // Checks go off again so the launch by package after installing is not rejected.
        shadowOf(activity.application).checkActivities(false)
        install("com.dv.adm")
        bridge.openAdm(video, "Filme")
        val intent = started()
        assertEquals("com.dv.adm", intent.`package`)
        assertEquals("video/mp4", intent.type)
        assertEquals("Filme", intent.getStringExtra("title"))
        assertEquals(webView.settings.userAgentString, headers(intent).getString("User-Agent"))
    }

    @Test
    fun openPlayerPlaysUrlInPlayerAndCloses() {
        bridge.openPlayer(video)
        val intent = started()
        assertEquals(Player::class.java.name, intent.component!!.className)
        assertTrue(activity.isFinishing)
        // Feeds the captured intent to a real Player so the whole hand-off, from bridge to
        // playback, is checked.
        val player = Robolectric.buildActivity(Player::class.java, intent).setup().get()
        // Player sets the VideoView itself as the content view, so it is the content frame's first
        // child.
        val videoView = player.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as VideoView
        assertEquals(video, shadowOf(videoView).videoURIString)
        assertEquals(ShadowVideoView.START, shadowOf(videoView).currentVideoState)
    }
}
