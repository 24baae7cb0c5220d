package com.selrodor.live.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.R;

/**
 * Custom view that shows a visual representation of the user score.
 * The score is a fixed number of digits, based on the <b>size</b> attribute.
 * A digit will be <b>0</b> if no corresponding number is present in the <b>score</b>,
 * e.g. the score is 10, the size is 4, the digit will result in 0010
 */
public class ScoreView extends LinearLayout {
    /**
     * Digit count used when the size attribute is absent or the view is built without attributes.
     */
    public static final int DEFAULT_SIZE = 4;

    public int mSize = DEFAULT_SIZE;
    public int mMaxScore;
    public int mScore;

    public TextView[] mScoreText;

    public ScoreView(Context context) {
        super(context);
        inflate(context, null);
    }

    public ScoreView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context, attrs);
    }

    public ScoreView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScoreView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context, attrs);
    }

    /**
     * Final because every constructor calls it, so a subclass override would run before that
     * subclass's fields are set. Size and layout are read before the TextView array is sized from
     * mSize.
     */
    public final void inflate(@NonNull Context context, @Nullable AttributeSet attrs) {
        int layout = R.layout.cue_view_score_view_game;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScoreView);
            mSize = ta.getInteger(R.styleable.ScoreView_size, DEFAULT_SIZE);
            layout = ta.getResourceId(R.styleable.ScoreView_layout, layout);
            ta.recycle();
        }
        setOrientation(LinearLayout.HORIZONTAL);
        mScoreText = new TextView[mSize];
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < mSize; ++i) {
            View view = inflater.inflate(layout, this, false);
            addView(view);
            // Compute max score
            mMaxScore *= 10;
            mMaxScore += 9;
            // Get TextView
            mScoreText[i] = view.findViewById(R.id.trivia_game_score_text);
        }
        // Shows all zeros at first, e.g. "0000" for size 4.
        setScore(0);
    }

    public void setScore(@IntRange(from = 0) int score) {
        // Keeps the score as given, so getScore returns it even when the display is capped at
        // mMaxScore.
        mScore = score;

        // Make sure the given score is inside the max score the view can display
        int finalScore = score > mMaxScore ? mMaxScore : score;

        String scoreString = Integer.toString(finalScore);
        int len = scoreString.length();
        // Number of leading zeros. Score 10 with size 4 gives "10", diff 2, shown as "0010".
        // Capping at mMaxScore keeps len within mSize.
        int diff = mSize - len;

        char c;
        for (int i = 0; i < mSize; ++i) {
            // If empty fill it with 0
            c = i >= diff ? scoreString.charAt(i - diff) : '0';
            mScoreText[i].setText(Character.toString(c));
        }
    }

    public int getScore() {
        return mScore;
    }
}
