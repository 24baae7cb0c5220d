/*
 * Plays light shows and live controllers on this screen. Tones of type 2 or 5 from the
 * activity-wide CUEToneViewModel wait in pendingTone until event data is also present, then go to
 * CUELightShowViewModel, which answers with a stream of requests. onLightShowRequest maps each
 * request to a screen, torch, strobe, vibration, audio, link, tone or score action. The view
 * model's running flag, or a live controller that was played, switches the layout between the show
 * and the idle view. The close button resets both view models along with the torch and strobe, and
 * the volume raised for audio is put back on pause.
 */
package com.selrodor.live.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Keep
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selrodor.live.CUEActivityListener
import com.selrodor.live.R
import com.selrodor.live.camera.CameraUtils
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUETone
import com.selrodor.live.utils.AppExecutors
import com.selrodor.live.utils.IntentUtils
import com.selrodor.live.utils.SupportFragmentUtils
import com.selrodor.live.utils.cue.CUEResourcesUtils
import com.selrodor.live.utils.cue.CUESettings
import com.selrodor.live.utils.cue.LightShowUtils
import com.selrodor.live.utils.cue.VolumeUtils
import com.selrodor.live.view.CUESectionsSelectorAdapter
import com.selrodor.live.viewmodel.CUEScoreViewModel
import com.selrodor.live.viewmodel.CUEToneViewModel
import com.selrodor.live.viewmodel.CUEViewModelFactory
import com.selrodor.live.viewmodel.lightshow.CUELightShowRequest
import com.selrodor.live.viewmodel.lightshow.CUELightShowViewModel
import com.selrodor.live.viewmodel.lightshow.ColorRequest
import com.selrodor.live.viewmodel.lightshow.ImageRequest
import com.selrodor.live.viewmodel.lightshow.LinkRequest
import com.selrodor.live.viewmodel.lightshow.PlayRequest
import com.selrodor.live.viewmodel.lightshow.PrefetchRequest
import com.selrodor.live.viewmodel.lightshow.ScoreRequest
import com.selrodor.live.viewmodel.lightshow.ScreenStrobeRequest
import com.selrodor.live.viewmodel.lightshow.StrobeRequest
import com.selrodor.live.viewmodel.lightshow.ToneRequest
import com.selrodor.live.viewmodel.lightshow.TorchRequest
import com.selrodor.live.viewmodel.lightshow.TriggerRequest
import com.selrodor.live.viewmodel.lightshow.VibrateRequest

/**
 * The Live screen: listens for tones, plays the light shows and live controllers they name on the
 * screen, the flashlight, the vibrator and the speaker, and offers the instructions and the
 * section choice while idle.
 */
@Keep
class CUELightShowFragment : CUECameraFragment() {

    /**
     * These are bound in onViewCreated before any observer below is registered.
     */
    private lateinit var showView: View
    private lateinit var imageView: ImageView
    private lateinit var winnerText: TextView
    private lateinit var idleView: View
    private lateinit var closeButton: View
    private lateinit var sectionsList: RecyclerView

    private lateinit var viewModel: CUELightShowViewModel
    private lateinit var toneViewModel: CUEToneViewModel
    private lateinit var scoreViewModel: CUEScoreViewModel

    private var cueData: CUEData? = null

    /**
     * A tone waiting for the data to play it with.
     */
    private var pendingTone: CUETone? = null
    /**
     * Mirrors the last setRunning call, and is what isRunning reports.
     */
    private var running = false
    /**
     * Kept across requests, so a strobe request without a period reuses the last one set.
     */
    private var strobePeriod = DEFAULT_STROBE_PERIOD
    /**
     * A value of -1 means the volume has not been raised; otherwise it holds what
     * adjustServiceVolume returned, which restoreVolume takes back on pause.
     */
    private var previousVolume = -1
    /**
     * Taken from the show at a score request, and shown only if the score result later says
     * winner.
     */
    private var winnerMessage: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cue_fragment_light_show, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        showView = view.findViewById(R.id.cue_light_show)
        imageView = view.findViewById(R.id.cue_light_show_image)
        winnerText = view.findViewById(R.id.cue_light_show_winner)
        idleView = view.findViewById(R.id.cue_light_show_idle)
        closeButton = view.findViewById(R.id.cue_light_show_close)
        sectionsList = view.findViewById(R.id.cue_light_show_sections)
        sectionsList.layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)

        closeButton.setOnClickListener { cancelLightShow() }
        view.findViewById<View>(R.id.cue_light_show_instructions).setOnClickListener {
            SupportFragmentUtils.getListener(this, CUEActivityListener::class.java)?.onLightShowInstructionsSelected()
        }

        // These two are fragment-scoped; the tone view model is activity-scoped and built through
        // the factory with the data view model, so its trigger is the one the demo screen feeds
        // too.
        viewModel = ViewModelProviders.of(this).get(CUELightShowViewModel::class.java)
        scoreViewModel = ViewModelProviders.of(this).get(CUEScoreViewModel::class.java)
        toneViewModel = ViewModelProviders.of(requireActivity(), CUEViewModelFactory(getDataViewModel()))
            .get(CUEToneViewModel::class.java)

        toneViewModel.trigger.observe(viewLifecycleOwner) { tone ->
            // Light shows (2) and live controllers (5) play here; other screens take the rest.
            if (tone != null && (tone.type == 2 || tone.type == 5)) {
                // Only the newest tone waits, so a second tone that comes before the data replaces
                // the first.
                pendingTone = tone
                playPendingTone()
            }
        }
        // A null request is skipped instead of reaching the when below.
        viewModel.request.observe(viewLifecycleOwner) { request -> request?.let { onLightShowRequest(it) } }
        // A null running value counts as not running.
        viewModel.isRunning().observe(viewLifecycleOwner) { showRunning -> setRunning(showRunning == true) }
        scoreViewModel.winnerResult.observe(viewLifecycleOwner) { result ->
            val message = winnerMessage
            // Both conditions must hold: a winner result without a stored message, or a stored
            // message with a losing result, leaves the text hidden.
            if (result?.isWinner == true && message != null) {
                winnerText.text = message
                winnerText.visibility = View.VISIBLE
            }
        }
        // Starts idle, so the instructions and sections show before any tone arrives.
        setRunning(false)
    }

    override fun onStart() {
        super.onStart()
        notifyFragmentShown(R.id.nav_live)
    }

    override fun onPause() {
        // Runs before super.onPause. The returned value replaces the marker, so a later play
        // request raises the volume again only if that value is negative.
        previousVolume = VolumeUtils.restoreVolume(requireContext(), previousVolume)
        super.onPause()
    }

    override fun onCUEDataUpdate(cueData: CUEData) {
        // The data is stored first so that playPendingTone finds it, and a tone that arrived
        // earlier plays now.
        this.cueData = cueData
        playPendingTone()
        showSections(cueData)
    }

    override fun getTitle(): Int = R.string.cue_menu_live

    override fun onBackPressedPopToLightShow(): Boolean = false

    override fun getCameraType(): Int = CameraUtils.FLASHLIGHT

    override fun isToneRequired(): Boolean = true

    /**
     * True from a show's start to its end, or from a live controller's first tone to a cancel.
     */
    override fun isRunning(): Boolean = running

    private fun playPendingTone() {
        val tone = pendingTone ?: return
        val data = cueData ?: return
        // Cleared only once both the tone and the data exist, so a tone plays at most once and is
        // never dropped while the data is missing.
        pendingTone = null
        // The section chosen in the list below goes with the tone, and playTone's result says
        // whether anything played.
        val played = viewModel.playTone(data, tone, CUESettings.get(requireContext()).section)
        // A live controller reports no start or end, so the screen switches to it here.
        if (played && tone.type == 5) {
            setRunning(true)
        }
    }

    private fun onLightShowRequest(request: CUELightShowRequest) {
        // Trigger and tone requests go back to the tone view model, so a show can set off another
        // trigger; a score request submits through the score view model.
        when (request) {
            is TorchRequest -> onTorchRequest(request)
            is StrobeRequest -> onStrobeRequest(request)
            is ColorRequest -> LightShowUtils.backgroundColorTransition(showView, request.animation, Color.BLACK, request.override)
            is ScreenStrobeRequest -> LightShowUtils.screenStrobeTransition(showView, request.duration, null, request.colors, request.probabilities)
            is ImageRequest -> onImageRequest(request)
            is VibrateRequest -> LightShowUtils.vibrate(requireContext())
            is PlayRequest -> onPlayRequest(request)
            is PrefetchRequest -> onPrefetchRequest(request.url)
            is LinkRequest -> onLinkRequest(request)
            is TriggerRequest -> toneViewModel.processTriggerFromLightShow(request.trigger)
            is ToneRequest -> toneViewModel.processToneFromLightShow(request.tid)
            is ScoreRequest -> onScoreRequest()
        }
    }

    private fun onTorchRequest(request: TorchRequest) {
        val duration = request.duration
        when {
            // Off wins over any duration. A null or INFINITE duration keeps the torch on until
            // another request, and any other value turns it on for that long.
            !request.on -> torchOff()
            duration == null || duration == TorchRequest.INFINITE -> torchOn()
            else -> torchOnForDuration(duration)
        }
    }

    private fun onStrobeRequest(request: StrobeRequest) {
        // A request without on only changes the period, which a running strobe takes at once.
        request.period?.let { strobePeriod = it }
        setStrobePeriod(strobePeriod)
        when (request.on) {
            true -> {
                // Ends a running strobe first, so two cycles never interleave.
                endStrobe()
                // A missing delay starts at once. A null or INFINITE duration strobes with no end;
                // otherwise the strobe runs for the duration, for example with a period of 50 it
                // makes 100 ms on/off cycles until the duration ends.
                val delay = request.delay ?: 0
                val duration = request.duration
                if (duration == null || duration == StrobeRequest.INFINITE.toLong()) {
                    strobe(delay.toLong())
                } else {
                    strobe(delay, duration, strobePeriod)
                }
            }
            false -> endStrobe()
            null -> Unit
        }
    }

    private fun onImageRequest(request: ImageRequest) {
        // An invisible view does not run its animation, so the fade starts from a visible view.
        imageView.visibility = View.VISIBLE
        val url = request.url
        // With a URL the new image is loaded and then animated; without one, the current image is
        // animated as it stands.
        if (url != null) {
            LightShowUtils.setImageWithAnimation(imageView, url, request.animation, request.visibilityAfter)
        } else {
            LightShowUtils.startAnimation(imageView, request.animation, request.visibilityAfter)
        }
    }

    private fun onPlayRequest(request: PlayRequest) {
        val context = requireContext()
        // Only the first play since the last restore raises the volume and keeps the old value, so
        // later plays never overwrite it with an already raised level.
        if (previousVolume < 0) {
            previousVolume = VolumeUtils.adjustServiceVolume(context)
        }
        // The start time is the show's start plus the request's offset on the same clock; a show
        // started at 10000 with an offset of 2500 starts the track at 12500.
        LightShowUtils.playMp3(context, request.url, request.volume, viewModel.startTime + request.startTime, request.duration)
    }

    private fun onPrefetchRequest(url: String) {
        // The application context outlives the fragment, so the background prefetch does not hold
        // on to the fragment.
        val context = requireContext().applicationContext
        if (CUEResourcesUtils.isImage(url)) {
            LightShowUtils.prefetchImage(context, url)
        } else {
            // Non-image resources are fetched on the network executor rather than the main thread.
            AppExecutors.getInstance().networkIO().execute { CUEResourcesUtils.prefetch(context, url) }
        }
    }

    private fun onLinkRequest(request: LinkRequest) {
        val lightShow = viewModel.lightShow
        // The confirmation dialog needs the current show; without a show, or when the request asks
        // for no dialog, the link opens directly.
        if (request.showDialog && lightShow != null) {
            LightShowUtils.presentURLRedirectAlert(requireContext(), request.uri, lightShow)
        } else {
            // If prepareIntent returns null, nothing opens.
            IntentUtils.prepareIntent(request.uri.toString(), null)?.let { startActivity(it) }
        }
    }

    private fun onScoreRequest() {
        // If the data, the show or the show's service is missing, the score request is dropped
        // without a message.
        val data = cueData ?: return
        val lightShow = viewModel.lightShow ?: return
        val service = lightShow.service ?: return
        // Stored now because the winner result arrives later, through the observer set up in
        // onViewCreated.
        winnerMessage = lightShow.winnerMessage
        scoreViewModel.submitRndScore(data, service, false, 1)
    }

    private fun cancelLightShow() {
        // The order is: reset the show, tell the tone view model the user ended it, then stop the
        // strobe and torch and hide any winner text, so nothing keeps flashing after close.
        viewModel.resetLightShow()
        toneViewModel.onLightShowCanceledByUser()
        endStrobe()
        torchOff()
        winnerText.visibility = View.GONE
        setRunning(false)
    }

    /**
     * Running shows the show with its close button; idle shows the listening text, the
     * instructions link and the sections, on a black screen.
     */
    private fun setRunning(isRunning: Boolean) {
        running = isRunning
        idleView.visibility = if (isRunning) View.GONE else View.VISIBLE
        closeButton.visibility = if (isRunning) View.VISIBLE else View.GONE
        // Going idle also clears the image, so the next show starts from an empty view.
        if (!isRunning) {
            showView.setBackgroundColor(Color.BLACK)
            imageView.setImageDrawable(null)
        }
        // Called after running is set, so anything it reads through isRunning sees the new value.
        onRunningChanged()
    }

    /**
     * Lists the sections named by the shows' flashes, if any, with the stored one selected; a
     * choice is stored at once.
     */
    private fun showSections(cueData: CUEData) {
        // Sections are gathered from every flash of every show, then deduplicated and sorted; for
        // example, values b, a and a, c give a, b, c. Data without services gives an empty list,
        // which hides the list view.
        val sections = cueData.services?.lightShows.orEmpty()
            .flatMap { lightShow -> lightShow.sequence.flatMap { it.sections } }
            .distinct()
            .sorted()
        sectionsList.visibility = if (sections.isEmpty()) View.GONE else View.VISIBLE
        val settings = CUESettings.get(requireContext())
        // Every data update makes a new adapter and a new observer, replacing the list's adapter.
        val adapter = CUESectionsSelectorAdapter(requireContext(), sections.toTypedArray())
        // indexOf gives -1 when the stored section is not among these.
        adapter.selected = sections.indexOf(settings.section)
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Fires on a full change of the adapter, and stores the item at the selected index as
            // the new section.
            override fun onChanged() {
                settings.section = adapter.getItem(adapter.selected)
            }
        })
        sectionsList.adapter = adapter
    }

    companion object {
        /**
         * Half an on/off strobe cycle in ms until a request sets another.
         */
        private const val DEFAULT_STROBE_PERIOD = 50

        @Keep
        @JvmStatic
        fun newInstance(): CUELightShowFragment = CUELightShowFragment()
    }
}
