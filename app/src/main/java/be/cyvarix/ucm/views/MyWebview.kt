/*
 * A WebView that catches link navigation and sends some URLs to native screens instead of loading
 * them in place. Every constructor installs the same WebViewClient and an empty WebChromeClient,
 * and turns on JavaScript. Both shouldOverrideUrlLoading overloads pass the URL to redirect. That
 * method reads the URL's authority and first path segment to choose a DetailsActivity intent, or
 * for other "http" URLs hands off to showWeb. When redirect returns false, the default
 * WebViewClient behaviour applies.
 */
package be.cyvarix.ucm.views

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import be.cyvarix.ucm.extensions.showWeb
import be.cyvarix.ucm.extensions.toApiPath
import be.cyvarix.ucm.extensions.toCamelCase
import be.cyvarix.ucm.extensions.toSingle
import be.cyvarix.ucm.extensions.toSnakeCase
import be.cyvarix.ucm.features.main.DetailsActivity
import be.cyvarix.ucm.models.Advantage
import be.cyvarix.ucm.models.Article
import be.cyvarix.ucm.models.Checklist
import be.cyvarix.ucm.models.Partner

import timber.log.Timber

class MyWebview : WebView {
    /**
     * Shared by all constructors. Returning true from either override tells the WebView the app
     * handled the navigation, so the page is not loaded here.
     */
    private val webClient = object : WebViewClient() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // The request-based overload exists only from API 21. On older devices the String
            // overload below is called instead, with the same routing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (redirect(request?.url?.toString())) {
                    return true
                }
            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (redirect(url)) {
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    private val chromeClient = object : WebChromeClient() {}

    /**
     * The constructors repeat the same three assignments, so a MyWebview built from code or from
     * XML routes links through redirect.
     */
    constructor(context: Context) : super(context) {
        webViewClient = webClient
        webChromeClient = chromeClient
        settings.javaScriptEnabled = true
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        webViewClient = webClient
        webChromeClient = chromeClient
        settings.javaScriptEnabled = true
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        webViewClient = webClient
        webChromeClient = chromeClient
        settings.javaScriptEnabled = true
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        webViewClient = webClient
        webChromeClient = chromeClient
        settings.javaScriptEnabled = true
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        privateBrowsing: Boolean
    ) : super(context, attrs, defStyleAttr, privateBrowsing) {
        webViewClient = webClient
        webChromeClient = chromeClient
        settings.javaScriptEnabled = true
    }

    private fun redirect(url: String?): Boolean {
        try {
            val uri = android.net.Uri.parse(url)
            val host = uri.authority
            val path = uri.pathSegments.firstOrNull()
            if (host != null && path != null && host in INTERNAL_CONTENTS) {
                // path.toLong() throws on a non-numeric segment; the catch below then logs it and
                // the method returns false.
                context.startActivity(
                    DetailsActivity.newIntent(
                        context,
                        path.toLong(),
                        host.toSingle().toCamelCase()
                    )
                )
                return true
            } else if (host != null && path != null && host == "forms") {
                context.startActivity(DetailsActivity.formIntent(context, path))
                return true
            } else {
                // Matches both http and https. If the context is not an AppCompatActivity, the
                // cast throws, which is caught and yields false.
                if (url != null && url.startsWith("http")) {
                    (context as AppCompatActivity).showWeb(url)
                    return true
                }
            }
        } catch (ex: Exception) {
            // Any failure in parsing, conversion, casting or starting an activity ends here and
            // falls through to false.
            Timber.e(ex)
        }
        return false
    }

    companion object {
        /**
         * Exact-match list of authorities, built once from the model classes' API paths and two
         * snake-cased names, and checked with `in`.
         */
        val INTERNAL_CONTENTS = arrayOf(
            Advantage::class.java.toApiPath(),
            Article::class.java.toApiPath(),
            Partner::class.java.toApiPath(),
            Checklist::class.java.toApiPath(),
            "PromotionalContent".toSnakeCase(),
            "ProgressData".toSnakeCase()
        )
    }
}
