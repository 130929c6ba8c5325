/*
 * EditText whose three constructors each set rounded_edittext as the background after the
 * superclass constructor has applied any XML attributes, so a background given in layout XML is
 * replaced.
 */
package com.renranor.datalock_resources;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText {

    Context mContext;

    public CustomEditText(@NonNull Context context) {
        super(context);
        mContext = context;
        setBackground(mContext.getDrawable(R.drawable.rounded_edittext));
    }

    public CustomEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setBackground(mContext.getDrawable(R.drawable.rounded_edittext));
    }

    public CustomEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        setBackground(mContext.getDrawable(R.drawable.rounded_edittext));
    }

    @NonNull
    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }
}
