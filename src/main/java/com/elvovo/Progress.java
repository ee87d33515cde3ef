/*
 * A reusable view that inflates R.layout.progress into itself. It has a constructor for creation
 * in code and one for XML layouts, and both perform the same inflation.
 */
package com.elvovo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class Progress extends LinearLayout {
    public Progress(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.progress, this);
    }

    public Progress(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.progress, this);
    }


}
