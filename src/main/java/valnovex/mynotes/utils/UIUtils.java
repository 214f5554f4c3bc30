/*
 * Two view helpers: one marks search matches in a TextView with colour spans, the other flashes a
 * view by fading it.
 */
package valnovex.mynotes.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class UIUtils {

    /**
     * Colours every case-insensitive match of filter. An editable text gets the spans in place, so
     * its text watchers don't run.
     */
    public static void highlightText(TextView textView, String filter, int textColor, int backgroundColor) {
        if (Utils.isNull(textView) || StringUtils.isNullOrBlank(filter) || Utils.isNull(textView.getText())) {
            return;
        }

        CharSequence text = textView.getText();
        // Text that is not spannable is copied into a SpannableString, which only appears once
        // setText runs after the loop.
        Spannable sp = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
        String s = text.toString();
        int n = filter.length();
        for (int i = 0; i + n <= s.length(); i++) {
            if (s.regionMatches(true, i, filter, 0, n)) {
                sp.setSpan(new ForegroundColorSpan(textColor), i, i + n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(new BackgroundColorSpan(backgroundColor), i, i + n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Jumps past the match so overlapping matches are not coloured twice: filter aa in
                // aaaa marks 0-2 and 2-4.
                i += n - 1;
            }
        }

        if (sp != text) {
            textView.setText(sp);
        }
    }

    public static void blinkShort(View view) {
        if (Utils.isNull(view)) {
            return;
        }

        Animation anim = new AlphaAnimation(0.2f, 1.0f);
        anim.setDuration(300);
        anim.setRepeatMode(Animation.REVERSE);
        // Three repeats with REVERSE give four 300 ms passes (in, out, in, out), 1.2 s in all.
        anim.setRepeatCount(3);
        view.startAnimation(anim);
    }
}
