/*
 * Sign-in and sign-up screen that takes an email and password and starts background tasks to
 * submit them. Each submit task first tries a local backup and then calls SyncController. When
 * sign-in or sign-up returns status 0, a sync task starts; when that sync also returns status 0,
 * it drops the category cache and closes the activity. Every task shows a progress indicator and
 * disables both submit buttons from its onPreExecute until its onPostExecute. The bottom buttons
 * switch between the two modes, and the reset button opens a password-reset page in an external
 * viewer.
 */
package ru.alrolor.bp.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;
import ru.alrolor.bp.data.Backup;
import ru.alrolor.bp.data.Category;
import ru.alrolor.bp.data.SyncController;
import ru.alrolor.bp.data.WebSyncResult;

public class SignIn extends LockAwareActivity {
    private TextView txtHintSignIn;
    private TextView txtHintSignUp;
    private EditText txtEmail;
    private EditText txtPassword;
    private Button btnSignIn;
    private Button btnSignUp;
    private Button btnBottomSignIn;
    private Button btnBottomSignUp;
    private Button btnBottomReset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        txtHintSignIn = (TextView) findViewById(R.id.signin_txt_hint_signin);
        txtHintSignUp = (TextView) findViewById(R.id.signin_txt_hint_signup);
        txtEmail = (EditText) findViewById(R.id.signin_txt_email);
        txtPassword = (EditText) findViewById(R.id.signin_txt_password);
        btnSignIn = (Button) findViewById(R.id.signin_btn_signin);
        btnSignUp = (Button) findViewById(R.id.signin_btn_signup);
        btnBottomSignIn = (Button) findViewById(R.id.signin_btn_bottom_signin);
        btnBottomSignUp = (Button) findViewById(R.id.signin_btn_bottom_signup);
        btnBottomReset = (Button) findViewById(R.id.signin_btn_bottom_reset);
        btnBottomSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to sign-in mode; setViews then hides this button and shows the sign-up
                // and reset buttons instead.
                setViews(true);
            }
        });
        btnBottomSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViews(false);
            }
        });
        btnBottomReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW hands the address to whichever installed app handles web links,
                // leaving this activity on the back stack.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-vendor.example/account/resetpassword/"));
                startActivity(intent);
            }
        });
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is read on the UI thread at click time and passed as task params: index 0
                // is the email, index 1 is the password.
                new SignInTask().execute(txtEmail.getText().toString(), txtPassword.getText().toString());
            }
        });
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SignUpTask().execute(txtEmail.getText().toString(), txtPassword.getText().toString());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time this screen comes to the foreground, the app-wide locked flag in settings is
        // cleared.
        BpApp.getSettings().setIsLocked(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow enabled in onCreate, simply finishes the
        // activity.
        finish();
        return false;
    }

    /**
     * Only one mode's hint and submit button are visible at a time, and the bottom buttons offer
     * the other mode. Reset appears only in sign-in mode, and the password field is emptied on
     * every switch.
     */
    private void setViews(boolean isSignIn) {
        txtHintSignIn.setVisibility(isSignIn ? View.VISIBLE : View.GONE);
        txtHintSignUp.setVisibility(!isSignIn ? View.VISIBLE : View.GONE);
        txtPassword.setText("");
        btnSignIn.setVisibility(isSignIn ? View.VISIBLE : View.GONE);
        btnSignUp.setVisibility(!isSignIn ? View.VISIBLE : View.GONE);
        btnBottomSignIn.setVisibility(!isSignIn ? View.VISIBLE : View.GONE);
        btnBottomSignUp.setVisibility(isSignIn ? View.VISIBLE : View.GONE);
        btnBottomReset.setVisibility(isSignIn ? View.VISIBLE : View.GONE);
    }

    private void showProgress() {
        // Any exception while clearing focus or hiding the keyboard is swallowed, so the buttons
        // are still disabled and progress is still shown.
        try {
            txtEmail.clearFocus();
            txtPassword.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(txtEmail.getWindowToken(), 0);
        } catch (Exception ex) {
        }
        // Disabling both submit buttons blocks a second task from starting while one is running;
        // stopProgress re-enables them.
        btnSignIn.setEnabled(false);
        btnSignUp.setEnabled(false);
        findViewById(R.id.signin_progress).setVisibility(View.VISIBLE);
    }

    private void stopProgress() {
        btnSignIn.setEnabled(true);
        btnSignUp.setEnabled(true);
        findViewById(R.id.signin_progress).setVisibility(View.GONE);
    }

    /**
     * Runs the sync after a successful sign-in or sign-up; the string params are ignored.
     */
    private class SyncTask extends AsyncTask<String, Void, WebSyncResult> {
        @Override
        protected WebSyncResult doInBackground(String... params) {
            return SyncController.sync();
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected void onPostExecute(WebSyncResult result) {
            stopProgress();
            // The result is passed to showErrorSync whatever its status, and only status 0 leads
            // to closing the screen.
            SyncController.showErrorSync(result, SignIn.this);
            if (result.status == 0) {
                // Drops the cached category list before leaving this screen.
                Category.categoriesCache = null;
                finish();
            }
        }
    }

    private class TestTask extends AsyncTask<Activity, Void, WebSyncResult> {
        @Override
        protected WebSyncResult doInBackground(Activity... activity) {
            return SyncController.test();
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected void onPostExecute(WebSyncResult result) {
            stopProgress();
            // Shows the raw status code and message, for example "0: " followed by the message.
            Toast.makeText(SignIn.this, String.valueOf(result.status) + ": " + result.message, Toast.LENGTH_SHORT).show();
        }
    }

    private void tryBackup() {
       // The backup runs only if write-storage permission is already granted; no request is made,
       // so without permission the step is skipped. It is called from doInBackground, so it runs
       // off the UI thread.
       if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            Backup.performBackup(",", false);
    }

    private class SignInTask extends AsyncTask<String, Void, WebSyncResult> {
        @Override
        protected WebSyncResult doInBackground(String... params) {
            tryBackup();
            // Both values are trimmed here on the background thread, so spaces around the email or
            // password are never sent.
            return SyncController.signIn(params[0].trim(), params[1].trim());
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected void onPostExecute(WebSyncResult result) {
            stopProgress();
            SyncController.showErrorSignIn(result, SignIn.this);
            if (result.status == 0) {
                // The sync starts from the UI thread right after stopProgress, and its
                // onPreExecute shows progress and disables the buttons again.
                new SyncTask().execute();
            }
        }
    }

    private class SignUpTask extends AsyncTask<String, Void, WebSyncResult> {
        @Override
        protected WebSyncResult doInBackground(String... params) {
            tryBackup();
            // Uses the same backup-then-call order as SignInTask, with trimmed email and password.
            return SyncController.signUp(params[0].trim(), params[1].trim());
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected void onPostExecute(WebSyncResult result) {
            stopProgress();
            SyncController.showErrorSignUp(result, SignIn.this);
            if (result.status == 0) {
                // A successful sign-up continues straight into the same sync path as sign-in,
                // closing the screen only if that sync also returns 0.
                new SyncTask().execute();
            }
        }
    }
}
