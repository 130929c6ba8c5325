/*
 * Small stand-in for the com.goodiebag:pinview library, which no package registry serves. It is
 * written from this app's calls only: a row of one-digit boxes with setPinLength and getValue.
 */
package com.goodiebag.pinview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A horizontal row of one-character numeric EditTexts. Filling a box moves the focus to the next
 * one.
 */
public class Pinview extends LinearLayout {

    private static final int DEFAULT_PIN_LENGTH = 4;
    private static final int BOX_SIZE_DP = 40;
    private static final int BOX_MARGIN_DP = 4;

    public Pinview(Context context) {
        this(context, null);
    }

    public Pinview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setPinLength(DEFAULT_PIN_LENGTH);
    }

    /**
     * Replaces the boxes with pinLength empty ones.
     */
    public void setPinLength(int pinLength) {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        int size = Math.round(BOX_SIZE_DP * density);
        int margin = Math.round(BOX_MARGIN_DP * density);
        for (int i = 0; i < pinLength; i++) {
            final EditText box = new EditText(getContext());
            box.setInputType(InputType.TYPE_CLASS_NUMBER);
            box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            box.setGravity(Gravity.CENTER);
            final int index = i;
            box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 1 && index + 1 < getChildCount()) {
                        getChildAt(index + 1).requestFocus();
                    }
                }
            });
            LayoutParams params = new LayoutParams(size, LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, 0, margin, 0);
            addView(box, params);
        }
    }

    /**
     * The digits typed so far, box by box.
     */
    public String getValue() {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < getChildCount(); i++) {
            value.append(((EditText) getChildAt(i)).getText());
        }
        return value.toString();
    }
}
