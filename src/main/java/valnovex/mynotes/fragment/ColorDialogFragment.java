/*
 * Builds an AlertDialog whose view holds one square swatch per COLORS entry; tapping a swatch sets
 * mColor and redraws the frames through updateColorUI. Subclasses change the dialog through the
 * getTitleResId, initControls, updateColorUI and getResultIntent hooks. initControls runs after
 * the swatches exist and before the first redraw. On OK, the result intent goes straight to the
 * target fragment's onActivityResult with RESULT_OK, not through the activity.
 */
package valnovex.mynotes.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import valnovex.mynotes.R;
import valnovex.mynotes.utils.DpToPxAndPxToDpUtils;
import valnovex.mynotes.utils.Utils;

/**
 * Picks the note's background colour; OK answers the target fragment with "Color" and "SaveAsDefault".
 */
public class ColorDialogFragment extends DialogFragment {
    private static final int[] COLORS = {0xFFFFFFFF, 0xFFFFF59D, 0xFFC5E1A5, 0xFF90CAF9, 0xFFF48FB1, 0xFF9E9E9E, 0xFFD32F2F, 0xFF000000};

    /**
     * The picked colour; while it is null, no swatch is framed as chosen.
     */
    protected Integer mColor;
    protected CheckBox mAsDefaultCheckBox;
    private LinearLayout mSwatchesFrame;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_color, null);
        mAsDefaultCheckBox = view.findViewById(R.id.as_default_check_box);
        // A missing ShowAdditionalControls argument reads as null, which doesn't equal
        // Boolean.TRUE, so the check box stays hidden.
        mAsDefaultCheckBox.setVisibility(Boolean.TRUE.equals(requireArguments().getSerializable("ShowAdditionalControls")) ? View.VISIBLE : View.GONE);
        mSwatchesFrame = view.findViewById(R.id.color_swatches_frame);
        // Each swatch is 32 dp square with a margin of an eighth of that on every side; if size
        // comes to 64 px, each margin is 8 px.
        int size = DpToPxAndPxToDpUtils.convertDpToPixel(32);
        // Swatches are added in COLORS order, so updateColorUI finds the swatch for COLORS[i] as
        // child i of the frame.
        for (final int color : COLORS) {
            View swatch = new View(getContext());
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mColor = color;
                    updateColorUI();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 8, size / 8, size / 8, size / 8);
            mSwatchesFrame.addView(swatch, params);
        }
        // initControls must run before the first updateColorUI, because a subclass may set mColor
        // or the views its own updateColorUI uses.
        initControls(view);
        updateColorUI();
        return new AlertDialog.Builder(requireContext())
                .setTitle(getTitleResId())
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = getResultIntent();
                        // Nothing is sent when the hook returns null or no target fragment is set;
                        // the dialog closes either way.
                        if (!Utils.isNull(intent) && !Utils.isNull(getTargetFragment())) {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    protected int getTitleResId() {
        return R.string.color_dialog_title;
    }

    /**
     * Sets up the controls of a subclass.
     */
    protected void initControls(View view) {
    }

    /**
     * The chosen swatch gets a thick blue frame.
     */
    protected void updateColorUI() {
        for (int i = 0; i < COLORS.length; i++) {
            // Boxing COLORS[i] and calling equals keeps a null mColor from throwing; a null colour
            // simply matches nothing.
            boolean selected = Integer.valueOf(COLORS[i]).equals(mColor);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(COLORS[i]);
            shape.setStroke(DpToPxAndPxToDpUtils.convertDpToPixel(selected ? 4 : 1), selected ? 0xFF2196F3 : Color.GRAY);
            mSwatchesFrame.getChildAt(i).setBackground(shape);
        }
    }

    /**
     * Null, so nothing is answered, until a colour is picked.
     */
    protected Intent getResultIntent() {
        return Utils.isNull(mColor) ? null : new Intent().putExtra("Color", mColor).putExtra("SaveAsDefault", mAsDefaultCheckBox.isChecked());
    }
}
