/*
 * Reuses the colour dialog for font settings. initControls loads the font colour and size from the
 * arguments and shows the check box, the preview text and the size seek bar. The updateColorUI
 * override also resizes and recolours the preview. OK always returns an intent, so the target
 * fragment is answered even when no swatch was tapped.
 */
package valnovex.mynotes.fragment;

import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import valnovex.mynotes.R;
import valnovex.mynotes.utils.Utils;

/**
 * Picks the note's font size and colour; OK answers the target fragment with "FontColor",
 * "FontSize" and "FontSetAsDefaults". A font colour of null or 0 is the default one.
 */
public class FontAndColorDialogFragment extends ColorDialogFragment {
    /**
     * The seek bar holds the size minus this offset: a FontSize argument of 16 sets progress 6,
     * and progress 6 gives back 16 sp.
     */
    private static final int MIN_FONT_SIZE = 10;

    private TextView mPreviewTextView;
    private SeekBar mSizeSeekBar;

    @Override
    protected int getTitleResId() {
        return R.string.font_dialog_title;
    }

    @Override
    protected void initControls(View view) {
        mColor = (Integer) requireArguments().getSerializable("FontColor");
        // Shown here whatever the ShowAdditionalControls argument says.
        mAsDefaultCheckBox.setVisibility(View.VISIBLE);
        mPreviewTextView = view.findViewById(R.id.font_preview_text_view);
        mPreviewTextView.setVisibility(View.VISIBLE);
        mSizeSeekBar = view.findViewById(R.id.font_size_seek_bar);
        mSizeSeekBar.setVisibility(View.VISIBLE);
        mSizeSeekBar.setProgress((Integer) requireArguments().getSerializable("FontSize") - MIN_FONT_SIZE);
        mSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Redraws the swatches and the preview on every progress change, so the preview
                // follows the bar while it is dragged.
                updateColorUI();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    protected void updateColorUI() {
        super.updateColorUI();
        mPreviewTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, MIN_FONT_SIZE + mSizeSeekBar.getProgress());
        // With no colour or a colour of 0, the preview keeps the colour it already had.
        if (!Utils.isNull(mColor) && mColor != 0) {
            mPreviewTextView.setTextColor(mColor);
        }
    }

    @Override
    protected Intent getResultIntent() {
        // FontColor may be null when none was given in the arguments and no swatch was tapped.
        return new Intent().putExtra("FontColor", mColor)
                .putExtra("FontSize", MIN_FONT_SIZE + mSizeSeekBar.getProgress())
                .putExtra("FontSetAsDefaults", mAsDefaultCheckBox.isChecked());
    }
}
