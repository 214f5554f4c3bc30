/*
 * AppCompatEditText with only the constructor that layout inflation uses, and no behaviour of its
 * own.
 */
package valnovex.mynotes.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The editor's title and body field.
 */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
