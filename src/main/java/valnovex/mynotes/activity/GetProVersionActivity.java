/*
 * Offers the pro version on one screen: tapping the purchase button calls AppStore.purchase with
 * the pro product id and writes into the result text view whether it returned true.
 */
package valnovex.mynotes.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import valnovex.mynotes.R;
import valnovex.mynotes.stubs.AppStore;
import valnovex.mynotes.utils.ProtectUtils;

/**
 * Says what the pro version adds; the purchase button asks the app store and shows its answer.
 */
public class GetProVersionActivity extends AppCompatActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, GetProVersionActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_pro_version);

        final TextView resultTextView = findViewById(R.id.purchase_result_text_view);
        findViewById(R.id.purchase_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call returns its answer directly, so the text is set right after it within
                // the same click.
                boolean paid = AppStore.purchase(GetProVersionActivity.this, ProtectUtils.PRO_PRODUCT_ID);
                resultTextView.setText(paid ? R.string.get_pro_purchased : R.string.get_pro_not_completed);
            }
        });
    }
}
