/*
 * Acts as a start-up screen: it records a capped run count and the device ID in the shared MMKV
 * store, then observes the view model's running state. When that state turns false, it waits a
 * second and looks again. If running by then, it opens AM. Otherwise it refreshes the server list
 * through Uti.updateServers. A successful refresh opens AM, an update-required callback shows a
 * blocking dialog, and an error shows a retry button that repeats the refresh. The two end flags
 * let checkIPEnded open AM only after the server refresh has also finished.
 */
package app.brareto.vpn.me.ac

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.TransitionManager
import app.brareto.vpn.R
import app.brareto.vpn.ang.viewmodel.MainViewModel
import app.brareto.vpn.databinding.AIBinding
import app.brareto.vpn.databinding.UpdateUiBinding
import app.brareto.vpn.me.app.AdMe
import app.brareto.vpn.me.app.Uti
import app.brareto.vpn.me.ext.findUI
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.elevation.SurfaceColors
import com.google.android.material.transition.MaterialFade
import com.tencent.mmkv.MMKV
import org.json.JSONObject

class AI : AppCompatActivity() {
    /**
     * Multi-process MMKV store with ID "STORAGE"; the keys used here are shared with other screens
     * through this ID.
     */
    private val myStorage by lazy { MMKV.mmkvWithID("STORAGE", MMKV.MULTI_PROCESS_MODE) }


    private lateinit var binding: AIBinding
    /**
     * Set by checkIPEnded and updateServerEnded; openMain is reached from checkIPEnded only when
     * isUpdateServersEnded is already true.
     */
    private var isIPCheckEnded = false
    private var isUpdateServersEnded = false
    private val mainViewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        binding = AIBinding.inflate(layoutInflater)
        setContentView(binding.root)


        Uti.freeMemory()
        // Cleared on every launch; checkIP sets it to true only when the lookup succeeds with a
        // country code other than "IR".
        myStorage.encode("IS_DT_INIT_DONE", false)

        var runCount = myStorage.decodeInt("APP_RUN_COUNT", 0)
        // The count stops at 4: a stored 3 becomes 4, while a stored 4 stays 4.
        if (runCount < 4) myStorage.encode("APP_RUN_COUNT", ++runCount)

        setUI()
        setupViewModel()

    }


    private fun setUI() {

        Uti.runCountIncrease()

        // The string "null" is the default marker, so ANDROID_ID is written only when no DEV value
        // has been stored yet.
        if (myStorage.decodeString("DEV", "null") == "null") {
            myStorage.encode(
                "DEV", Settings.Secure.getString(
                    contentResolver,
                    Settings.Secure.ANDROID_ID
                )
            )
        }

        binding.imageMap.setColorFilter(SurfaceColors.getColorForElevation(this, 200f))

        binding.imageView.setColorFilter(Uti.getColorFromAttrs(this, R.attr.colorPrimary))
        binding.textView.setTextColor(Uti.getColorFromAttrs(this, R.attr.colorPrimary))
        binding.root.background = Uti.getGradient(this, true)
        binding.btnTryAgain.setOnClickListener {
            go()
        }

    }

    private fun setupViewModel() {


        // Only a false value does anything; true values arriving directly are ignored here.
        mainViewModel.isRunning.observe(this) { isActiveNow ->
            if (!isActiveNow) {

                Handler(Looper.getMainLooper()).postDelayed({

                    // The state is read again after the one-second delay, so a brief false that
                    // has turned true by then leads to AM instead of a server refresh.
                    if (mainViewModel.isRunning.value == true) {
                        //connected
                        myStorage.encode("IS_SERVER_UPDATED_IN_SPL", false)
                        // IS_SERVER_UPDATED_IN_SPL is cleared first because AM is opened here
                        // without a refresh.
                        Handler(Looper.getMainLooper()).postDelayed({
                            AdMe.fastInit(this)
                            openMain()
                        }, 1000)
                    } else
                    //disconnected
                    {
                        // The timer service is stopped before the refresh starts.
                        Uti.stopTimerService(this)
                        go()
                    }
                }, 1000)
            }
        }

        mainViewModel.startListenBroadcast()

    }

    private fun go() {

        changeViewVisibility(View.GONE, binding.btnTryAgain)
        binding.progress.show()
        binding.textSts.setText(getString(R.string.wait_a_moment))
        myStorage.encode("IS_LAST_CONNECTION_IS_VIP", false)

        // onUpdate and onError post their UI work through findUI, while onResponse calls
        // updateServerEnded directly, and openMain then posts through findUI itself.
        Uti.updateServers(object : Uti.Updater {
            override fun onUpdate() {
                findUI.post {
                    showUpdate()
                }

            }

            override fun onResponse() {
                myStorage.encode("LAST_SERVER_UPDATE", System.currentTimeMillis())
                myStorage.encode("IS_SERVER_UPDATED_IN_SPL", true)
                updateServerEnded()
            }

            override fun onError(err: String) {
                findUI.post {

                    binding.progress.hide()
                    binding.textSts.setText(getString(R.string.connection_error_try_again))
                    changeViewVisibility(View.VISIBLE, binding.btnTryAgain)
                    myStorage.encode("IS_SERVER_UPDATED_IN_SPL", false)

                }

            }

        }, this)

    }


    private fun updateServerEnded() {
        isUpdateServersEnded = true
        // Both flags are set here, so a later checkIPEnded would also call openMain.
        isIPCheckEnded = true
        Uti.logMessage("open from updateServerEnded")
        openMain()
    }


    private fun showUpdate() {
        binding.textSts.visibility = View.INVISIBLE
        binding.progress.hide()
        val builder = MaterialAlertDialogBuilder(this)
        val updateBinding =
            UpdateUiBinding.inflate(layoutInflater)
        updateBinding.textViewMessage.setText(getString(R.string.updateMessage2))
        // Because the dialog cannot be cancelled, btnUpdate is its only exit; it opens the app
        // page and finishes this activity.
        builder.setCancelable(false)
        builder.setView(updateBinding.root)

        updateBinding.btnUpdate.setOnClickListener {
            Uti.gotoAppPage(this)
            finish()
        }

        builder.show()

    }

    private fun changeViewVisibility(visibility: Int, vararg views: View) {

        val fade = MaterialFade()

        // The transition must start before the visibility changes so the fade animates them.
        TransitionManager.beginDelayedTransition(binding.root, fade)

        for (view in views) view.visibility = visibility

    }

    private fun checkIP() {
        val request = StringRequest(Request.Method.GET, "http://ip-api.com/json/", { response ->
            Uti.logMessage(response)
            try {
                val jsonObj = JSONObject(response)
                // Only a "success" status with a country code other than "IR" marks
                // IS_DT_INIT_DONE and delays the end by 3000 ms. Every other path ends at once,
                // including parse exceptions and network errors.
                if (jsonObj.get("status") == "success") {

                    if (jsonObj.get("countryCode") != "IR") {

                        show("initDT-otherVPN...")
                        myStorage.encode("IS_DT_INIT_DONE", true)
                        Handler(Looper.getMainLooper()).postDelayed({
                            checkIPEnded()
                        }, 3000)
                    } else
                        checkIPEnded()

                } else checkIPEnded()

            } catch (_: java.lang.Exception) {
                checkIPEnded()
            }

        }, { error ->
            Uti.logMessage(error.toString())
            checkIPEnded()
        })

        val queue = Volley.newRequestQueue(this)
        queue.add(request)

    }

    private fun checkIPEnded() {
        isIPCheckEnded = true
        if (isUpdateServersEnded) {
            Uti.logMessage("open from checkIPEnded")
            openMain()
        }
    }

    private fun openMain() {

        findUI.postDelayed({
            val i = Intent(this, AM::class.java)
            // Clearing the task makes AM the new root, so Back cannot return to this screen.
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            i.putExtra("from", "AI")
            startActivity(i)
            finish()
        }, 200)

    }

    private fun show(msg: String) {

        // The toast shows only when LOGS_ENABLED is true in the store; it defaults to off.
        if (myStorage.decodeBool("LOGS_ENABLED", false))
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    }


}
