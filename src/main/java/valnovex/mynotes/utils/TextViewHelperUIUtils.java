/*
 * Helpers that animate or set text on views. Each method returns without doing anything when its
 * view, or its context, is null. blink fades a view's alpha in and out, setText sets text after
 * the null check, and blinkRedColor flashes the background to red and back.
 */
package valnovex.mynotes.utils;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import valnovex.mynotes.R;

public class TextViewHelperUIUtils {

    public static void blink(TextView view)
    {
        if( Utils.isNull( view ) )
            return;

        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(600); //You can manage the blinking time with this parameter
        // анимация непрерывная перескакивает с 1 на 0
        anim.setRepeatMode(Animation.REVERSE);
        // One run plus 5 reverse-mode repeats gives six 600 ms passes, about 3.6 s, ending on a
        // fade-out.
        anim.setRepeatCount(5);
        view.startAnimation(anim);
    }

    public static void setText( TextView view, String text )
    {
        if( Utils.isNull( view ) )
            return;

        view.setText(text);
    }
    public static void blinkRedColor(View view, Context context)
    {
        if( Utils.isNull( view ) )
            return;
        if( Utils.isNull( context ) )
            return;

        int redColor = ContextCompat.getColor(context, R.color.md_red_A100);
        ObjectAnimator backgroundAnimator = null;
        // ofArgb needs API 21. Older versions get the same channel-wise color interpolation
        // through ArgbEvaluator. Color 0 is transparent, so the background goes transparent, red,
        // transparent over 400 ms and ends transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            backgroundAnimator = ObjectAnimator.ofArgb(view, "backgroundColor", 0, redColor, 0);
        else // Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
            backgroundAnimator = ObjectAnimator.ofObject( view, "backgroundColor", new ArgbEvaluator(), 0, redColor, 0);

        if( !Utils.isNull( backgroundAnimator ) ) {
            backgroundAnimator.setDuration(400);
            backgroundAnimator.start();
        }
    }
}
