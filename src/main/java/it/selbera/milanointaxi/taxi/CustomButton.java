/*
 * A Button subclass whose four constructors each call Customize after the superclass constructor,
 * giving one place for shared setup; that method's body is empty.
 */
package it.selbera.milanointaxi.taxi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {

    public CustomButton(Context context) {
        super(context);
        Customize();
    }

    /**
     * The four-argument superclass constructor needs API level 21 or later.
     */
    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Customize();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Customize();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Customize();
    }

    private void Customize()
    {
    }
}
