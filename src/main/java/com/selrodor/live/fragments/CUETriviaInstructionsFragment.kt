/*
 * Shows a trivia game's rules, sponsor image and a countdown bar, while asking for the flashlight
 * camera type and a tone. Each CUEData update picks the first trivia game whose trigger matches
 * this fragment's tone. It fills the labels and restarts a countdown timed from the tone's
 * timestamp plus the game's rules display time. At most one countdown timer is held: it is
 * cancelled before a new one starts and when the fragment detaches. Volume is adjusted on resume
 * and restored on pause, and previousVolume carries the saved level between the two calls.
 */
package com.selrodor.live.fragments

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.IntRange
import androidx.annotation.Keep
import com.selrodor.live.R
import com.selrodor.live.analytics.CUEAnalytics
import com.selrodor.live.analytics.CUEAnalyticsEvent
import com.selrodor.live.camera.CameraUtils
import com.selrodor.live.extension.loadImage
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUETone
import com.selrodor.live.model.trivia.TriviaGame
import com.selrodor.live.utils.cue.CUESoundPool
import com.selrodor.live.utils.cue.CUEUtils
import com.selrodor.live.utils.cue.VolumeUtils

@Keep
class CUETriviaInstructionsFragment() : CUECameraFragment() {
	private lateinit var sponsorImage : ImageView
	private lateinit var titleLabel : TextView
	private lateinit var bodyRightFirstLabel : TextView
	private lateinit var bodyRightSecondLabel : TextView
	private lateinit var bodyRightThirdLabel : TextView
	private lateinit var bodyLeftFirstLabel : TextView
	private lateinit var bodyLeftSecondLabel : TextView
	private lateinit var bodyLeftThirdLabel : TextView
	internal lateinit var countDownProgressBar : ProgressBar
	internal lateinit var countDownProgressText: TextView
	private var countDownTimer : CountDownTimer? = null

	/**
	 * Stays -1 until onResume stores what adjustServiceVolume returns; onPause passes it back and
	 * keeps whatever restoreVolume returns.
	 */
	private var previousVolume: Int = -1

	@JvmField
    internal var isStrobing = false
	@JvmField
    internal var isTorchDisabled = false
	@JvmField
    internal var isEnding = false

	override fun onResume() {
		super.onResume()
        previousVolume = VolumeUtils.adjustServiceVolume(requireContext())
	}

	override fun onPause() {
        previousVolume = VolumeUtils.restoreVolume(requireContext(), previousVolume)
		super.onPause()
	}

	override fun onDetach() {
		// Cancels the countdown and stops sounds before detaching, so no timer callback or
		// playback outlives the fragment.
		resetCountDown()
		CUESoundPool.stop()
		super.onDetach()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.cue_fragment_trivia_instructions, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		sponsorImage = view.findViewById(R.id.sponsor_image)
		titleLabel = view.findViewById(R.id.instructionalview_title)
		bodyRightFirstLabel = view.findViewById(R.id.instructionalview_bodyright1)
		bodyRightSecondLabel = view.findViewById(R.id.instructionalview_bodyright2)
		bodyRightThirdLabel = view.findViewById(R.id.instructionalview_bodyright3)
		bodyLeftFirstLabel = view.findViewById(R.id.instructionalview_bodyleft1)
		bodyLeftSecondLabel = view.findViewById(R.id.instructionalview_bodyleft2)
		bodyLeftThirdLabel = view.findViewById(R.id.instructionalview_bodyleft3)
		countDownProgressBar = view.findViewById(R.id.instructionalview_progress)
		countDownProgressText = view.findViewById(R.id.instructionalview_progress_text)

		view.findViewById<View>(R.id.instructionalview_progress_container).visibility = View.VISIBLE
	}

	override fun isToneRequired(): Boolean {
		return true
	}

	override fun isRunning(): Boolean {
		return true
	}

    override fun getCameraType(): Int {
		return CameraUtils.FLASHLIGHT
	}

	override fun onCUEDataUpdate(cueData: CUEData) {
		// Set on every update, even when no trivia game matches below.
		this.isTorchDisabled = cueData.disableTriviaFlash

		// Without a game whose trigger matches the tone, the labels and the countdown stay
		// unchanged.
		val triviaGame = cueData.services?.triviaGames?.firstOrNull { CUEUtils.hasTrigger(it, tone) } ?: return

		sponsorImage.loadImage(triviaGame.sponsorImageURL)
		loadRules(triviaGame)

		val triggerDiff = CUEUtils.getTriggerOffset(triviaGame, tone.trigger, tone.detectionLatency)
		// Time left is the tone's timestamp minus now, shifted by the trigger offset, plus the
		// rules display time; for example timestamp 10,000, now 12,000, offset 500 and display
		// 8,000 give -2,000 - 500 + 8,000 = 5,500 ms.
		val duration = (tone.timestamp - System.currentTimeMillis() - triggerDiff) + triviaGame.rulesDisplayDuration
		startCountDown(duration)
	}

	override fun onBackPressedPopToLightShow(): Boolean {
		return false
	}

	private fun loadRules(triviaGame: TriviaGame) {
		// Each label takes the game's text and falls back to a bundled string resource only when
		// that value is null.
		titleLabel.text = triviaGame.rulesTitle ?: getString(R.string.trivia_game_instruction_title)
		bodyRightFirstLabel.text = triviaGame.rulesBodyRight1 ?: getString(R.string.trivia_game_instruction_01)
		bodyRightSecondLabel.text = triviaGame.rulesBodyRight2 ?: getString(R.string.trivia_game_instruction_02)
		bodyRightThirdLabel.text = triviaGame.rulesBodyRight3 ?: getString(R.string.trivia_game_instruction_03)
		bodyLeftFirstLabel.text = triviaGame.rulesBodyLeft1 ?: getString(R.string.InstructionalViewBodyLeft1)
		bodyLeftSecondLabel.text = triviaGame.rulesBodyLeft2 ?: getString(R.string.InstructionalViewBodyLeft2)
		bodyLeftThirdLabel.text = triviaGame.rulesBodyLeft3 ?: getString(R.string.InstructionalViewBodyLeft3)
	}

    private fun startCountDown(@IntRange(from = 100L) duration: Long) {
        CUEAnalytics.logEvent(requireContext(),
            CUEAnalyticsEvent.Builder(if (tone.isDemo) CUEAnalyticsEvent.EVENT_DEMO_TRIVIA else CUEAnalyticsEvent.EVENT_TRIVIA)
                .addParam(CUEAnalyticsEvent.PARAMETER_TITLE_TRIGGER, tone.trigger)
                .build()
        )

		// Cancelling first keeps a later data update from leaving two timers running on the same
		// bar.
		resetCountDown()
		// Both max and secondary progress take the full duration, narrowed from Long to Int.
		countDownProgressBar.max = duration.toInt()
		countDownProgressBar.secondaryProgress = duration.toInt()

        countDownTimer = StartCountDownTimer(duration, this).start()
	}

	private fun resetCountDown() {
		countDownTimer?.cancel()
		countDownTimer = null
	}

	companion object {

		/**
		 * Keeps the first 23 characters of the class name, so the simple name must be at least
		 * that long.
		 */
		private val TAG: String = CUETriviaInstructionsFragment::class.java.simpleName.substring(0, 23)

		internal const val COUNT_DOWN_INTERVAL = 5

		internal const val ENDING_STROBE_TIMEOUT = 3000L //3 seconds
		internal const val ENDING_TRIVIA_TIMEOUT = 5000L //5 seconds

		@JvmStatic
		fun newInstance(tone: CUETone): CUETriviaInstructionsFragment {
			val f = CUETriviaInstructionsFragment()
			val args = Bundle(1)
			// The tone travels in the arguments bundle under "cue:tone", which the framework
			// restores when it recreates the fragment through the no-argument constructor.
			args.putParcelable("cue:tone", tone)
			f.arguments = args
			return f
		}
	}
}
