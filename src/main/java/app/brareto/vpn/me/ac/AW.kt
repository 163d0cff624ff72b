/*
 * Shows the privacy policy URL in an in-app WebView with JavaScript enabled, under a toolbar whose
 * navigation button closes the screen. The status and navigation bars use the base surface color.
 */
package app.brareto.vpn.me.ac

import android.os.Bundle
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import app.brareto.vpn.R
import app.brareto.vpn.databinding.AWBinding
import app.brareto.vpn.me.app.Uti

import com.google.android.material.elevation.SurfaceColors

class AW : AppCompatActivity() {
    private lateinit var binding: AWBinding


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AWBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initWA()
    }

    private fun initWA() {
        window.apply {
            navigationBarColor = SurfaceColors.SURFACE_0.getColor(this@AW)
            statusBarColor = SurfaceColors.SURFACE_0.getColor(this@AW)
        }
        // Setup runs only when the activity has a launching intent, although nothing is read from
        // that intent.
        if (intent != null) {
            setSupportActionBar(binding.toolbar)
            title = getString(R.string.privacyPolicy)
            binding.toolbar.setNavigationOnClickListener {
                finish()
            }
            binding.webView.settings.javaScriptEnabled = true
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to an external browser.
            binding.webView.webViewClient = WebViewClient()
            binding.webView.loadUrl(Uti.privacyPolicyUrl)
        }
    }
}
