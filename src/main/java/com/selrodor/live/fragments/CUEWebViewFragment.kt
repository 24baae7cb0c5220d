/*
 * Shows a web page in a WebView with a toolbar title, both read from the arguments that
 * newInstance stores; the URL is required and the title may be absent.
 */
package com.selrodor.live.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import com.selrodor.live.R

class CUEWebViewFragment : CUEDataFragment() {

	val titleText: String?
		get() = arguments?.getString(ARG_TITLE)

	/**
	 * Throws IllegalStateException when the arguments or the URL are missing, so the fragment must
	 * be built through newInstance or be given ARG_URL.
	 */
	val pageUrl: String
		get() = arguments?.getString(ARG_URL) ?: throw IllegalStateException("URL is not set")

	override fun prepareActionBar(actionbar: ActionBar) {
		super.prepareActionBar(actionbar)
		actionbar.setHomeAsUpIndicator(R.drawable.cue_menu_dark)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.cue_fragment_webview, container, false)
	}

	@SuppressLint("SetJavaScriptEnabled")
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		view.findViewById<TextView>(R.id.cue_toolbar_title).text = titleText

		view.findViewById<WebView>(R.id.cue_webview).apply {
			settings.apply {
				javaScriptEnabled = true
				// Overview mode together with a wide viewport fits the page's width to the screen.
				loadWithOverviewMode = true
				useWideViewPort = true
				domStorageEnabled = true
			}

			// A plain WebViewClient keeps link navigation inside this WebView instead of handing
			// it to a browser.
			webViewClient = WebViewClient()
			webChromeClient = WebChromeClient()

			loadUrl(pageUrl)
		}
	}

	override fun onBackPressedPopToLightShow(): Boolean {
		return false
	}

	companion object {

		const val ARG_URL: String = "arg:url"
		const val ARG_TITLE: String = "arg:title"

		@JvmStatic
		fun newInstance(url: String, title: String): CUEWebViewFragment {
			return CUEWebViewFragment().apply {
				arguments = Bundle(2).apply {
					putString(ARG_URL, url)
					putString(ARG_TITLE, title)
				}
			}
		}
	}
}
