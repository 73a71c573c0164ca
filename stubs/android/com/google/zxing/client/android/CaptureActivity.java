// Stand-in for the ZXing barcode scanner's CaptureActivity: the camera is a device, so the code
// is typed in a text field and OK returns it with RESULT_OK under the "rx_code" extra.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText codeEditText = new EditText(this);
        codeEditText.setSingleLine();
        layout.addView(codeEditText);

        Button okButton = new Button(this);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(view -> {
            Intent result = new Intent();
            result.putExtra("rx_code", codeEditText.getText().toString());
            setResult(RESULT_OK, result);
            finish();
        });
        layout.addView(okButton);

        setContentView(layout);
    }
}
