// Stand-in for the Facebook SDK's LoginButton: a plain button; the app sets its click listener.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LoginButton extends Button {

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
