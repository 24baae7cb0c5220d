/*
 * Maps small integer typeface types to font asset paths kept in string resources, loads each font
 * once and caches it, then applies it to text views, menu items, paints or spannable text. Types
 * come from a typeface_type attribute, read from layout attributes or a style, or are passed in
 * directly; type NONE means leave the current font untouched. Every apply path goes through
 * getTypeface, which checks the static FONTS cache first and only on a miss reads the path
 * resource and loads the asset.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.collection.SparseArrayCompat;

import com.selrodor.live.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class TypefaceUtils {


    /**
     * Type ids stored in the typeface_type attribute; NONE is 0 and TRIVIA_SCORE is 9, the bounds
     * resolveTypefaceType checks against.
     */
    public static final int TYPEFACE_TYPE_NONE                  = 0;
    public static final int TYPEFACE_TYPE_PREF                  = 1;
    public static final int TYPEFACE_TYPE_PREF_SECONDATY        = 2;
    public static final int TYPEFACE_TYPE_LISTENING_LABEL       = 3;
    public static final int TYPEFACE_TYPE_DIRECTIONS_LABEL      = 4;
    public static final int TYPEFACE_TYPE_SCOREBOARD_BOARD      = 5;
    public static final int TYPEFACE_TYPE_INFO_BOLD             = 6;
    public static final int TYPEFACE_TYPE_INFO                  = 7;
    public static final int TYPEFACE_TYPE_INFO_ITALIC           = 8;
    public static final int TYPEFACE_TYPE_TRIVIA_SCORE          = 9;

    /**
     * SOURCE retention keeps this annotation for lint checks on int parameters only; nothing of it
     * exists at run time.
     */
    @IntDef ({
            TYPEFACE_TYPE_NONE,
            TYPEFACE_TYPE_PREF,
            TYPEFACE_TYPE_PREF_SECONDATY,
            TYPEFACE_TYPE_LISTENING_LABEL,
            TYPEFACE_TYPE_DIRECTIONS_LABEL,
            TYPEFACE_TYPE_SCOREBOARD_BOARD,
            TYPEFACE_TYPE_INFO_BOLD,
            TYPEFACE_TYPE_INFO,
            TYPEFACE_TYPE_INFO_ITALIC,
            TYPEFACE_TYPE_TRIVIA_SCORE
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface TypefaceType {}

    /**
     * String resource ids whose values are font asset paths, not the paths themselves.
     */
    public static final int TYPEFACE_PREF                 = R.string.cue_font_pref;
    public static final int TYPEFACE_PREF_SECONDATY       = R.string.cue_font_scoreboardFont;
    public static final int TYPEFACE_LISTENING_LABEL      = R.string.cue_font_prefListeningLabelFont;
    public static final int TYPEFACE_DIRECTIONS_LABEL     = R.string.cue_font_directionsLabelFont;
    /**
     * Same resource as TYPEFACE_PREF_SECONDATY, so the PREF_SECONDATY and SCOREBOARD_BOARD types
     * read the same path.
     */
    public static final int TYPEFACE_SCOREBOARD_BOARD     = TypefaceUtils.TYPEFACE_PREF_SECONDATY;
    public static final int TYPEFACE_INFO_BOLD            = R.string.cue_font_infoFontBold;
    public static final int TYPEFACE_INFO                 = R.string.cue_font_infoFontReg;
    public static final int TYPEFACE_INFO_ITALIC          = R.string.cue_font_infoFontItalics;
    public static final int TYPEFACE_TRIVIA_SCORE         = R.string.cue_font_triviaScore;

    /**
     * FONTS starts empty and is filled lazily by getTypeface; both maps are static, so they are
     * shared by every context, and nothing in this class removes entries.
     */
    public static final SparseArrayCompat<Integer> TYPEFACE_PATHS;
    public static final SparseArrayCompat<Typeface> FONTS;
    static {
        TYPEFACE_PATHS = new SparseArrayCompat<>();
        TYPEFACE_PATHS.put(TYPEFACE_TYPE_PREF, TYPEFACE_PREF);
        TYPEFACE_PATHS.put(TYPEFACE_TYPE_PREF_SECONDATY, TYPEFACE_SCOREBOARD_BOARD);
        TYPEFACE_PATHS.put(TYPEFACE_TYPE_LISTENING_LABEL, TYPEFACE_LISTENING_LABEL);
        TYPEFACE_PATHS.put(TYPEFACE_TYPE_DIRECTIONS_LABEL, TYPEFACE_DIRECTIONS_LABEL);
        // Although this entry and the PREF_SECONDATY entry give the same path, FONTS caches by
        // type, so each of the two types loads and holds its own Typeface.
        TYPEFACE_PATHS.put(TYPEFACE_TYPE_SCOREBOARD_BOARD, TYPEFACE_SCOREBOARD_BOARD);
        TYPEFACE_PATHS.put(TYPEFACE_TYPE_INFO_BOLD, TYPEFACE_INFO_BOLD);
        TYPEFACE_PATHS.put(TYPEFACE_TYPE_INFO, TYPEFACE_INFO);
        TYPEFACE_PATHS.put(TYPEFACE_TYPE_INFO_ITALIC, TYPEFACE_INFO_ITALIC);
        TYPEFACE_PATHS.put(TYPEFACE_TYPE_TRIVIA_SCORE, TYPEFACE_TRIVIA_SCORE);

        FONTS = new SparseArrayCompat<>();
    }

    public static void apply(TextView textView, AttributeSet set) {
        @TypefaceType int type;
        TypedArray ta = textView.getContext().obtainStyledAttributes(set, R.styleable.TextTypefaceStyle);
        // An unset attribute falls back to PREF, so a view without typeface_type still gets the
        // PREF font rather than none.
        type = ta.getInteger(R.styleable.TextTypefaceStyle_typeface_type, TYPEFACE_TYPE_PREF);
        ta.recycle();
        apply(textView, type);
    }

    public static void applyFromStyle(TextView textView, @StyleRes int style) {
        @TypefaceType int type;
        // Same lookup as above, but the attribute comes from a style resource instead of layout
        // attributes.
        TypedArray ta = textView.getContext().obtainStyledAttributes(style, R.styleable.TextTypefaceStyle);
        type = ta.getInteger(R.styleable.TextTypefaceStyle_typeface_type, TYPEFACE_TYPE_PREF);
        ta.recycle();
        apply(textView, type);
    }

    public static void apply(TextView textView, @TypefaceType int type) {
        // In the layout editor preview no font is loaded, so the view keeps its default typeface.
        if (textView.isInEditMode()) {
            return;
        }

        if (type == TYPEFACE_TYPE_NONE) {
            return;
        }

        Typeface typeface = getTypeface(textView.getContext(), type);
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }

    public static void apply(@NonNull Context context, @NonNull MenuItem item, @TypefaceType int type) {
        if (type == TYPEFACE_TYPE_NONE) {
            return;
        }

        Typeface typeface = getTypeface(context, type);
        if (typeface != null) {
            // The title is copied into a new SpannableString and set back, replacing the item's
            // title with a styled copy.
            SpannableString ss = new SpannableString(item.getTitle());
            // INCLUSIVE_INCLUSIVE lets the span grow over text inserted at either end of the
            // title.
            ss.setSpan(new TypefaceSpan(typeface), 0, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            item.setTitle(ss);
        }
    }

    public static void apply(Context context, Paint paint, @TypefaceType int type) {
        if (type == TYPEFACE_TYPE_NONE) {
            return;
        }

        Typeface typeface = getTypeface(context, type);
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
    }

    /**
     * Always returns a new SpannableString copy of cs; the span is added only when the type is not
     * NONE and a typeface was found, otherwise the copy is plain.
     */
    public static Spannable apply(Context context, CharSequence cs, @TypefaceType int type) {
        SpannableString ss = new SpannableString(cs);
        if (type == TYPEFACE_TYPE_NONE) {
            return ss;
        }

        TypefaceSpan span = getSpan(context, type);
        if (span == null) {
            return ss;
        }

        // EXCLUSIVE_EXCLUSIVE, unlike the menu title, keeps text later inserted at either edge
        // outside the span.
        ss.setSpan(
                span,
                0,
                ss.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        return ss;
    }

    @Nullable
    public static TypefaceSpan getSpan(Context context, @TypefaceType int type) {
        Typeface typeface = getTypeface(context, type);
        return typeface != null ? new TypefaceSpan(typeface) : null;
    }

    @Nullable
    public static Typeface getTypeface(@NonNull Context context, @TypefaceType int type) {
        if (type == TYPEFACE_TYPE_NONE) {
            return null;
        }

        // A cache hit returns at once; on a miss, e.g. the first request for type 6, the string
        // resource mapped to 6 gives the asset path, the font is loaded from assets and stored
        // under 6 for later calls.
        Typeface typeface = FONTS.get(type);
        if (typeface == null) {
            String path = context.getString(TYPEFACE_PATHS.get(type));
            typeface = Typeface.createFromAsset(context.getAssets(), path);
            FONTS.put(type, typeface);
        }

        return typeface;
    }

    /**
     * Values below NONE or above TRIVIA_SCORE become NONE, e.g. -1 gives 0. Values in range pass
     * through unchanged.
     */
    public static int resolveTypefaceType(@TypefaceType int type) {
        if (type < TYPEFACE_TYPE_NONE || type > TYPEFACE_TYPE_TRIVIA_SCORE) {
            return TYPEFACE_TYPE_NONE;
        }

        return type;
    }
}
