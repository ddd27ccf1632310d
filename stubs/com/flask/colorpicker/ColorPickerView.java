package com.flask.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for ColorPickerView of the QuadFlask colorpicker library (not served by any registry):
 * a grid of colour swatches. Touching a swatch selects its colour and tells the listeners. An
 * initial colour that is not in the palette is shown as the first swatch.
 */
public class ColorPickerView extends View {

    private static final int COLUMNS = 6;
    /**
     * The library's view draws a colour wheel from which any colour can be picked. This stub
     * offers only these fixed swatches, plus an initial colour that is not among them.
     */
    private static final int[] PALETTE = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3,
            0xFF03A9F4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFFFC107, 0xFFFF9800,
            0xFFFF5722, 0xFF795548, 0xFF9E9E9E, 0xFF607D8B, 0xFF212121, 0xFFFFFFFF};

    private final List<OnColorSelectedListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] colors = PALETTE;
    private int selectedColor = PALETTE[0];
    private final int ringColor;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The theme's text colour: the ring shows on light, dark and black backgrounds.
        TypedArray theme = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        ringColor = theme.getColor(0, Color.BLACK);
        theme.recycle();
    }

    public void setInitialColor(int color, boolean updateListeners) {
        boolean inPalette = false;
        for (int c : PALETTE) {
            inPalette |= c == color;
        }
        colors = PALETTE;
        if (!inPalette) {
            colors = new int[PALETTE.length + 1];
            colors[0] = color;
            System.arraycopy(PALETTE, 0, colors, 1, PALETTE.length);
        }
        selectedColor = color;
        requestLayout();
        invalidate();
        if (updateListeners) {
            notifyListeners();
        }
    }

    public void addOnColorSelectedListener(OnColorSelectedListener listener) {
        listeners.add(listener);
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    private void notifyListeners() {
        for (OnColorSelectedListener listener : listeners) {
            listener.onColorSelected(selectedColor);
        }
    }

    private int rows() {
        return (colors.length + COLUMNS - 1) / COLUMNS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width == 0) {
            width = (int) (48 * COLUMNS * getResources().getDisplayMetrics().density);
        }
        setMeasuredDimension(width, resolveSize(width / COLUMNS * rows(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) COLUMNS;
        for (int i = 0; i < colors.length; i++) {
            float cx = cell * (i % COLUMNS + 0.5f);
            float cy = cell * (i / COLUMNS + 0.5f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colors[i]);
            canvas.drawCircle(cx, cy, cell * 0.35f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(cell * 0.06f);
            paint.setColor(Color.GRAY);
            canvas.drawCircle(cx, cy, cell * 0.35f, paint);
            if (colors[i] == selectedColor) {
                paint.setColor(ringColor);
                canvas.drawCircle(cx, cy, cell * 0.45f, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float cell = getWidth() / (float) COLUMNS;
            int index = (int) (event.getY() / cell) * COLUMNS + (int) (event.getX() / cell);
            if (cell > 0 && index >= 0 && index < colors.length && event.getX() < getWidth()) {
                selectedColor = colors[index];
                invalidate();
                notifyListeners();
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
