// Stand-in for PayU's payment screen (PayU sample UI PayUBaseActivity), not published: no payment
// can be made, so it answers at once that nothing was paid.
package com.payu.payuui.Activity;

import android.app.Activity;
import android.os.Bundle;

public class PayUBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
