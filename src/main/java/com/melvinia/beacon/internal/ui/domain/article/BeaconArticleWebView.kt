/*
 * Renders a BeaconArticle as HTML inside a WebView and loads it against a fixed base URL. Every
 * link the page tries to open goes to a caller callback instead of navigating. At construction,
 * the view sets up JavaScript and storage settings, mixed-content mode by API level and text zoom
 * from font sizes, then installs the inner client. The client reports page start and finish
 * through the loading callback. loadArticle sets both callbacks, which do nothing until then. When
 * capturing and pageReady are both set, onDraw also draws the page into an offscreen bitmap.
 * clearBitmapTask and destroy release that bitmap.
 */
package com.melvinia.beacon.internal.ui.domain.article

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.ui.R

internal class BeaconArticleWebView constructor(
  context: Context,
  attrs: AttributeSet? = null
) : WebView(context, attrs) {

  private val baseUrl = "https://docs.example"
  private var capturing = false
  private var pageReady = false

  private val htmlRenderer = ArticleHtmlRenderer()

  private val viewportPx =
    resources.getInteger(R.integer.hs_beacon_conversation_webview_viewport_px)

  /**
   * No-op defaults, so client callbacks that fire before loadArticle have no effect.
   */
  private var linkClickListener: (String) -> Unit = {}
  private var loadingListener: (Boolean) -> Unit = {}

  private var bitmap: Bitmap? = null
  private var offscreenCanvas: Canvas? = null
  private val clearBitmapTask = Runnable {
    capturing = false
    releaseBitmap()
    invalidate()
  }

  init {
    val client = ArticleWebViewClient()
    setupWebSettings(client)
  }

  private fun releaseBitmap() {
    if (bitmap != null) {
      bitmap = null
      offscreenCanvas = null
    }
  }

  fun getViewportWidth() = viewportPx

  private fun applyFontScale(
    resources: Resources,
    settings: WebSettings
  ) {
    with(resources) {
      val scale = configuration.fontScale
      val desiredFontSize =
        getInteger(R.integer.hs_beacon_conversation_desired_font_size_px)
      val unstyledFontSize =
        getInteger(R.integer.hs_beacon_conversation_unstyled_font_size_px)
      // Integer math, then the scale. Example: zoom 100, desired 18, unstyled 16 gives 1800 / 16 =
      // 112, and a font scale of 1.15 gives 128.8, truncated to 128. Each call scales the current
      // zoom again.
      settings.textZoom =
        ((settings.textZoom * desiredFontSize / unstyledFontSize) * scale).toInt()
    }
  }

  fun loadArticle(
    article: BeaconArticle,
    onLinkClick: (String) -> Unit,
    onLoading: (Boolean) -> Unit
  ) {
    linkClickListener = onLinkClick
    loadingListener = onLoading

    val html = htmlRenderer.buildHtml(article)

    // Relative URLs in the rendered HTML resolve against baseUrl; no history URL is given.
    loadDataWithBaseURL(
      baseUrl,
      html,
      "text/html",
      "utf-8",
      null
    )
  }

  override fun destroy() {
    releaseBitmap()
    // Removing the task keeps a pending clear from running after the view is destroyed.
    removeCallbacks(clearBitmapTask)
    super.destroy()
  }

  override fun onDraw(canvas: Canvas) {
    // The page is always drawn normally first; capture is an extra pass.
    super.onDraw(canvas)

    // While capturing, the page is drawn into an offscreen bitmap which is then copied onto the view
    if (capturing && pageReady && width > 0 && height > 0) {
      // The bitmap is sized to the view once and reused until released. An OutOfMemoryError turns
      // capture off, leaving only the normal draw.
      if (bitmap == null) {
        try {
          bitmap = Bitmap.createBitmap(
            width,
            height,
            Bitmap.Config.RGB_565
          )
          offscreenCanvas = Canvas(bitmap!!)
        } catch (e: OutOfMemoryError) {
          bitmap = null
          offscreenCanvas = null
          capturing = false
        }
      }

      if (bitmap != null) {
        val scrollX = this.scrollX
        val scrollY = this.scrollY

        val offscreenCanvas = offscreenCanvas!!
        offscreenCanvas.save()
        // Shifting by the negative scroll puts the visible area at the bitmap's origin. The bitmap
        // is then drawn back at scrollX/scrollY, where the view's canvas shows it.
        offscreenCanvas.translate(-scrollX.toFloat(), -scrollY.toFloat())
        super.onDraw(offscreenCanvas)
        offscreenCanvas.restore()
        canvas.drawBitmap(bitmap!!, scrollX.toFloat(), scrollY.toFloat(), null)
      }
    }
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // When a second finger goes down, ancestors are asked not to intercept, so multi-touch
    // gestures stay with the web view.
    if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
      requestDisallowInterceptTouchEvent(true)
    }
    return super.onTouchEvent(event)
  }

  fun setupWebSettings(client: WebViewClient) {
    settings.apply {
      javaScriptEnabled = true
      setAppCacheEnabled(true)
      databaseEnabled = true
      domStorageEnabled = true
      blockNetworkImage = false
      allowFileAccess = true
      layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING

      // API 21–22 always allows mixed content, API 23 and later use compatibility mode, and below
      // 21 the setting is left alone.
      when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
          Build.VERSION.SDK_INT < Build.VERSION_CODES.M ->
          mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ->
          mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
      }
    }

    with(resources) {
      applyFontScale(this, settings)
    }

    setWebViewClient(client)
  }

  internal inner class ArticleWebViewClient : WebViewClient() {
    override fun onPageFinished(
      view: WebView,
      url: String
    ) {
      loadingListener(false)
      super.onPageFinished(view, url)
    }

    override fun onPageStarted(
      view: WebView?,
      url: String?,
      favicon: Bitmap?
    ) {
      loadingListener(true)
      super.onPageStarted(view, url, favicon)
    }

    override fun shouldOverrideUrlLoading(
      view: WebView?,
      request: WebResourceRequest?
    ): Boolean {
      // A request without a URL fails here
      request?.url?.let { linkClickListener(it.toString()) }!!
      // Returning true cancels the WebView's own navigation; the listener handles the link.
      return true
    }

    /**
     * Overload with a string URL, with the same routing to the listener.
     */
    override fun shouldOverrideUrlLoading(
      view: WebView,
      url: String
    ): Boolean {
      linkClickListener(url)
      return true
    }
  }
}
