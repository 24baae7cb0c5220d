/*
 * Shows a list of FAQ entries and a button that opens an email to support, both filled in only
 * when the base class delivers data through onCUEDataUpdate. onCreateView inflates the layout and
 * keeps the button and list in fields, but leaves the list without an adapter. Each data update
 * then formats the FAQs, replaces the adapter and rebinds the button's click handler. onCreateView
 * therefore has to run before any data update, because the update uses both stored views.
 * FaqAdapter binds one title and body per row, and tapping a row switches its body between one
 * line and full text.
 */
package com.selrodor.live.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEFaq;
import com.selrodor.live.utils.GenericUtils;
import com.selrodor.live.utils.IntentUtils;
import com.selrodor.live.utils.cue.CUEDataUtils;

/**
 * A general help and FAQ section.
 */
@Keep
public class CUEHelpFragment extends CUEDataFragment {
    /**
     * @return a new instance of the fragment.
     */
    @Keep
    public static CUEHelpFragment newInstance() {
        return new CUEHelpFragment();
    }

    /**
     * Set in onCreateView, but its click listener is attached only in onCUEDataUpdate.
     */
    private View mHelpMoreButton;
    private RecyclerView mRecyclerView;

    @Override
    public void prepareActionBar(@NonNull ActionBar actionBar) {
        super.prepareActionBar(actionBar);
        // Runs after the base class setup, so this menu icon takes the place of any indicator set
        // there.
        actionBar.setHomeAsUpIndicator(R.drawable.cue_menu_dark);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.cue_fragment_help, container, false);

        mHelpMoreButton = root.findViewById(R.id.cue_help_more_button);
        // prepare RecycleView
        mRecyclerView = root.findViewById(R.id.cue_help_list);
        // Vertical and not reversed, so the first FAQ of the array appears at the top.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(root.getContext(),
                RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        return root;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Called on every start, not only the first, so coming back to this screen reports the
        // help item again.
        notifyFragmentShown(R.id.nav_help);
    }

    @Override
    public void onCUEDataUpdate(@NonNull CUEData cueData) {
        final String DEFAULT_SUPPORT_EMAIL = getString(R.string.cue_support_email);
        final CUEFaq[] faqs = cueData.getFaqs();
        final CUEFaq[] formattedFaqs = CUEDataUtils.formatFaqs(requireContext(), faqs);
        // The data's address is passed first, so the resource address is used as the fallback.
        final String supportEmail = GenericUtils.firstNonEmpty(cueData.getEmail(), DEFAULT_SUPPORT_EMAIL);

        // A new adapter is built on each update, so the list is rebuilt from the latest data and
        // any expanded rows go back to their layout state.
        mRecyclerView.setAdapter(new FaqAdapter(mRecyclerView.getContext(), formattedFaqs));

        // The lambda captures the address chosen in this update; the next update's
        // setOnClickListener replaces it.
        mHelpMoreButton.setOnClickListener((view) -> startActivity(IntentUtils.sendEmail(
                supportEmail,
                getString(R.string.email_subject),
                getString(R.string.cue_send_email_title)
        )));
    }

    @Override
    public int getTitle() {
        return R.string.fragment_title_help;
    }

    @Override
    public boolean onBackPressedPopToLightShow() {
        return true;
    }

    /**
     * An adapter for {@link CUEFaq} objects.
     */
    public static class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {
        public final LayoutInflater mInflater;
        /**
         * Held as given; the row count and binding read it directly.
         */
        public final CUEFaq[] mItems;

        public FaqAdapter(@NonNull Context context, CUEFaq[] items) {
            mInflater = LayoutInflater.from(context);
            mItems = items;
        }

        @NonNull
        @Override
        public FaqViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.cue_li_faq, parent, false);
            final FaqViewHolder holder = new FaqViewHolder(view);
            // Set once per created holder rather than per bind, so a recycled row keeps it and
            // toggles whatever FAQ is bound to it at that moment.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.toggle();
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull FaqViewHolder holder, int position) {
            CUEFaq faq = mItems[position];
            holder.mTitle.setText(faq.getTitle());
            holder.mBody.setText(faq.getBody());
        }

        @Override
        public int getItemCount() {
            return mItems.length;
        }

        /**
         * An internal class to provide FAQ viewholder.
         */
        public static class FaqViewHolder extends RecyclerView.ViewHolder {
            public TextView mTitle;
            public TextView mBody;

            public FaqViewHolder(@NonNull View itemView) {
                super(itemView);
                mTitle = itemView.findViewById(R.id.cue_li_help_title);
                mBody = itemView.findViewById(R.id.cue_li_help_body);
            }

            public void toggle() {
                // If the body currently wraps, for example to 4 lines, 4 > 1 makes it single-line.
                // On the next tap it shows 1 line, so setSingleLine(false) expands it again.
                // Before layout getLineCount is 0, which also expands.
                mBody.setSingleLine(mBody.getLineCount() > 1);
            }
        }
    }
}
