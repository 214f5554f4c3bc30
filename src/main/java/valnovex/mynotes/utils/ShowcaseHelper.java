/*
 * Registers tips against views and shows them as popups one at a time. add queues them in order,
 * showNext picks the first tip whose view is set and whose key is not yet true in the
 * ShowcaseHelper preferences, and show posts the popup onto that view. mTooltipsCounter blocks
 * further showNext calls until clearTooltipsCounter resets it.
 */
package valnovex.mynotes.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Tutorial tips, each shown once ever next to its view: at most one per clearTooltipsCounter.
 * A shown tip is remembered in SharedPreferences under its key.
 */
public class ShowcaseHelper {
    private static final String PREFS_NAME = "ShowcaseHelper";
    /**
     * Milliseconds before an untouched tip closes by itself.
     */
    private static final int TIP_DURATION = 5000;

    private static class Tip {
        View mView;
        int mStringResId;
        String mKey;
        int mGravity;
    }

    private final Activity mActivity;
    private final List<Tip> mTips = new ArrayList<>();
    /**
     * Tips picked since the last clearTooltipsCounter; any value above 0 makes showNext return at
     * once.
     */
    private int mTooltipsCounter = 0;

    public ShowcaseHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Gravity.TOP shows the tip above the view, anything else below it.
     */
    public void add(View view, int stringResId, String key, int gravity) {
        Tip tip = new Tip();
        tip.mView = view;
        tip.mStringResId = stringResId;
        tip.mKey = key;
        tip.mGravity = gravity;
        mTips.add(tip);
    }

    public void clearTooltipsCounter() {
        mTooltipsCounter = 0;
    }

    public void showNext() {
        if (mTooltipsCounter > 0) {
            return;
        }

        for (Tip tip : mTips) {
            // Tips with a null view are skipped, and a second tip that shares an already shown key
            // counts as shown.
            if (!Utils.isNull(tip.mView) && !mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(tip.mKey, false)) {
                // Counted before the posted show runs, so even a tip that is later dropped blocks
                // the next one until the counter is cleared.
                mTooltipsCounter++;
                show(tip);
                return;
            }
        }
    }

    /**
     * Posted, as the view gets its window only after the activity's resume. A tap or a touch
     * outside closes the tip, else it closes by itself.
     */
    private void show(final Tip tip) {
        final View anchor = tip.mView;
        anchor.post(new Runnable() {
            @Override
            public void run() {
                // Returning here leaves the key unset, so the same tip is picked again after the
                // next clear.
                if (mActivity.isFinishing() || !anchor.isAttachedToWindow()) {
                    return;
                }

                TextView textView = new TextView(mActivity);
                textView.setText(tip.mStringResId);
                textView.setTextColor(Color.WHITE);
                textView.setBackgroundColor(Color.DKGRAY);
                int padding = DpToPxAndPxToDpUtils.convertDpToPixel(8);
                textView.setPadding(padding, padding, padding, padding);

                final PopupWindow popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setOutsideTouchable(true);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                });

                // Measures the popup before showing it so its height is known. For a TOP tip with
                // a 48 px anchor and a 60 px popup the offset is -108, which lifts it above the
                // view.
                textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int yOffset = tip.mGravity == Gravity.TOP ? -(anchor.getHeight() + textView.getMeasuredHeight()) : 0;
                popup.showAsDropDown(anchor, 0, yOffset);

                // The key is stored as soon as the popup is up, whether or not the user reads it.
                mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(tip.mKey, true).apply();

                anchor.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (popup.isShowing() && anchor.isAttachedToWindow()) {
                            popup.dismiss();
                        }
                    }
                }, TIP_DURATION);
            }
        });
    }
}
