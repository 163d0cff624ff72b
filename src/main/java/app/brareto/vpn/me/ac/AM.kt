/*
 * Runs the main VPN screen: one button walks the user through an optional server refresh, system
 * VPN consent, ping-based server selection and service start, and a confirmation dialog leads to
 * disconnect. An ad flow may run between those steps: loadMAAdd hands a flow type to AdMe with
 * this activity as listener, a bottom sheet shows the wait, and the close, no-fill and
 * show-failure callbacks finish the connect, disconnect or reward path that nowAdMeType names.
 * MainViewModel's isRunning and selectServerAction drive the UI, and hideCircle repaints it as
 * connected or not connected from isRunning alone. Key-value stores keep the server list, refresh
 * time, VIP mark and logging switch across launches, and a local broadcast receiver supplies
 * elapsed time and stop requests.
 */
package app.brareto.vpn.me.ac

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.transition.TransitionManager
import app.brareto.vpn.R
import app.brareto.vpn.ang.extension.*
import app.brareto.vpn.ang.service.V2RayServiceManager
import app.brareto.vpn.ang.util.AngConfigManager
import app.brareto.vpn.ang.util.MmkvManager
import app.brareto.vpn.ang.util.Utils
import app.brareto.vpn.ang.viewmodel.MainViewModel
import app.brareto.vpn.databinding.AMBinding
import app.brareto.vpn.databinding.PrivacyDialogBinding
import app.brareto.vpn.databinding.RateDialogBinding
import app.brareto.vpn.databinding.UpdateUiBinding
import app.brareto.vpn.me.app.AdMe
import app.brareto.vpn.me.app.AdMeListen
import app.brareto.vpn.me.app.Uti
import app.brareto.vpn.me.ext.*
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.elevation.SurfaceColors
import com.google.android.material.progressindicator.CircularProgressIndicatorSpec
import com.google.android.material.progressindicator.IndeterminateDrawable
import com.google.android.material.transition.MaterialFade
import com.google.android.material.transition.MaterialSharedAxis
import com.tbruyelle.rxpermissions.RxPermissions
import com.tencent.mmkv.MMKV
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Also serves as the AdMeListen passed to AdMe.initAdMe, so ad readiness, progress and results
 * come back through the on... overrides at the end of the class.
 */
class AM : AppCompatActivity(), AdMeListen {

    internal lateinit var binding: AMBinding
    private lateinit var from: String
    private var isFirstRun = false
    /**
     * Set by showCircle: true while a connection attempt is drawn, false during disconnect or
     * reward waits and after hideCircle. onStop and gotoPolicy read it.
     */
    private var connecting = false
    /**
     * Long-press counter on the connection text. Every third long press toggles LOGS_ENABLED and
     * resets the counter to zero.
     */
    private var count = 0
    /**
     * True only between a connect tap and the next isRunning true. The connect ad therefore plays
     * after a user-started connection, and not when the screen opens on a VPN that is already
     * running.
     */
    private var isUserGoToConnect = false
    internal var isWaitingForAd = false
    internal var isAdLoaded = false
    private var isWaitingForVideo = false
    internal var isAdLoading = false
    private var isRewardShowed = false
    private var countDownTimer: CountDownTimer? = null
    /**
     * Raised while an ad is shown or clicked, so onStop does not stop a connection that is still
     * being set up. The ad close and no-fill callbacks lower it again.
     */
    var isUserGoToOnStop = false
    private lateinit var updateBinding: UpdateUiBinding
    /**
     * Limits the rating dialog to once per activity instance, even though hideCircle runs after
     * every state change.
     */
    private var isRatingShown = false
    /**
     * Set once showUpdate builds its dialog. It also gates the countdown that updateTimerInUpdate
     * writes into that dialog.
     */
    private var isUpdateShowed = false
    private val disconnectHandler = Handler(Looper.getMainLooper())
    /**
     * Current ad flow, "con", "dis" or "reward", set by showSheetInit or loadDisConnectAd. The
     * back handler, showCircle and the show-failure callbacks branch on it.
     */
    private var nowAdMeType = ""
    /**
     * myStorage is the "STORAGE" store that AI, AP, SMM and AdMe write; mainStorage is the VPN
     * layer's "MAIN" store, which holds the selected server. Both are multi-process.
     */
    private val myStorage by AMMyStorage
    private val mainStorage by AMMainStorage
    /**
     * Activity-scoped view model; its isRunning and selectServerAction LiveData, observed in
     * setupViewModel, decide what the screen shows.
     */
    internal val mainViewModel: MainViewModel by viewModels()
    /**
     * When the user grants the system VPN consent, server selection continues from here. A denial
     * returns the UI to not connected.
     */
    private val requestVpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            selectBestServerForUser()
        } else {
            hideCircle("noVIP")
        }
    }
    /**
     * Handles the local broadcast registered in onCreate. A "stop" status stops the VPN service
     * and posts a notification; a "run" status carries the elapsed connection time in milliseconds
     * under "milli".
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent!!.getExtras()?.let {
                when (it.getString("sts")) {
                    "stop" -> {
                        Utils.stopVService(this@AM)
                        Uti.showNotification()
                    }
                    "run" -> {
                        // The elapsed time feeds both the remaining-time countdown in the update
                        // dialog and the connected-time label.
                        updateTimerInUpdate(it.getLong("milli"))
                        binding.textConnectionTime.text = Uti.formatMilliseconds(it.getLong("milli"))
                    }
                }
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before init, which writes to its views.
        binding = AMBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Registered for the whole activity lifetime; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, IntentFilter("app.brareto.vpn.20230924"))
        init()
        // Must run after init. When the launch extra "from" is "NOT", init has just cleared this
        // flag, so the stored list is not imported and the next connect tap refreshes servers
        // first.
        if (myStorage.decodeBool("IS_SERVER_UPDATED_IN_SPL", false)){
            importBatchConfig(myStorage.decodeString("SERVERS"))
        }
        clickListen()
        setupViewModel()
        // copyAssets and migrateLegacy both run on the IO dispatcher tied to this activity's
        // lifecycle, so onCreate does not wait for either of them.
        copyAssets()
        migrateLegacy()
        // Android 13 and later need a runtime grant to post notifications. The result of the
        // request is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            RxPermissions(this)
                .request(Manifest.permission.POST_NOTIFICATIONS)
                .subscribe {
            }
        }
    }
    private fun init() {
        updateBinding = UpdateUiBinding.inflate(layoutInflater)
        isFirstRun = true
        // The ad sheet starts hidden. Its visibility is what the back handler checks to block
        // leaving during an ad flow.
        binding.cardAd.setVisibility(View.GONE)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.statusBarColor = SurfaceColors.SURFACE_0.getColor(this)
        window.navigationBarColor = SurfaceColors.SURFACE_0.getColor(this)
        // Launch extra naming where the screen was opened from; "AI" is used when the key is
        // absent. extras!! requires the launching intent to carry a bundle.
        from = intent.extras!!.getString("from", "AI")
        if (from == "NOT") myStorage.encode("IS_SERVER_UPDATED_IN_SPL", false)
        binding.progress.setTrackColor(SurfaceColors.SURFACE_4.getColor(this))
        title = getString(R.string.app_name)
        setSupportActionBar(binding.toolbar)
    }
    private fun clickListen() {
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // Status bar color
        windowInsetsController.isAppearanceLightStatusBars = !Utils.getDarkModeStatus(this)
        // Navigation bar color
        windowInsetsController.isAppearanceLightNavigationBars = !Utils.getDarkModeStatus(this)
        // Moves the system bar insets onto the root view as margins and consumes them, so child
        // views lay out inside the bars without handling insets themselves.
        val listener =
            OnApplyWindowInsetsListener { view: View, windowInsets: WindowInsetsCompat ->
                val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                val mlp =
                    view.layoutParams as ViewGroup.MarginLayoutParams
                mlp.leftMargin = insets.left
                mlp.bottomMargin = insets.bottom
                mlp.rightMargin = insets.right
                mlp.topMargin = insets.top
                view.layoutParams = mlp
                WindowInsetsCompat.CONSUMED
            }
        ViewCompat.setOnApplyWindowInsetsListener(binding.root, listener)
        onBackPressedDispatcher.addCallback(this) {
            // While the ad sheet is visible, back is swallowed and a toast explains the wait in
            // terms of the current flow. Otherwise the activity finishes.
            if (binding.cardAd.getVisibility() == View.VISIBLE) {
                val textPlz = if (nowAdMeType == "con") {
                    getString(R.string.connecting_toast)
                } else if (nowAdMeType == "dis") {
                    getString(R.string.disconnecting_toast)
                } else {
                    getString(R.string.wait_finding_dedicated_server)
                }
                Toast.makeText(
                    this@AM,
                    getString(
                        R.string.please_wait_a_moment_the_vpn_is,
                        textPlz
                    ),
                    Toast.LENGTH_LONG
                ).show()
                return@addCallback
            }
            this@AM.finish()
        }
        binding.textConnection.setOnLongClickListener(View.OnLongClickListener {
            // Example: three long presses give count 1, 2, 3. The third passes count > 2, resets
            // the counter to 0 and flips LOGS_ENABLED, which show() reads before toasting debug
            // messages.
            count++
            if (count > 2) {
                count = 0
                if (myStorage.decodeBool("LOGS_ENABLED", false)) {
                    myStorage.encode("LOGS_ENABLED", false)
                    Toast.makeText(this, "disabled.", Toast.LENGTH_LONG).show()
                } else {
                    myStorage.encode("LOGS_ENABLED", true)
                    Toast.makeText(this, "enabled.", Toast.LENGTH_LONG).show()
                }
            }
            return@OnLongClickListener true
        })
        binding.btnConnect.setOnClickListener(View.OnClickListener {
            // With the VPN running, the button becomes a disconnect request behind a confirmation
            // dialog.
            if (mainViewModel.isRunning.value == true){
                showDisConnectDialog()
            } else{
                binding.textConnection.setTextColor(
                    MaterialColors.getColor(
                        binding.textConnection,
                        R.attr.colorPrimary
                    )
                )
                // Marks the connection as user-started so that the isRunning observer plays the
                // connect ad.
                isUserGoToConnect = true
                cancelNotification()
                showCircle(true)
                // Servers refresh when they were never fetched or the last fetch is older than
                // five minutes (300000 ms). Example: a fetch 200000 ms ago connects at once; a
                // fetch 400000 ms ago refreshes first.
                if (myStorage.decodeBool("IS_SERVER_UPDATED_IN_SPL", false)) {
                    val millis =
                        myStorage.decodeLong("LAST_SERVER_UPDATE", 0)
                    val currentTimeMillis = System.currentTimeMillis()
                    if (currentTimeMillis - millis > (5 * 60 * 1000)) {
                        // time update server
                        updateServersAndConnectToVpn()
                    } else {
                        connect()
                    }
                } else {
                    // server not ever updated
                    updateServersAndConnectToVpn()
                }
            }

        })
        binding.btnBoostConnection.setOnClickListener(View.OnClickListener {
            // With ads active for "main", the boost button runs the reward ad flow. Otherwise,
            // after a 2.5 second spinner, the connection is relabelled as VIP without an ad.
            if (Uti.isAdsRun("main")) {
                loadMAAdd("reward")
            } else {
                disableBtnBoost("reward")
                disableBtnConnect()
                Handler(Looper.getMainLooper()).postDelayed({
                    hideCircle(
                        "VIPServer"
                    )
                }, (2.5 * 1000).toLong())
            }
        })
    }
    /**
     * Opens the ad sheet in its waiting state, with progress visible and the action button hidden.
     * It also records the flow type that later callbacks and the back handler read.
     */
    private fun showSheetInit(type: String) {
        nowAdMeType = type
        binding.progress.visibility = View.VISIBLE
        binding.buttonConnect.visibility = View.GONE
        changeSheetVisibility(View.VISIBLE)
        val txtSh = if (type == "con") {
            getString(R.string.disrupt_the_vpn_connection)
        } else if (type == "dis") {
            getString(R.string.disrupt_the_vpn_disconnection)
        } else {
            getString(R.string.select_the_right_server)
        }
        binding.textConnectionSheet.text = txtSh
    }
    private fun hideAdSheet() {
        if (binding.cardAd.visibility == View.VISIBLE) {
            changeSheetVisibility(View.GONE)
        }
    }
    /**
     * Animates along the Y axis, forward when the sheet is currently gone and backward when it is
     * leaving. The direction is read before the new visibility is applied.
     */
    private fun changeSheetVisibility(visibility: Int) {
        val enter = binding.cardAd.visibility == View.GONE
        val transition = MaterialSharedAxis(MaterialSharedAxis.Y, enter)
        TransitionManager.beginDelayedTransition(binding.root, transition)
        binding.cardAd.visibility = visibility
    }
    /**
     * Fetches the server list through Uti.updateServers. Success stores the refresh flag and time,
     * imports the stored SERVERS text and then connects. Failure clears the flag, so the next tap
     * retries, and returns the UI to not connected.
     */
    private fun updateServersAndConnectToVpn() {
        binding.textConnection.text = getString(R.string.update_servers)
        Uti.updateServers(object : Uti.Updater {
            override fun onError(err: String) {
                myStorage.encode("IS_SERVER_UPDATED_IN_SPL", false)
                findUI.post { this@AM.hideCircle("noVIP") }
            }
            override fun onResponse() {
                myStorage.encode("IS_SERVER_UPDATED_IN_SPL", true)
                myStorage.encode("LAST_SERVER_UPDATE", System.currentTimeMillis())
                // Both tasks go to the main looper: the import is queued at once and the connect
                // one second later. The new list is therefore imported before server selection
                // starts.
                Handler(Looper.getMainLooper()).post {
                    importBatchConfig(myStorage.decodeString("SERVERS"))
                }
                Handler(Looper.getMainLooper()).postDelayed({
                    connect()
                },1000)
            }
            override fun onUpdate() {

            }
        },this)
    }
    /**
     * Only the positive button continues; cancel leaves the connection as it is.
     */
    private fun showDisConnectDialog() {
        val builder =
            MaterialAlertDialogBuilder(this)
        builder.setTitle(getString(R.string.confirm_disconnect))
        builder.setMessage(getString(R.string.do_you_want_to_disconnect_svpn,getString(R.string.app_name)))
        builder.setPositiveButton(
            getString(R.string.disconnect)
        ) { _: DialogInterface?, _: Int ->
            loadDisConnectAd()
        }
        builder.setNegativeButton(getString(R.string.cancel)) { _: DialogInterface?, _: Int -> }
        builder.show()
    }
    private fun requestRewarded() {
        val adsUnitId = myStorage.decodeString("INTER_REWARD", "nil").toString()
        if (!Rewarded.isAvailable(adsUnitId)) {
            show("requestRewarded...$adsUnitId")
            Rewarded.request(adsUnitId)
        } else {
            if (isWaitingForVideo) {
                cancelTimer()
            }
            isWaitingForVideo = false
            isAdLoading = false
        }
    }
    /**
     * VpnService.prepare returns null when the user has already granted VPN consent to this app,
     * so selection starts at once. Otherwise the system consent screen is launched and
     * requestVpnPermission continues from its result.
     */
    private fun connect() {
        val intent = VpnService.prepare(this)
        if (intent == null) {
            selectBestServerForUser()
        } else {
            requestVpnPermission.launch(intent)
        }
    }
    /**
     * Locks the boost button for an ad flow; the shimmer stays on only for "con". For "reward" the
     * icon becomes a spinner and showCircle(false) starts the faster waiting animation. That needs
     * nowAdMeType to be "reward" already, which loadMAAdd ensures by calling showSheetInit first.
     */
    private fun disableBtnBoost(adMeType: String) {
        if (adMeType != "con") {
            binding.shimmerFrameLayout.hideShimmer()
        }
        binding.btnBoostConnection.setEnabled(false)
        binding.btnBoostConnection.setClickable(false)
        if (adMeType == "reward") {
            binding.btnBoostConnection.icon =
                IndeterminateDrawable.createCircularDrawable(
                    this,
                    CircularProgressIndicatorSpec(this, null)
                )
            showCircle(false)
        }
    }
    /**
     * Undoes disableBtnBoost's lock and shimmer. The spinner icon is restored separately in
     * hideCircle.
     */
    private fun enableBtnBoost() {
        binding.shimmerFrameLayout.showShimmer(true)
        binding.btnBoostConnection.setEnabled(true)
        binding.btnBoostConnection.setClickable(true)
    }
    private fun boostConnection() {
        isWaitingForVideo = Uti.isAdsRun("main")
        isAdLoaded = false
        binding.btnBoostConnection.icon =
            IndeterminateDrawable.createCircularDrawable(
                this,
                CircularProgressIndicatorSpec(this, null)
            )
        binding.btnConnect.setClickable(false)
        binding.btnConnect.setEnabled(false)
        binding.btnConnect.icon =
            IndeterminateDrawable.createCircularDrawable(
                this,
                CircularProgressIndicatorSpec(this, null)
            )
        binding.btnConnect.shrink()
        binding.animeConnected.visibility = View.INVISIBLE
        binding.animeNotConnected.visibility = View.INVISIBLE
        binding.animeConnecting.visibility = View.VISIBLE
        if (!isWaitingForVideo) return
        show("initDTReward...")
        setupTimerForReward()
        showSheetInit("reward")
        requestRewarded()
        setListener()
    }
    /**
     * Resets the best-server flag and pings every configured server. The outcome arrives through
     * selectServerAction in setupViewModel.
     */
    private fun selectBestServerForUser(){
        binding.textConnection.setText(getString(R.string.selectingBestServer))
        mainViewModel.setBestServerSelected(false)
        mainViewModel.testAllRealPing()
    }
    /**
     * Clears any notification with id Uti.NOTIFICATION_ID before a new connection starts.
     */
    private fun cancelNotification() {
        NotificationManagerCompat.from(this).cancel(Uti.NOTIFICATION_ID)
    }
    private fun setupViewModel() {
        // -1 means no usable server: the UI resets and a busy dialog appears. Any other index, or
        // null, counts as a chosen server, and the VPN is started with it.
        mainViewModel.selectServerAction.observe(this) { index ->
            if (index == null || index != -1) {
                mainViewModel.setBestServerSelected(true)
                showSelectedServerUI()
                startV2Ray()
            } else {
                hideCircle("noVIP")
                noServerFound()
            }
        }
        // When the VPN starts after a user tap, the connect ad runs 2000 ms later, and its close
        // or no-fill callback completes the UI. A connection found already running is drawn
        // straight away, with the VIP label remembered in IS_LAST_CONNECTION_IS_VIP.
        mainViewModel.isRunning.observe(this) { isRunning ->
            if (isRunning!!) {
                if (Uti.isAdsRun("main")) {
                    if (isUserGoToConnect) {
                        Handler(Looper.getMainLooper()).postDelayed({ loadMAAdd("con") }, 2000)
                    } else {
                        binding.textConnectionTime.visibility = View.VISIBLE
                        hideCircle(if (myStorage.decodeBool("IS_LAST_CONNECTION_IS_VIP", false)) "VIPServer" else "notVIP")
                    }
                } else {
                    binding.textConnectionTime.visibility = View.VISIBLE
                    hideCircle(if (myStorage.decodeBool("IS_LAST_CONNECTION_IS_VIP", false)) "VIPServer" else "notVIP")
                }
                // Cleared on every start, so only the next user tap sets it again.
                isUserGoToConnect = false
            } else {
                hideCircle("notVIP")
            }
        }
        mainViewModel.startListenBroadcast()
    }
    private fun noServerFound() {
        val builder =
            MaterialAlertDialogBuilder(this)
        builder.setTitle(getString(R.string.attention))
        builder.setMessage(getString(R.string.busy))
        builder.setPositiveButton(
            getString(R.string.ok)
        ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        builder.show()
    }
    /**
     * Shows the name stored under LAST_SERVER_NAME ("nil" if missing) with its flag at 30 by 22
     * dp, stretched to fill. hideSelectedServerUI restores the 24 by 22 dp speed icon, the
     * auto-location label and a zeroed timer.
     */
    private fun showSelectedServerUI() {
        val serverName = myStorage.decodeString("LAST_SERVER_NAME", "nil").toString()
        binding.textConnection.setText(getString(R.string.connectingToSelectedServer))
        binding.textServerLocationName.setText(serverName)
        binding.cardServerFlag.layoutParams.height = getDp(22)
        binding.cardServerFlag.layoutParams.width = getDp(30)
        binding.cardServerFlag.cardElevation = 10F
        binding.serverFlag.layoutParams.height = getDp(22)
        binding.serverFlag.layoutParams.width = getDp(30)
        binding.serverFlag.scaleType = ImageView.ScaleType.FIT_XY
        binding.serverFlag.setImageResource(Uti.getFlagResIdForServerName(serverName))
    }
    private fun hideSelectedServerUI() {
        binding.textConnectionTime.visibility = View.GONE
        binding.textConnectionTime.text = "00:00:00"
        binding.cardServerFlag.layoutParams.height = getDp(22)
        binding.cardServerFlag.layoutParams.width = getDp(24)
        binding.cardServerFlag.cardElevation = 0F
        binding.serverFlag.layoutParams.height = getDp(22)
        binding.serverFlag.layoutParams.width = getDp(24)
        binding.serverFlag.scaleType = ImageView.ScaleType.CENTER
        binding.serverFlag.setImageResource(R.drawable.speed)
        binding.textServerLocationName.setText(getString(R.string.auto_location))
    }
    override fun onStop() {
        // Leaving the screen in the middle of a connection attempt stops the VPN service, unless
        // an ad is being shown or was clicked.
        if (connecting && !isUserGoToOnStop) {
            Utils.stopVService(this)
        }
        super.onStop()
    }
    /**
     * Starts disconnecting. The VIP mark is cleared first, and showCircle(false) leaves connecting
     * false so onStop will not interfere. With ads the service is stopped by the ad's close or
     * no-fill callback, and without ads it stops at once. Either way the isRunning observer then
     * draws the disconnected state.
     */
    private fun loadDisConnectAd() {
        myStorage.encode("IS_LAST_CONNECTION_IS_VIP", false)
        binding.textConnection.text = getString(R.string.disconnecting)
        nowAdMeType = "dis"
        showCircle(false)
        if (Uti.isAdsRun("main")) {
            loadMAAdd("dis")
        } else {
            Utils.stopVService(this)
        }
    }
    private fun setListenerForDTFairBid(type: String) {
        Interstitial.setInterstitialListener(object : InterstitialListener {
            override fun onShow(interstitialPlacementName: String, impressionData: ImpressionData) {
                isUserGoToOnStop = true
            }
            override fun onShowFailure(
                interstitialPlacementName: String,
                impressionData: ImpressionData
            ) {
                show("onShowFailure...$interstitialPlacementName")
            }
            override fun onClick(interstitialPlacementName: String) {
                isUserGoToOnStop = true
            }
            override fun onHide(interstitialPlacementName: String) {
                isUserGoToOnStop = false
                if (type == "dis") {
                    Handler(Looper.getMainLooper()).postDelayed({
                        disconnectHandler.removeCallbacksAndMessages(null)
                        Utils.stopVService(this@AM)
                        binding.textConnectionTime.setText("00:00:00")
                    }, 2000)
                } else if (type == "con") {
                    hideCircle("notVIP")
                }
            }
            override fun onAvailable(interstitialPlacementName: String) {
                show("onAvailable...$interstitialPlacementName")
            }
            override fun onUnavailable(interstitialPlacementName: String) {
                show("onUnavailable...$interstitialPlacementName")
                if (isWaitingForAd) {
                    cancelTimer()
                }
                isWaitingForAd = false
                isAdLoading = false
            }
            override fun onRequestStart(placementId: String, requestId: String) {
            }
        })
    }
    private fun changeCardSize(isConnected: Boolean) {
        if (isConnected) {
            binding.materialCardView.background = Uti.getCornerShape(
                1,
                this,
                getDp(16),
                getDp(16),
                getDp(8),
                getDp(8)
            )
            binding.materialCardView.strokeWidth = getDp(0)
        } else {
            binding.materialCardView.background = Uti.getCornerShape(
                1,
                this,
                getDp(16),
                getDp(16),
                getDp(16),
                getDp(16)
            )
            binding.materialCardView.strokeWidth = getDp(0.5)
        }
    }
    private fun setupTimer(type: String, duration: Long) {
        cancelTimer()
        val adsUnitId: String = if (type == "con") {
            myStorage.decodeString("INTER_AC", "nil").toString()
        } else {
            myStorage.decodeString("INTER_DC", "nil").toString()
        }
        countDownTimer = AMSetupTimer(duration, this, adsUnitId)
        countDownTimer?.start()
    }
    private fun setupTimerForReward() {
        cancelTimer()
        countDownTimer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val secUntilFinished = millisUntilFinished.toInt() / 1000
                binding.progress.setProgressCompat(
                    Uti.getProgressWith2Number(30, secUntilFinished).toInt(),
                    true
                )
                val nameForInitReward = myStorage.decodeString("INTER_REWARD", "nil").toString()
                if (Rewarded.isAvailable(nameForInitReward)) {
                    isAdLoaded = true
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (isWaitingForVideo) {
                            cancelTimer()
                        }
                        isWaitingForVideo = false
                        isAdLoading = false
                    }, 2000)
                }
            }
            override fun onFinish() {
                if (isWaitingForVideo && !isAdLoaded) {
                    isWaitingForVideo = false
                    isAdLoading = false
                }
            }
        }.start()
    }
    /**
     * Stops whichever countdown is active, and does nothing when none was set.
     */
    fun cancelTimer() {
        countDownTimer?.cancel()
    }
    /**
     * Hands the flow type to AdMe with this activity as listener, then shows the waiting sheet and
     * locks both buttons. hideCircle, reached from one of the callbacks, unlocks them again.
     */
    private fun loadMAAdd(adMeType: String) {
        Uti.show("initNetworks")
        AdMe.initAdMe(this, adMeType, this)
        showSheetInit(adMeType)
        disableBtnBoost(adMeType)
        disableBtnConnect()
    }
    private fun requestInterstitialDT(interstitialPlacementName: String) {
        if (!Interstitial.isAvailable(interstitialPlacementName)) {
            show("requestDT...$interstitialPlacementName")
            Interstitial.request(interstitialPlacementName)
        }
    }
    private fun showInterstitialDT(interstitialPlacementName: String) {
        Interstitial.show(interstitialPlacementName, this)
    }

    /**
     * Runs when the ad is ready: the progress stops and the sheet offers a button whose text
     * depends on the flow. Tapping it asks AdMe to show the ad and hides the sheet; the result
     * returns through the close callbacks.
     */
    private fun showSheet(type: String) {
        binding.buttonConnect.visibility = View.VISIBLE
        binding.progress.hide()
        if (type == "dis") {
            binding.textConnectionSheet.text = getString(R.string.optimization_done_dis)
            binding.buttonConnect.text = getString(R.string.click_to_disconnect)
        } else if (type == "con") {
            binding.textConnectionSheet.text = getString(R.string.optimization_done)
            binding.buttonConnect.text = getString(R.string.click_to_connect)
        } else {
            binding.textConnectionSheet.text = getString(R.string.optimization_done_vip)
            binding.buttonConnect.text = getString(R.string.click_to_connect_vip)
        }
        binding.buttonConnect.setOnClickListener(View.OnClickListener {
            AdMe.showAdIfAvailable(this, this)
            hideAdSheet()
        })
    }
    /**
     * Copies geosite.dat and geoip.dat from the asset root into the user asset folder on the IO
     * dispatcher, skipping files already there. A null asset listing ends the job, and any I/O
     * error is only printed.
     */
    private fun copyAssets() {
        val extFolder = Utils.userAssetPath(this)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val assetManager = assets
                val files = listOf("geosite.dat", "geoip.dat")
                for (f in assetManager.list("") ?: return@launch) {
                    if (!files.contains(f)) continue
                    val target = File(extFolder, f)
                    if (target.exists()) continue
                    assetManager.open(f).use { i ->
                        FileOutputStream(target).use { o ->
                            i.copyTo(o)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    /**
     * A null result leaves everything as it is. True reloads the server list on the main
     * dispatcher, and false does nothing more.
     */
    private fun migrateLegacy() {
        lifecycleScope.launch(Dispatchers.IO) {
            val result = AngConfigManager.migrateLegacyConfig(this@AM)
            if (result != null) {
                launch(Dispatchers.Main) {
                    if (result) {
                        mainViewModel.reloadServerList()
                    }
                }
            }
        }
    }
    /**
     * Starts only when the MAIN store holds a selected server. An absent store or an empty value
     * returns without starting.
     */
    fun startV2Ray() {
        if (mainStorage?.decodeString("SELECTED_SERVER").isNullOrEmpty()) {
            return
        }
        V2RayServiceManager.startV2Ray(this)
    }
    /**
     * Stops a running service, then after 500 ms on the main thread starts it again through
     * startV2Ray.
     */
    fun restartV2Ray() {
        if (mainViewModel.isRunning.value == true) {
            Utils.stopVService(this)
        }
        Observable.timer(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                startV2Ray()
            }
    }
    private fun setListener() {
        Rewarded.setRewardedListener(object : RewardedListener {
            override fun onShowFailure(
                interstitialPlacementName: String,
                impressionData: ImpressionData
            ) {
                show("onShowFailure...$interstitialPlacementName")
            }
            override fun onClick(interstitialPlacementName: String) {
                isUserGoToOnStop = true
            }
            override fun onAvailable(interstitialPlacementName: String) {
                show("onAvailableReward...")
            }
            override fun onUnavailable(interstitialPlacementName: String) {
                show("onUnavailable...$interstitialPlacementName")
                Uti.logMessage("onUnavailable")
                if (isWaitingForVideo) {
                    cancelTimer()
                }
                isWaitingForVideo = false
                isAdLoading = false
            }
            override fun onCompletion(
                interstitialPlacementName: String,
                userRewarded: Boolean
            ) {
                if (userRewarded) {
                    // ویدیوی جایزه‌دار تکمیل شده است
                    hideCircle("VIPServer")
                } else {
                    // ویدیوی جایزه‌دار تکمیل نشده است
                    isRewardShowed = true
                    hideCircle("noVIP")
                    toast(this@AM,getString(R.string.please_watch_the_video_till_the_end))
                }
            }
            override fun onShow(interstitialPlacementName: String, impressionData: ImpressionData) {
            }
            override fun onHide(placementId: String) {}
            override fun onRequestStart(placementId: String, requestId: String) {
            }
        })
    }

    override fun onDestroy() {
        // Balances the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }
    /**
     * A blank subid means appending into the view model's current subscription; a given subid is
     * imported with append false. The text is first imported as it is. If that yields no entries,
     * it is decoded with Utils.decode and imported again, and the list reloads only when something
     * was imported.
     */
    fun importBatchConfig(server: String?, subid: String = "") {
        var subid = subid
        val append = subid.isEmpty()
        if (subid.isEmpty()) {
            subid = mainViewModel.subscriptionId
        }
        var count =
            AngConfigManager.importBatchConfig(server, subid, append)
        if (count <= 0) {
            count =
                AngConfigManager.importBatchConfig(Utils.decode(server!!), subid, append)
        }
        if (count > 0) {
            mainViewModel.reloadServerList()
        }
    }

    /**
     * Returns true as soon as the URL is valid and the download has been launched on the IO
     * dispatcher, not when the import finishes. An invalid URL or an exception returns false.
     */
    fun importConfigCustomUrl(url: String?): Boolean {
        try {
            if (!Utils.isValidUrl(url)) {
                return false
            }

            lifecycleScope.launch(Dispatchers.IO) {
                amImportConfigCustomUrl(url, this@AM)
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Null or empty text is ignored. Otherwise the text is appended as a custom server and the
     * list reloads.
     */
    fun importCustomizeConfig(server: String?) {
        try {
            if (server == null || TextUtils.isEmpty(server)) {
                return
            }
            mainViewModel.appendCustomConfigServer(server)
            mainViewModel.reloadServerList()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Draws the in-progress state: the connecting animation plays, 1.4 times faster while waiting
     * for a reward ad, and the other animations hide. The button shows a spinner with "connecting"
     * or "disconnecting" text.
     */
    private fun showCircle(isConnecting: Boolean) {
        connecting = isConnecting
        binding.animeConnecting.visibility = View.VISIBLE
        binding.animeConnecting.playAnimation()
        if ("reward" == nowAdMeType && !isConnecting) {
            binding.animeConnecting.speed = 1.4f
        } else {
            binding.animeConnecting.speed = 1f
        }
        binding.animeNotConnected.visibility = View.INVISIBLE
        binding.animeConnected.visibility = View.INVISIBLE
        binding.btnConnect.setIcon(
            IndeterminateDrawable.createCircularDrawable(
                this,
                CircularProgressIndicatorSpec(this, null)
            )
        )
        binding.btnConnect.setText(if (isConnecting) R.string.connecting else R.string.disconnecting)
    }
    /**
     * Repaints the screen from the view model's isRunning, not from the caller's intent. type only
     * matters while the VPN is running: "VIPServer" gives the VIP label and any other value gives
     * the slow-server label. Both branches end by unlocking the connect and boost buttons.
     */
    fun hideCircle(type: String) {
        connecting = false
        if (mainViewModel.isRunning.value == true) {
            if (myStorage.decodeString("UPDATE_STS", "off") == "on1") {
                showUpdate()
            } else if (myStorage.decodeInt("RUN_COUNT", 1) % 3 == 0) {
                if (!myStorage.decodeBool("RATED", false) && !isRatingShown) {
                    showRating()
                }
            }
            binding.textConnectionTime.visibility = View.VISIBLE
            binding.textConnection.setTextColor(
                MaterialColors.getColor(
                    binding.textConnection,
                    R.attr.colorPrimary
                )
            )
            // showSelectedServerUI resets the name first, so the " (VIP)" suffix below is added to
            // a fresh name and never doubled.
            showSelectedServerUI()

            // Text Connected
            myStorage.encode("IS_LAST_CONNECTION_IS_VIP", type == "VIPServer")
            // The VIP flag just stored is what the isRunning observer reads when the screen later
            // opens on a running VPN.
            if (type == "VIPServer") {
                binding.textServerLocationName.setText(binding.textServerLocationName.text.toString() + " (VIP)")
                toggleCardBoostConnection(View.GONE)
                binding.textConnection.text = getString(R.string.connected_to_a_vip_server)
            } else {
                // After an unfinished reward video, the boost card stays hidden for the rest of
                // this connection. The disconnected branch clears isRewardShowed.
                if (isRewardShowed) {
                    toggleCardBoostConnection(View.GONE)
                } else {
                    toggleCardBoostConnection(View.VISIBLE)
                }
                binding.textConnection.setText(getString(R.string.connected_to_slow_server))
            }

            // Anime Visibility
            binding.animeConnecting.visibility = View.INVISIBLE
            binding.animeNotConnected.visibility = View.INVISIBLE
            binding.animeConnected.visibility = View.VISIBLE
            binding.animeConnected.playAnimation()

            // Btn Connect UI Change
            binding.btnConnect.setText(getString(R.string.connected))
            binding.btnConnect.setIcon(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.done
                )
            )
            binding.btnConnect.setIconTint(
                ColorStateList.valueOf(
                    MaterialColors.getColor(
                        binding.btnConnect,
                        R.attr.colorPrimary
                    )
                )
            )
        } else {
            binding.textConnection.setTextColor(
                MaterialColors.getColor(
                    binding.textConnection,
                    R.attr.colorError
                )
            )
            // Reset here so the boost card can appear again on the next connection.
            isRewardShowed = false

            // Server Location Change
            hideSelectedServerUI()

            // Anime Visibility
            binding.animeConnecting.visibility = View.INVISIBLE
            binding.animeNotConnected.visibility = View.VISIBLE
            binding.animeNotConnected.playAnimation()
            toggleCardBoostConnection(View.GONE)
            binding.animeConnected.visibility = View.INVISIBLE

            // Text Connected
            binding.textConnection.setText(getString(R.string.notConnected))

            // Btn Connect UI Change
            binding.btnConnect.setText(getString(R.string.connect))
            binding.btnConnect.setIcon(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.power
                )
            )
            binding.btnConnect.setIconTint(
                ColorStateList.valueOf(
                    MaterialColors.getColor(
                        binding.btnConnect,
                        R.attr.colorPrimary
                    )
                )
            )
        }
        // Replaces the spinner set by disableBtnBoost or boosting with the normal speed icon.
        binding.btnBoostConnection.setIcon(null)
        binding.btnBoostConnection.setIcon(ContextCompat.getDrawable(this, R.drawable.speed))
        binding.btnBoostConnection.isClickable = true
        binding.btnBoostConnection.setEnabled(true)
        binding.btnConnect.isEnabled = true
        binding.btnConnect.isClickable = true
        binding.btnConnect.extend()
    }
    /**
     * Fades in only when showing. A visible card adds 16 dp above the main card and re-enables
     * boosting; a hidden card removes the gap and stops the shimmer.
     */
    private fun toggleCardBoostConnection(visibility: Int) {
        if (visibility == View.VISIBLE) {
            TransitionManager.beginDelayedTransition(binding.root, MaterialFade())
        }
        binding.cardBoostConnection.visibility = visibility
        val params =
            binding.materialCardView.layoutParams as ViewGroup.MarginLayoutParams
        if (binding.cardBoostConnection.getVisibility() == View.VISIBLE) {
            binding.shimmerFrameLayout.showShimmer(true)
            params.topMargin = getDp(16)
            enableBtnBoost()
        } else {
            binding.shimmerFrameLayout.hideShimmer()
            params.topMargin = getDp(0)
        }
        binding.materialCardView.setLayoutParams(params)
    }
    /**
     * Opens only while the activity is alive. A zero rating shakes the bar and keeps the dialog
     * open. Four stars or more set RATED and open the rate page, which stops hideCircle from
     * offering the dialog again. Lower ratings just close it, leaving it eligible on a later run.
     */
    private fun showRating() {
        isRatingShown = true
        val builder = MaterialAlertDialogBuilder(this)
        val binding = RateDialogBinding.inflate(
            layoutInflater
        )
        binding.textTitle.setText(getString(R.string.enjoying_s, getString(R.string.app_name)))
        builder.setView(binding.root)
        val dialog = if (!isFinishing && !isDestroyed) {
            builder.show()
        } else {
            return
        }
        binding.btnNotNow.setOnClickListener(View.OnClickListener { v: View? -> dialog.dismiss() })
        binding.btnRate.setOnClickListener(View.OnClickListener { v: View? ->
            if (binding.ratingBar.getRating() == 0.0f) {
                Uti.shakeView(
                    binding.ratingBar,
                    AMRatingAnimationListener(
                        binding,
                        this@AM
                    )
                )
                return@OnClickListener
            }
            if (binding.ratingBar.getRating() >= 4.0f) {
                myStorage.encode("RATED", true)
                Uti.gotoRatePage(
                    this@AM
                )
            }
            dialog.dismiss()
        })
    }
    /**
     * Shrinks the extended button to its icon while locked; hideCircle extends it again.
     */
    private fun disableBtnConnect() {
        binding.btnConnect.isEnabled = false
        binding.btnConnect.isClickable = false
        binding.btnConnect.shrink()
    }
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(
            R.menu.menu,
            menu
        )
        return super.onCreateOptionsMenu(menu)
    }
    /**
     * Menu click handler. The privacy dialog is not opened while a connection attempt is in
     * progress.
     */
    @Suppress("unused")
    fun gotoPolicy(item: MenuItem) {
        if (connecting) return
        showPrivacyDialog()
    }
    /**
     * Pairs the two link labels in the info text with actions that open the privacy policy and
     * terms URLs. The dialog's own bars get the same light or dark appearance as the activity.
     */
    private fun showPrivacyDialog() {
        val builder = MaterialAlertDialogBuilder(this)
        val binding = PrivacyDialogBinding.inflate(
            layoutInflater
        )
        builder.setTitle(getString(R.string.app_name))
        builder.setView(binding.root)
        binding.textMoreInfo.makeLinks(
            Pair(
                getString(R.string.privacyPolicy),
                View.OnClickListener { v: View? -> Uti.gotoBrowser(Uti.privacyPolicyUrl, this@AM) }
            ), Pair(
                getString(R.string.termOfService),
                View.OnClickListener { v: View? ->
                    Uti.gotoBrowser(
                        Uti.termsUrl,
                        this@AM
                    )
                }
            )
        )
        builder.setPositiveButton(
            getString(R.string.ok)
        ) { dialog: DialogInterface?, which: Int -> }
        val dialog = builder.show()
        dialog.window?.let { window ->
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            insetsController.isAppearanceLightStatusBars = !Utils.getDarkModeStatus(this)
            insetsController.isAppearanceLightNavigationBars = !Utils.getDarkModeStatus(this)
        }
    }
    /**
     * Shows the remaining update time: TIME minutes (default "60") times 60000, minus the elapsed
     * milliseconds. Example: TIME "60" with 600000 ms elapsed gives 3600000 − 600000 = 3000000 ms,
     * formatted by Uti.formatMilliseconds.
     */
    private fun updateTimerInUpdate(m: Long) {
        if (isUpdateShowed) {
            val milli: Long = (myStorage.decodeString("TIME", "60").toString()
                .toLong() * 60000) - m
            updateBinding.textViewTimer.setText(Uti.formatMilliseconds(milli))
        }
    }
    /**
     * Builds a non-cancellable dialog with the update message, which includes TIME in minutes, and
     * a button that opens the app page. Its countdown is fed by the broadcast receiver while it
     * stays on screen.
     */
    private fun showUpdate() {
        // The dialog can't be cancelled and holds the single update view, so it is shown once.
        if (isUpdateShowed) return
        val builder = MaterialAlertDialogBuilder(this)
        updateBinding.textViewMessage.setText(
            getString(
                R.string.updateMessage,
                myStorage.decodeString("TIME", "60").toString().toLong()
            )
        )
        updateBinding.textViewTimer.setVisibility(View.VISIBLE)
        builder.setCancelable(false)
        builder.setView(updateBinding.root)
        // Set before the alive check, so a dialog skipped because the activity is finishing is not
        // tried again.
        isUpdateShowed = true
        updateBinding.btnUpdate.setOnClickListener { Uti.gotoAppPage(this@AM) }
        if (!isFinishing && !isDestroyed) {
            builder.show()
        }
    }
    /**
     * Debug toasts stay silent unless LOGS_ENABLED is on.
     */
    private fun show(message: String) {
        if (myStorage.decodeBool("LOGS_ENABLED", false)) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * AdMe reports an ad ready for the given flow, and the sheet switches to its tap-to-continue
     * state.
     */
    override fun onDFBLoadResponse(adMeType: String) {
        showSheet(adMeType)
    }

    /**
     * countDown is the remaining wait against Uti.adMeTime, mapped to the sheet's progress bar by
     * Uti.getProgressWith2Number.
     */
    override fun onTick(countDown: Int) {
        binding.progress.setProgressCompat(Uti.getProgressWith2Number(Uti.adMeTime, countDown).toInt(),true)
    }
    /**
     * Clicking or showing an ad both keep onStop from stopping a connection in progress.
     */
    override fun onDFBClick() {
        isUserGoToOnStop = true
    }
    override fun onDFBShow() {
        isUserGoToOnStop = true
    }
    override fun onDFBShowFail() {
        // An ad that fails to show ends its flow as if there were no ad.
        onNoFill(nowAdMeType)
    }

    /**
     * Shared close handling: "dis" stops the service 2000 ms after the ad closes, and "con" draws
     * the connected non-VIP state. The reward flow grants the VIP label only when the video
     * completed.
     */
    override fun onBMAdClosed(adMeType: String, isCompletion: Boolean) {
        isUserGoToOnStop = false
        if (adMeType == "dis") {
            Handler(Looper.getMainLooper()).postDelayed({
                Utils.stopVService(this)
            }, 2000)
        } else if (adMeType == "con") {
            hideCircle("notVIP")
        } else {
            if (isCompletion) {
                // ویدیوی جایزه‌دار تکمیل شده است
                hideCircle("VIPServer")
            } else {
                // ویدیوی جایزه‌دار تکمیل نشده است
                isRewardShowed = true
                // An incomplete video also marks isRewardShowed, so hideCircle keeps the boost
                // card hidden for this connection.
                hideCircle("noVIP")
                toast(this@AM,getString(R.string.please_watch_the_video_till_the_end))
            }
        }
    }

    /**
     * Mirrors onBMAdClosed step for step, including the 2000 ms delay before stopping on
     * disconnect.
     */
    override fun onDFBClose(adMeType: String, isCompletion: Boolean) {
        isUserGoToOnStop = false
        if (adMeType == "dis") {
            Handler(Looper.getMainLooper()).postDelayed({
                Utils.stopVService(this)
            }, 2000)
        } else if (adMeType == "con") {
            hideCircle("notVIP")
        } else {
            if (isCompletion) {
                // ویدیوی جایزه‌دار تکمیل شده است
                hideCircle("VIPServer")
            } else {
                // ویدیوی جایزه‌دار تکمیل نشده است
                isRewardShowed = true
                hideCircle("noVIP")
                toast(this@AM,getString(R.string.please_watch_the_video_till_the_end))
            }
        }
    }


    /**
     * Without an ad, each flow finishes as if the ad had closed: disconnect after 2000 ms, and the
     * plain connected state for "con". For the reward flow, the VIP label is granted.
     */
    override fun onNoFill(adMeType: String) {
        isUserGoToOnStop = false
        if (adMeType == "dis") {
            Handler(Looper.getMainLooper()).postDelayed({
                Utils.stopVService(this)
            }, 2000)
        } else if (adMeType == "con") {
            hideCircle("notVIP")
        } else {
            hideCircle("VIPServer")
        }
    }

    override fun onBMAdLoaded() {

    }

    override fun onBMAdLoadFailed() {

    }

    override fun onBMAdImpression() {

    }

    /**
     * Routed through onNoFill with the flow recorded in nowAdMeType, the same way onDFBShowFail
     * is.
     */
    override fun onBMAdShowFailed() {
        onNoFill(nowAdMeType)
    }

}
