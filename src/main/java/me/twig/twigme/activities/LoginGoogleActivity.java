package me.twig.twigme.activities;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.logger.Log;

/**
 * Google sign-in: the user picks a Google account, its OAuth token is sent to loginGoogle, and
 * the login response opens MainActivity as the password login does. Cancelling, or a failure,
 * returns to AuthenticationActivity.
 */
public class LoginGoogleActivity extends BaseActivity {

    private static final int REQ_PICK_ACCOUNT = 321;
    private static final int REQ_SIGN_IN_REQUIRED = 55664;
    String mAccountName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent pickAccount = AccountManager.newChooseAccountIntent(null, null,
                new String[]{"com.google"}, false, null, null, null, null);
        startActivityForResult(pickAccount, REQ_PICK_ACCOUNT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            backToAuthentication();
        } else if (requestCode == REQ_PICK_ACCOUNT) {
            mAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            new RetrieveTokenTask().execute(mAccountName);
        } else if (requestCode == REQ_SIGN_IN_REQUIRED) {
            new RetrieveTokenTask().execute(mAccountName);
        }
    }

    private void backToAuthentication() {
        Intent intent = new Intent(getApplicationContext(), AuthenticationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private class RetrieveTokenTask extends AsyncTask<String, Void, String> {

        private boolean mFailed;

        @Override
        protected String doInBackground(String... params) {
            try {
                return GoogleAuthUtil.getToken(getApplicationContext(), params[0], "oauth2:profile email");
            } catch (UserRecoverableAuthException e) {
                startActivityForResult(e.getIntent(), REQ_SIGN_IN_REQUIRED);
            } catch (IOException | GoogleAuthException e) {
                Log.e("TwigMe", "LoginGoogleActivity: no token " + e.getMessage());
                mFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String token) {
            if (token == null || token.length() == 0) {
                if (mFailed) {
                    backToAuthentication();
                }
                return;
            }
            TwigmeAPI.loginGoogle(LoginGoogleActivity.this, mAccountName, token, new TwigmeAPI.IAPICallback() {
                @Override
                public void success(TwigmeAPI.CallResult result) {
                    Intent intent = new Intent(LoginGoogleActivity.this, MainActivity.class);
                    intent.putExtra("dashboard_response_in_login", result.getResponseText());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void failure(TwigmeAPI.CallResult result) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.registrationOrLoginFailed), Toast.LENGTH_LONG).show();
                    backToAuthentication();
                }
            });
        }
    }
}
