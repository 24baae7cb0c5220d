/*
 * Small view helpers: one rebuilds a TextView's text so that its link spans draw without
 * underlines, and one hides the soft keyboard for a view's window.
 */
package com.selrodor.live.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class ViewUtils {

    public static void stripUnderlines(@NonNull TextView textView) {
        // The text is copied into a SpannableString so its spans can be changed, and the copy is
        // written back once every span is replaced.
        SpannableString s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            // The replacement keeps the original URL and range, so clicking the link behaves as
            // before.
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    public static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override public void updateDrawState(TextPaint ds) {
            // The parent call applies the link colour and underline, and only the underline is
            // then switched off.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    public static void hideKeyboardFrom(Context context, View view) {
        // A null view is ignored because its window token is needed to close the keyboard.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
