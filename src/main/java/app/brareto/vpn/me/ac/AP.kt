/*
 * Gates the app behind a terms screen. If the "TERMS_ACCEPT" flag in the STORAGE MMKV store is
 * already set, it goes straight on to AI and finishes. Otherwise it shows a themed screen with
 * privacy and terms links and an accept button that stores the flag before moving on. Closing the
 * screen asks for confirmation first and can quit.
 */
package app.brareto.vpn.me.ac

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import app.brareto.vpn.R
import app.brareto.vpn.databinding.APBinding
import app.brareto.vpn.me.app.Uti
import app.brareto.vpn.me.ext.makeLinks

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.tencent.mmkv.MMKV

class AP : AppCompatActivity() {
    private lateinit var binding: APBinding
    /**
     * Uses the same multi-process store ID as AMMyStorage, so the flag is shared with code that
     * opens that store, including code in other processes.
     */
    private val myStorage: MMKV by lazy { MMKV.mmkvWithID("STORAGE",MMKV.MULTI_PROCESS_MODE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = APBinding.inflate(layoutInflater)
        if (myStorage.decodeBool("TERMS_ACCEPT", false)) {
            startActivity(Intent(this, AI::class.java))
            // Finishing removes this screen from the back stack, so pressing Back in AI does not
            // return here.
            finish()
        } else {
            setContentView(binding.root)
            go()
        }

    }

    private fun go() {
        val textViewColorPrimary = Uti.getColorFromAttrs(this, R.attr.colorPrimary)
        binding.textView.setTextColor(textViewColorPrimary)
        binding.imageView.imageTintList = ColorStateList.valueOf(Uti.getColorFromAttrs(this, R.attr.colorPrimary))
        binding.root.background = Uti.getGradient(this, false)
        binding.btnClose.setOnClickListener { show() }

        binding.textMoreInfo.makeLinks(
            Pair(getString(R.string.privacyPolicy), View.OnClickListener {
                Uti.gotoBrowser(Uti.privacyPolicyUrl,this)
            }),
            Pair(getString(R.string.termOfService), View.OnClickListener {
                Uti.gotoBrowser(Uti.termsUrl,this)
            })
        )

        binding.btnAcceptRules.setOnClickListener {
            // The flag is written before AI starts, so later launches skip this screen.
            myStorage.encode("TERMS_ACCEPT", true)
            startActivity(Intent(this, AI::class.java))
            finish()
        }

    }

    private fun show() {
        val builder = MaterialAlertDialogBuilder(this)
        builder.apply {
            setMessage(getString(R.string.quitAppMessage))
            setTitle(getString(R.string.attention))
            // The positive button is labelled cancel and only dismisses the dialog. Quitting is
            // the negative button.
            setPositiveButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            setNegativeButton(getString(R.string.quit)) { dialog, _ ->
                dialog.dismiss()
                finish()
            }

        }
        builder.show()
    }

}
