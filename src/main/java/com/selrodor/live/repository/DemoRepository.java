/*
 * Picks a demo trigger symbol for a service type. Off the main thread, it then prefetches that
 * service's resources before handing the symbol back. In prepareDemoBundle, getTrigger chooses the
 * symbol, getService finds the first service of that type whose triggers include it, and
 * hasTrigger does the symbol match. prefetchServiceResources then collects that service's URLs and
 * downloads them. The caller sees the result once, through a SingleLiveEvent.
 */
package com.selrodor.live.repository;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETrigger;
import com.selrodor.live.model.CUETriggerable;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.cue.CUECacheUtils;
import com.selrodor.live.utils.cue.CUELogger;
import com.selrodor.live.viewmodel.base.SingleLiveEvent;

import java.util.List;
import java.util.Set;

public class DemoRepository {

	public static final String TAG = "DemoRepository";

	public final Context mContext;

	public DemoRepository(Context context) {
		// Keeps the application context, so the repository does not hold on to an activity.
		mContext = context.getApplicationContext();
	}

	@NonNull
	public LiveData<String> prepareDemoBundle(@NonNull final DemoTriggerBundle bundle) {
		final CUEData cueData = bundle.mCueData;
		final int type = bundle.mType;

		// Written from the worker thread, so values go in through postValue.
		final SingleLiveEvent<String> result = new SingleLiveEvent<>();

		// The posted value comes only after prefetching returns, so an observer that receives a
		// symbol can count on the download step having run.
		AppExecutors.getInstance().networkIO().execute(new Runnable() {
			@Override
			public void run() {
				String trigger = getTrigger(cueData, type);

				CUELogger.INSTANCE.i(TAG, "Prepare demo: " + trigger, null);

				// There is no trigger, so post null.
				if (trigger == null) {
					result.postValue(null);
					return;
				}

				// Prefetch all the service files
				prefetchServiceResources(cueData, type, trigger);

				// Post the trigger whose resources were prefetched.
				result.postValue(trigger);
			}
		});

		return result;
	}

	// Types: 2 - light show, 3 - selfie cam, 4 - trivia.
	@Nullable
	public final String getTrigger(@NonNull CUEData cueData, int type) {
		String trigger;

		// A symbol from the data wins. When it is null, the matching bundled _03 string is used,
		// so types 2, 3 and 4 never yield null and any other type does.
		switch (type) {
			case 2:
				trigger = cueData.getDemoTriggerLightShow();

				if (trigger != null)
					return trigger;
				else
					return mContext.getString(R.string.cue_demo_ls_trigger_03);
			case 3:
				trigger = cueData.getDemoTriggerSelfieCam();

				if (trigger != null)
					return trigger;
				else
					return mContext.getString(R.string.cue_demo_sc_trigger_03);
			case 4:
				trigger = cueData.getDemoTriggerTrivia();

				if (trigger != null)
					return trigger;
				else
					return mContext.getString(R.string.cue_demo_trivia_trigger_03);
			default:
				return null;
		}
	}

	@NonNull
	public final String getTriggerFallback(@NonNull CUEData cueData, int type) {
		// Reads only bundled strings, never the data. Unknown types fall back to the light-show
		// string, so the result is never null.
		switch (type) {
			case 2:
				return mContext.getString(R.string.cue_demo_ls_trigger_03);
			case 3:
				return mContext.getString(R.string.cue_demo_sc_trigger_03);
			case 4:
				return mContext.getString(R.string.cue_demo_trivia_trigger_03);
			default:
				return mContext.getString(R.string.cue_demo_ls_trigger_03);
		}
	}

	@Nullable
	public final CUETriggerable getService(@NonNull CUEData cueData, int type, @NonNull String trigger) {
		CUEServices cueServices = cueData.getServices();
		// A null services object, a null list or no match all give null.
		if (cueServices == null) return null;

		List<? extends CUETriggerable> cueTriggerables;

		switch (type) {
			case 2:
				cueTriggerables = cueServices.getLightShows();
				break;
			case 3:
				cueTriggerables = cueServices.getSelfieCams();
				break;
			case 4:
				cueTriggerables = cueServices.getTriviaGames();
				break;
			default:
				return null;
		}

		if (cueTriggerables == null) return null;

		for (CUETriggerable cueTriggerable : cueTriggerables) {
			// Returns the first service, in list order, that carries the symbol; later services
			// with the same symbol are never reached.
			if (hasTrigger(cueTriggerable.getService(), trigger))
				return cueTriggerable;
		}

		return null;
	}

	public final boolean hasTrigger(@NonNull CUEService service, @NonNull String trigger) {
		CUETrigger[] triggers = service.getTriggers();

		// Symbols must match exactly, case included.
		for (CUETrigger t : triggers) {
			if (t.getSymbol().equals(trigger))
				return true;
		}

		return false;
	}

	public final void prefetchServiceResources(@NonNull CUEData cueData, int type, @NonNull String trigger) {
		CUELogger.INSTANCE.i(TAG, "Loading resources for a demo: " + trigger, null);

		// When no service matches, null fails every instanceof check and the method returns
		// without downloading anything.
		CUETriggerable cueService = getService(cueData, type, trigger);
		Set<String> urls;

		if (cueService instanceof LightShow) {
			urls = CUECacheUtils.prefetchLS(mContext, (LightShow) cueService);
		} else if (cueService instanceof SelfieCam) {
			urls = CUECacheUtils.prefetchSelfieCam(mContext, (SelfieCam) cueService);
		} else if (cueService instanceof TriviaGame) {
			urls = CUECacheUtils.prefetchTrivia(mContext, (TriviaGame) cueService);
		} else {
			return;
		}

		// The remote URLs that the type-specific call collected are downloaded here.
		CUECacheUtils.prefetchResources(mContext, urls);
	}

	/**
	 * Input for prepareDemoBundle: the data to search, and a type code that getTrigger maps to a
	 * symbol for 2, 3 or 4. Any other code makes the result null.
	 */
	@SuppressWarnings("WeakerAccess")
	public static class DemoTriggerBundle {

		@NonNull
		public final CUEData mCueData;

		public final int mType;

		public DemoTriggerBundle(@NonNull CUEData cueData, int type) {
			mCueData = cueData;
			mType = type;
		}
	}
}
