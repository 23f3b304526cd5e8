/*
 * Shows a loading page while a second WebView opens the URL from the intent, then injects the
 * intent's type and data values plus an external script into each finished page. That script calls
 * back through the bridge object registered in onCreate. The bridge hands a video URL to the
 * in-app Player, to a generic video viewer or to a specific installed package, shows errors, and
 * finishes this activity. The bridge is registered before loadUrl, so the first page loaded can
 * already see it.
 */
package com.bradevel

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class GetSource : AppCompatActivity() {
    /**
     * Set in onCreate, and every later use unwraps it with !!, so it must not be touched before
     * onCreate runs.
     */
    private var myWebView: WebView? = null

    /**
     * Back destroys the WebView and closes the activity instead of moving back through the page
     * history.
     */
    override fun onBackPressed() {
        myWebView!!.destroy()
        finish()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing extra becomes the literal text "null" through the string template, so url,
        // type and data are never null; for example, no "type" extra gives type = "null".
        val url = "${intent.getStringExtra("url")}"
        val type = "${intent.getStringExtra("type")}"
        val data = "${intent.getStringExtra("data")}"
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_getsrc)
        val loading = findViewById<WebView>(R.id.loading)!!
        loading.loadUrl("file:///android_asset/loading.html")
        myWebView = findViewById<WebView>(R.id.webview)
        val mySettings = myWebView!!.settings
        // A desktop browser user agent, the same string later sent as a header to the external
        // players.
        mySettings.userAgentString =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/112.0.0.0 Safari/537.36 Edg/112.0.1722.48"
        mySettings.javaScriptEnabled = true
        myWebView!!.webChromeClient = WebChromeClient()
        // Page script reaches the WebAppInterface methods under this global name, and only methods
        // marked @JavascriptInterface are callable.
        myWebView!!.addJavascriptInterface(WebAppInterface(this), "MegaFlix") //exposing java function to Js.
        myWebView!!.loadUrl(url)
        myWebView!!.webViewClient = object : WebViewClient() {
            // Returning true cancels any navigation whose host differs from the starting URL's
            // host, so a link to another site does nothing, while same-host links load in place.
            override fun shouldOverrideUrlLoading(view: WebView?, link: String?) =
                Uri.parse("$link").host != Uri.parse(url).host // the bridge stays with the page's own site

            // Runs after every finished load, not only the first, so the variables and the script
            // are injected again after each same-host navigation; the url parameter shadows the
            // outer url here.
            override fun onPageFinished(view: WebView?, url: String?) {
                // JSONObject.quote turns each value into an escaped string literal, so a value
                // like a"b becomes "a\"b" and cannot end the statement early.
                myWebView!!.loadUrl("javascript:var type = ${JSONObject.quote(type)};var data = ${JSONObject.quote(data)};") //defining variables in Js
                myWebView!!.loadUrl("javascript:var script2 = document.createElement('script');" + //import script
                        "script2.type = 'text/javascript';" +
                        "script2.src = 'https://js.scripts.example/?${System.currentTimeMillis()}';" +
                        "document.body.appendChild(script2);"
                )
            }
        }
    }

    /**
     * Every method that closes the screen casts the context back to GetSource, so this bridge only
     * works when built with a GetSource.
     */
    class WebAppInterface(private val mContext: Context) {
        @JavascriptInterface
        fun showToast(toast: String) {
            Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show()
        }

        @JavascriptInterface
        fun showError() {
            showToast("Erro, Tente novamente ou contate o Suporte.")
            (mContext as GetSource).finish()
        }

        @JavascriptInterface
        fun openPlayer(url: String) {
            // Passes the URL to Player under the same "url" key this activity reads, then closes
            // this screen so that back skips it.
            val intent = Intent(mContext, Player::class.java)
            intent.putExtra("url", url)
            mContext.startActivity(intent)
            (mContext as GetSource).finish()
        }

        @JavascriptInterface
        fun openExt(url: String) {
            // Asks any app that handles mp4 video to open the URL; if none is installed,
            // startActivity throws and showError runs instead.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.putExtra("title", "MegaPlayFilmes")
            intent.setDataAndType(Uri.parse(url), "video/mp4")
            try {
                mContext.startActivity(intent)
            } catch (ignored: ActivityNotFoundException) {
                showError()
            }
            (mContext as GetSource).finish()
        }

        @JavascriptInterface
        fun openCast(url: String) {
            val headers = Bundle()
            headers.putString("Referer", "https://referer.example")
            headers.putString("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/112.0.0.0 Safari/537.36 Edg/112.0.1722.48")
            val packageManager = mContext.packageManager
            try {
                // Throws NameNotFoundException when the package is absent. The catch then opens a
                // store page for it, trying the market: scheme first and the web page if no app
                // handles that scheme.
                packageManager.getPackageInfo("com.instantbits.cast.webvideo", 0)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(Uri.parse(url), "video/webm")
                intent.setPackage("com.instantbits.cast.webvideo")
                intent.putExtra("title", "MegaFlix")
                // The headers travel as a Bundle under the media HTTP headers extra, so the
                // receiving player can send them with its request.
                intent.putExtra("android.media.intent.extra.HTTP_HEADERS", headers)
                mContext.startActivity(intent)
                (mContext as GetSource).finish()
            } catch (e: PackageManager.NameNotFoundException) {
                Toast.makeText(mContext, "Webcast não encontrado, instale para continuar", Toast.LENGTH_LONG).show()
                try {
                    mContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instantbits.cast.webvideo")))
                } catch (ignored: ActivityNotFoundException) {
                    mContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.instantbits.cast.webvideo")))
                }
            }
            (mContext as GetSource).finish()
        }

        /**
         * Works like openCast but targets another package, sends the mp4 type, takes the title
         * from the caller and sends only the user agent header.
         */
        @JavascriptInterface
        fun openAdm(url: String, title: String) {
            val headers = Bundle()
            headers.putString("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/112.0.0.0 Safari/537.36 Edg/112.0.1722.48")
            val packageManager = mContext.packageManager
            try {
                packageManager.getPackageInfo("com.dv.adm", 0)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(Uri.parse(url), "video/mp4")
                intent.setPackage("com.dv.adm")
                intent.putExtra("title", title)
                intent.putExtra("android.media.intent.extra.HTTP_HEADERS", headers)
                mContext.startActivity(intent)
                (mContext as GetSource).finish()
            } catch (e: PackageManager.NameNotFoundException) {
                Toast.makeText(mContext, "ADM não encontrado, instale para continuar", Toast.LENGTH_LONG).show()
                try {
                    mContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dv.adm")))
                } catch (ignored: ActivityNotFoundException) {
                    mContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dv.adm")))
                }
            }
            (mContext as GetSource).finish()
        }
    }
}
