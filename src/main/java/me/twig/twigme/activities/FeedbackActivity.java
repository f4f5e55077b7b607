/*
 * Collects a free-text comment and posts it through TwigmeAPI.submitComment, with a non-cancelable
 * progress dialog shown while the call runs. onCreate sets the toolbar title and up arrow, then
 * initialize binds the submit button to submitQuery. The callback hides the dialog and reads the
 * JSON reply's "error" flag. It then either shows the server's message, or confirms success and
 * leaves through onBackPressed, which adds a slide transition.
 */
package me.twig.twigme.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity{
    /**
     * Holds this activity so the anonymous callbacks can use it as the Context for the API call
     * and for toasts.
     */
    Activity thisActivity;
    EditText commentEt;
    Button submitBtn;
    Toolbar toolbar;
    private TransparentProgressDialog transparentProgressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        thisActivity = this;
        transparentProgressDialog = new TransparentProgressDialog(this, R.drawable.progress_dialog);
        // Non-cancelable, so it stays up until the success or failure callback dismisses it.
        transparentProgressDialog.setCancelable(false);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(getResources().getString(R.string.sendFeedback));
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        // Must run after setContentView, because it looks up views in that layout.
        initialize();


    }

    private void initialize() {
        commentEt = (EditText) findViewById(R.id.query_et);
        submitBtn = (Button) findViewById(R.id.submit_query_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitQuery();
            }
        });


    }

    /**
     * Function that shows and hides the scan progress
     * @param show
     */
    private void showScanProgressDialog(boolean show) {
        if(show) {
            transparentProgressDialog.show();
        }else{
            transparentProgressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {


        super.onBackPressed();
        // Applied after super.onBackPressed has finished the activity, replacing the default exit
        // animation.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed so it gets the same exit animation; super's
        // result is still returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void submitQuery() {
        String msg;
        String email = Utils.getUsername(thisActivity);
        String username = Utils.getUsername(thisActivity);
        String comment = commentEt.getText().toString();
        // An empty comment never reaches the API; any non-empty text, even only spaces, starts the
        // request.
        if(comment.length() > 0){
            showScanProgressDialog(true);
            TwigmeAPI.submitComment(thisActivity,
                    email,
                    username,
                    comment,
                    new TwigmeAPI.IAPICallback() {
                        @Override
                        public void success(TwigmeAPI.CallResult result) {
                            // Dismissed before parsing, so the dialog is hidden even when the
                            // reply cannot be read.
                            showScanProgressDialog(false);

                            try{
                                JSONObject obj = new JSONObject(result.getResponseText());
                                // For {"error":true,"message":"..."} the server text is shown; for
                                // {"error":false} the success text is shown and the screen closes.
                                // A missing or non-boolean "error" throws, and the catch only logs
                                // it, so no toast appears.
                                boolean dataIsError = obj.getBoolean("error");
                                if(dataIsError){
                                    String message = obj.getString("message");
                                    showToast(message);

                                }else{

                                    showToast(getString(R.string.message_submission_success));
                                    onBackPressed();
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }


                        }

                        @Override
                        public void failure(TwigmeAPI.CallResult result) {
                            showScanProgressDialog(false);
                            // The screen stays open with the typed comment still in the field.
                            showToast(getString(R.string.message_submission_failed));
                        }
                    });

        }else{
            msg = getResources().getString(R.string.pleaseWriteComment);

            showToast(msg);
            return;
        }
    }

    private void showToast(String msg) {
        Toast.makeText(thisActivity, msg, Toast.LENGTH_LONG).show();
    }
}
