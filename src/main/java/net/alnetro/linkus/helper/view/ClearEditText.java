/*
 * Text field that shows a clear icon in its right compound-drawable slot while it has focus and
 * holds text, and empties itself when that icon is tapped. Focus and text-change callbacks toggle
 * the icon. The touch handler tests the tap position against the icon's area only while the icon
 * is shown, then notifies an optional clear listener.
 */
package net.alnetro.linkus.helper.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import net.alnetro.linkus.helper.AppResources;

/**
 * 自定义带清空功能的编辑框
 */

public class ClearEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {

    public interface OnClearListener {
        void onClear(View widget);
    }

    private Drawable clearIcon;
    private OnClearListener clearListener;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }

    private void initView() {
        // Index 2 is the right drawable; one set in XML is kept, otherwise a default icon is
        // loaded.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(AppResources.drawable.common_input_clear);
        }

        // setCompoundDrawables draws with the drawable's own bounds, so they are set to the
        // intrinsic size first; otherwise the icon would have zero size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);

        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The right slot is non-null only while the icon is visible, so taps are ignored when it
        // is hidden; checking ACTION_UP clears on release.
        if (getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP) {
            // The hit area is the icon's width just inside the right padding; e.g. width 400,
            // padding 16 and icon 48 accept 336 < x < 384.
            boolean touchable = event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth())
                    && (event.getX() < ((getWidth() - getPaddingRight())));

            if (touchable) {
                this.setText("");
                if (clearListener != null) {
                    clearListener.onClear(this);
                }
            }
        }

        // The event still reaches EditText, so cursor placement and focus behave as usual.
        return super.onTouchEvent(event);

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Gaining focus shows the icon only if there is text; losing focus always hides it.
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    protected void setClearIconVisible(boolean visible) {
        // The other three compound drawables are passed through unchanged.
        Drawable right = visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Changes made while unfocused, such as setText from code, leave the icon as it was.
        if (hasFocus()) {
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void setmOnClearIconClickListener(OnClearListener clearListener) {
        this.clearListener = clearListener;
    }
}
