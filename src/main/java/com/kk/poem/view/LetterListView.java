package com.kk.poem.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.kk.poem.wyw.R;

/**
 * Side index: draws its entries top to bottom, one row each, and reports the entry of the row
 * under the finger. Null entries take a row but are not drawn; an entry may hold "\n" to break
 * its label over several lines.
 */
public class LetterListView extends View {
    private String[] letters;
    private LetterTouchListener listener;
    private Paint paint;
    private int touchedIndex = -1;

    public LetterListView(Context context) {
        super(context);
        init(context);
    }

    public LetterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LetterListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(context.getResources().getColor(R.color.view_text_minor));
        paint.setTextSize(context.getResources().getDimension(R.dimen.view_letter_text_size));
    }

    public void setListData(String[] letters) {
        this.letters = letters;
        // Resetting the row lets the first touch on the new data report its entry, even when it is
        // the same row as before.
        touchedIndex = -1;
        invalidate();
    }

    public void setOnTouchingLetterChangedListener(LetterTouchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters == null || letters.length == 0) {
            return;
        }
        // Every row gets the same share of the height. For example, a height of 520 with 26
        // entries gives rows of 20 px.
        float rowHeight = getHeight() / (float) letters.length;
        float x = getWidth() / 2f;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        for (int i = 0; i < letters.length; i++) {
            if (letters[i] == null) {
                continue;
            }
            String[] lines = letters[i].split("\n");
            // This centres the block of lines inside its row. For example, a 40 px row with two 15
            // px lines starts 5 px below the row top.
            float top = i * rowHeight + (rowHeight - lineHeight * lines.length) / 2f;
            for (int j = 0; j < lines.length; j++) {
                // drawText takes the baseline, and ascent is negative, so subtracting it puts the
                // first line's top at "top".
                canvas.drawText(lines[j], x, top + j * lineHeight - metrics.ascent, paint);
            }
        }
    }

    /**
     * Each row takes an equal share of the height; the entry of the touched row is reported once
     * each time the finger reaches a new row.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Clearing this on lift makes the next touch report its row even if it is the row
            // touched last.
            touchedIndex = -1;
            return true;
        }
        if (letters == null || letters.length == 0) {
            return true;
        }
        // For example, y 250 on a 500 px view with 26 entries gives index 13. The cast truncates
        // toward zero, so a y just above the top still maps to row 0.
        int index = (int) (event.getY() / getHeight() * letters.length);
        // Indexes outside the entries are dropped, so a finger dragged past either end reports
        // nothing.
        if (index != touchedIndex && index >= 0 && index < letters.length) {
            touchedIndex = index;
            if (listener != null) {
                // A null entry is passed on as null.
                listener.onLetterChanged(letters[index]);
            }
        }
        return true;
    }

    public interface LetterTouchListener {
        void onLetterChanged(String letter);
    }
}
