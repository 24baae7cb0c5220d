/*
 * Robolectric tests for CUEActivity's Help, About and custom web-page screens, plus direct checks
 * of the link and formatting helpers in IntentUtils, GenericUtils and CUEDataUtils. The screen
 * tests start the local servers through AppScreens and open the activity on Live. They pick a
 * drawer item by its shown title with choose, then block in waitForScreen or waitUntil, because
 * loading and layout finish asynchronously. Data changes go through editData before or while the
 * activity runs. tearDown stops the controller and calls restoreData after every test. The last
 * test starts no activity and works on the application context alone.
 */
package com.selrodor.live;

import static com.selrodor.live.AppScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.selrodor.live.fragments.CUEHelpFragment;
import com.selrodor.live.fragments.CUEInfoFragment;
import com.selrodor.live.fragments.CUEWebViewFragment;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEFaq;
import com.selrodor.live.utils.GenericUtils;
import com.selrodor.live.utils.IntentUtils;
import com.selrodor.live.utils.cue.CUEDataUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Issue 10: Help, Info and the data's web pages.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpInfoWebTest {

    /**
     * Controller of the activity the current test started, kept in a field so tearDown can stop it
     * even after a failed assertion; linkAndFormattingRules never sets it, so stop receives null
     * there.
     */
    private ActivityController<CUEActivity> mController;

    /**
     * Runs after each test, passed or failed, stopping the activity before calling restoreData.
     */
    @After
    public void tearDown() throws Exception {
        stop(mController);
        restoreData();
    }

    /**
     * Expects the served data to hold exactly three FAQs, in this order, and an e-mail address.
     */
    @Test
    public void helpListsFaqsTogglesAnAnswerAndMailsSupport() throws Exception {
        startServers();
        mController = startOnLive();
        final CUEActivity activity = mController.get();
        choose(activity, "Help");
        final CUEHelpFragment help = waitForScreen(activity, CUEHelpFragment.class);
        final RecyclerView list = help.requireView().findViewById(R.id.cue_help_list);
        // Waits for the adapter count and for at least two attached rows, since row 1 is read
        // below and getChildAt only returns views already laid out.
        waitUntil("FAQ rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3 && list.getChildCount() > 1);
        final String[] titles = {"How does the light show work?", "Why does the app need the microphone?", "Who do I contact?"};
        for (int i = 0; i < titles.length; i++) {
            // Reads the adapter's own items so all three titles are checked even if not every row
            // is bound; only row 0's bound title view is checked after the loop.
            assertEquals(titles[i], ((CUEHelpFragment.FaqAdapter) list.getAdapter()).mItems[i].getTitle());
        }
        assertEquals(titles[0], text(list.getChildAt(0), R.id.cue_li_help_title));

        // the long answer shows all its lines; a tap collapses it to one line, another expands it
        final View row = list.getChildAt(1);
        final TextView body = row.findViewById(R.id.cue_li_help_body);
        // isLayoutRequested must be false before getLineCount is trusted; otherwise the count
        // could come from the layout made before the toggle.
        waitUntil("answer expanded", () -> !body.isLayoutRequested() && body.getLineCount() > 1);
        row.performClick();
        waitUntil("answer collapsed", () -> !body.isLayoutRequested() && body.getLineCount() == 1);
        row.performClick();
        waitUntil("answer expanded again", () -> !body.isLayoutRequested() && body.getLineCount() > 1);

        // The first address is the one in the served data.
        assertMail(activity, help, "events@example.com");
        // data without an address: the bundled one
        editData(data -> data.remove("email"));
        // Taken from the activity's scope, so loadData(true) reloads the edited data while Help
        // stays open.
        final CUEDataViewModel data = ViewModelProviders.of(activity).get(CUEDataViewModel.class);
        data.loadData(true);
        // Waiting for a null address ensures the reload has landed before the button is clicked
        // again.
        waitUntil("data without e-mail", () -> data.getCueData().getValue().getEmail() == null);
        // With no address in the data, the cue_support_email string resource is used.
        assertMail(activity, help, activity.getString(R.string.cue_support_email));
    }

    @Test
    public void infoShowsTheVersion() throws Exception {
        startServers();
        mController = startOnLive();
        choose(mController.get(), "About");
        final CUEInfoFragment info = waitForScreen(mController.get(), CUEInfoFragment.class);
        // Only containment is checked, so the label may add text around the version name.
        assertTrue(text(info.requireView(), R.id.cue_info_version).contains(CUESdkInfo.INSTANCE.getVERSION_NAME()));
    }

    @Test
    public void customItemLoadsItsUrlWithItsTitle() throws Exception {
        startServers();
        // The query string makes this URL differ from the first custom item's.
        final String url = "http://127.0.0.1:8765/media/event.html?tickets";
        // Appends a second customMenu entry before the activity starts, so the drawer is built
        // with it.
        editData(data -> data.getAsJsonArray("customMenu").add(JsonParser.parseString(
                "{\"title\": \"Tickets\", \"url\": \"" + url + "\"}")));
        mController = startOnLive();
        // the second custom item: its own URL, not the first one's
        choose(mController.get(), "Tickets");
        final CUEWebViewFragment web = waitForScreen(mController.get(), CUEWebViewFragment.class);
        final WebView page = web.requireView().findViewById(R.id.cue_webview);
        // The shadow records the last URL handed to the WebView, so no page has to load.
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertEquals("Tickets", text(web.requireView(), R.id.cue_toolbar_title));
    }

    @Test
    public void linkAndFormattingRules() {
        final Context context = RuntimeEnvironment.getApplication();
        // The text after "&body=" is split off into the sms_body extra and the number becomes an
        // smsto: URI; the real intent sits in the chooser's EXTRA_INTENT.
        Intent chooser = IntentUtils.prepareIntent("sms://5551234&body=Hello", "Send");
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("smsto:5551234", inner.getDataString());
        assertEquals("Hello", inner.getStringExtra("sms_body"));
        // A link without a number gives null instead of an intent, as does a mailto link without a
        // to address.
        assertNull(IntentUtils.prepareIntent("sms:", null));
        // The to value becomes the mailto address and the rest of the query stays, giving
        // mailto:address?subject=Hi.
        inner = IntentUtils.prepareIntent("mailto://?to=a@example.com&subject=Hi", null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, inner.getAction());
        assertEquals("mailto:a@example.com?subject=Hi", inner.getDataString());
        assertNull(IntentUtils.prepareIntent("mailto://?subject=Hi", null));
        // A plain http link becomes ACTION_VIEW with the URL unchanged, and the given title goes
        // into the chooser's EXTRA_TITLE.
        chooser = IntentUtils.prepareIntent("http://127.0.0.1:8765/media/event.html", "Open");
        inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, inner.getAction());
        assertEquals("http://127.0.0.1:8765/media/event.html", inner.getDataString());
        assertEquals("Open", chooser.getStringExtra(Intent.EXTRA_TITLE));

        // An empty string is passed over for the next argument.
        assertEquals("support", GenericUtils.firstNonEmpty("", "support"));

        // the data's primary colour, else (missing or unreadable) the bundled one
        final int bundled = context.getColor(R.color.cue_primary);
        // Spaces are trimmed before parsing, so " #00ff00 " gives the opaque 0xFF00FF00.
        assertEquals(0xFF00FF00, CUEDataUtils.getPrimaryColor(context, data("{\"primaryColor\": \" #00ff00 \"}")));
        assertEquals(bundled, CUEDataUtils.getPrimaryColor(context, data("{\"primaryColor\": \"pink-ish\"}")));
        assertEquals(bundled, CUEDataUtils.getPrimaryColor(context, null));

        // FAQs: trimmed, in order, without those lacking a title
        final CUEFaq[] faqs = CUEDataUtils.formatFaqs(context, new CUEFaq[]{
                new CUEFaq(" A ", " one "), null, new CUEFaq(" ", "no title"), new CUEFaq("B", null)});
        assertEquals(2, faqs.length);
        assertEquals("A|one|B|", faqs[0].getTitle() + "|" + faqs[0].getBody() + "|" + faqs[1].getTitle() + "|" + faqs[1].getBody());
    }

    /**
     * Clicks Help's more button and checks that the started intent is a chooser titled
     * cue_send_email_title, wrapping a SENDTO intent to mailto:address?subject= followed by
     * email_subject. getNextStartedActivity takes the recorded intent off the list, so each call
     * checks a fresh click.
     */
    private static void assertMail(CUEActivity activity, CUEHelpFragment help, String address) {
        help.requireView().findViewById(R.id.cue_help_more_button).performClick();
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.cue_send_email_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + address + "?subject=" + activity.getString(R.string.email_subject), mail.getDataString());
    }

    /**
     * Plain Gson mapping, so fields missing from the JSON keep their defaults.
     */
    private static CUEData data(String json) {
        return new Gson().fromJson(json, CUEData.class);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
