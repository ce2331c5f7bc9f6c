// Stand-in for Material Components' floating action button (an AAR Maven cannot put on the
// class path): a plain image button that the layout inflates.
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {
    /**
     * Material's attributes, such as fabSize, go unread here.
     */
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
