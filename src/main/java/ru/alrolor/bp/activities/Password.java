/*
 * Runs both the lock screen and the passcode setup screen; the SettingPassword extra picks which
 * one. Digit and backspace buttons all feed btnClick. It either edits a plain text field or drives
 * a four-dot PIN state machine kept in step, pwd1, pwd2 and stop. Unlocking succeeds when an entry
 * equals the stored password, or when the fingerprint helper reports success through the
 * IFingerprintResultHandler callbacks; either way settings are marked unlocked and the activity
 * finishes. Setup asks for the PIN twice and stores it only when both entries match. The
 * fingerprint dialog is started in onResume and torn down in onPause, so it follows the activity's
 * visible lifetime.
 */
package ru.alrolor.bp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;
import ru.alrolor.bp.util.FingerprintHelper;
import ru.alrolor.bp.util.IFingerprintResultHandler;
import ru.alrolor.bp.views.RoundedImageView;

public class Password extends LockAwareActivity implements IFingerprintResultHandler {
    /**
     * Counts digits typed in PIN mode across both entries. Steps 1 to 4 fill the first entry and 5
     * to 8 the confirmation, so step 4 ends the first entry and step 8 ends the second (setup
     * only).
     */
    private int step;
    /**
     * Set after a correct or confirmed PIN so that later digit and backspace presses are ignored
     * until the delayed finish or reset.
     */
    private boolean stop;
    private View[] viewDots;
    private EditText txtPassword;
    private TextView txtPinHint;
    private boolean modePin = false;
    private boolean settingPassword = false;
    private boolean fingerprintAvailable = false;
    /**
     * pwd1 collects the entry being typed. During setup the finished first entry moves to pwd2, so
     * pwd1 can collect the confirmation for comparison.
     */
    private String pwd1 = "";
    private String pwd2 = "";
    /**
     * Built anew by each showFingerprintDialog call and dismissed in onPause; fingerprintSuccess
     * finishes the activity only while this is set.
     */
    private AlertDialog alertFingerprint;
    private FingerprintHelper fingerprintHelper;
    private RoundedImageView imgFingerprint;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            settingPassword = extras.getBoolean(BpApp.ns() + ".SettingPassword", false);
        }

        // Text entry is used only when unlocking with a stored password that is not exactly four
        // digits, e.g. "abc12" or "12345". Setup always uses the PIN layout, and storePassword
        // accepts only four digits.
        if (!settingPassword && (BpApp.getSettings().Password.length() != 4 || !BpApp.getSettings().Password.matches("[0-9]+"))) {
            setContentView(R.layout.passwordnum);
        } else {
            setContentView(R.layout.password_pin);
            modePin = true;
            // Dot views are looked up only in PIN mode; setDots and colorDots index these four
            // entries and run only when modePin is true.
            viewDots = new View[]{findViewById(R.id.pwd_dot0), findViewById(R.id.pwd_dot1), findViewById(R.id.pwd_dot2), findViewById(R.id.pwd_dot3)};
            txtPinHint = (TextView) findViewById(R.id.pwd_pin_txt);
        }

        Button btn0 = (Button) findViewById(R.id.pwd_0);
        Button btn1 = (Button) findViewById(R.id.pwd_1);
        Button btn2 = (Button) findViewById(R.id.pwd_2);
        Button btn3 = (Button) findViewById(R.id.pwd_3);
        Button btn4 = (Button) findViewById(R.id.pwd_4);
        Button btn5 = (Button) findViewById(R.id.pwd_5);
        Button btn6 = (Button) findViewById(R.id.pwd_6);
        Button btn7 = (Button) findViewById(R.id.pwd_7);
        Button btn8 = (Button) findViewById(R.id.pwd_8);
        Button btn9 = (Button) findViewById(R.id.pwd_9);
        Button btnBackspace = (Button) findViewById(R.id.pwd_bs);
        View btnBackspacePin = findViewById(R.id.pwd_bs_pin);

        btn0.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnClick("0");
            }
        });
        btn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnClick("1");
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnClick("2");
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnClick("3");
            }
        });
        btn4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnClick("4");
            }
        });
        btn5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnClick("5");
            }
        });
        btn6.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnClick("6");
            }
        });
        btn7.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnClick("7");
            }
        });
        btn8.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnClick("8");
            }
        });
        btn9.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnClick("9");
            }
        });
        // Either backspace view may be absent from the inflated layout, hence the null checks;
        // both route to btnClick(null).
        if (btnBackspace != null) {
            btnBackspace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnClick(null);
                }
            });
        }
        if (btnBackspacePin != null) {
            btnBackspacePin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnClick(null);
                }
            });
        }

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // The up arrow is shown only during setup, matching onOptionsItemSelected, which finishes
        // only in that mode.
        getSupportActionBar().setDisplayHomeAsUpEnabled(settingPassword);
        txtPassword = (EditText) findViewById(R.id.password_txt);

        Button btnOk = (Button) findViewById(R.id.password_btn_ok);
        // Not every layout has an OK button, hence the null check. It compares the whole field
        // with the stored password and unlocks only on an exact match.
        if (btnOk != null) {
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (txtPassword != null && checkPassword(txtPassword.getText().toString())) {
                        BpApp.getSettings().setIsLocked(false);
                        finish();
                    } else {
                        Toast.makeText(Password.this, R.string.toast_invalidpassword, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        if (txtPassword != null) {
            txtPassword.requestFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fingerprint unlock is offered only on the lock screen, on API 23 or later, and when
        // enabled in settings. The helper is created once and re-initialised on every qualifying
        // resume, and its init result decides whether the dialog appears.
        if (!settingPassword && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && BpApp.getSettings().UseFingerprint) {
            if (fingerprintHelper == null) {
                fingerprintHelper = new FingerprintHelper();
            }
            fingerprintAvailable = fingerprintHelper.init(this);
        }

        if (fingerprintAvailable) {
            showFingerprintDialog();
        }
    }

    @Override
    public void onPause() {
        // Stopping the helper and dismissing the dialog here pairs with onResume, which starts and
        // shows them again when the screen returns.
        if (fingerprintHelper != null) {
            fingerprintHelper.stop();
        }

        if (alertFingerprint != null && alertFingerprint.isShowing()) {
            alertFingerprint.dismiss();
        }

        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While unlocking, Back launches the home screen and leaves this activity in place instead
        // of closing it; during setup Back takes the normal path.
        if (!settingPassword && (keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_HOME);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports every item as handled; only during setup does it close the screen.
        if (settingPassword) {
            finish();
        }
        return true;
    }

    /**
     * Digits arrive as one-character strings and backspace as null; the layout mode chosen in
     * onCreate decides which handler receives them.
     */
    public void btnClick(String str) {
        if (modePin) {
            if (str == null) {
                btnClickPinBackspace();
            } else {
                btnClickPin(str);
            }
        } else {
            btnClickTextview(str);
        }
    }

    protected void btnClickPin(String str) {
        if (stop) {
            return;
        }

        // Example, setup with 1234 then 1234: the fourth digit moves "1234" to pwd2, shows four
        // dots and clears them for confirmation after 250 ms. The eighth digit finds pwd1 equal to
        // pwd2 and stores it. Confirming with 1235 instead shows red dots for 1250 ms, then reset
        // discards both entries.
        pwd1 = pwd1 + str;
        step++;
        if (step == 4) {
            if (settingPassword) {
                pwd2 = pwd1;
                pwd1 = "";

                setDots(4);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setConfirm();
                    }
                }, 250);
            } else {
                // A match blocks input, paints the dots green, unlocks and closes after 150 ms. A
                // miss paints them red, and reset clears the entry 500 ms later.
                if (checkPassword(pwd1)) {
                    stop = true;
                    colorDots(true, 0);
                    BpApp.getSettings().setIsLocked(false);
                    finishDelayed(150);
                } else {
                    colorDots(false, 500);
                }
            }
        } else if (step == 8) {
            if (pwd1.equals(pwd2)) {
                stop = true;
                txtPinHint.setText(R.string.passcode_set);
                colorDots(true, 0);
                storePassword(pwd1);
                finishDelayed(500);
            } else {
                txtPinHint.setText(R.string.passcode_dont_match);
                colorDots(false, 1250);
            }
        } else if (step > 8) {
            reset();
        } else {
            // The dot count is the number of digits in the current entry, e.g. step 6 during
            // confirmation shows 2 dots.
            setDots(step >= 4 ? step - 4 : step);
        }
    }

    /**
     * While setting a password, backspace at step 4 goes back from the start of confirmation into
     * the first entry. pwd2 is moved back into pwd1 before the last digit is dropped, so step 4
     * becomes 3 with three digits kept. When unlocking, pwd1 still holds all four digits there.
     */
    protected void btnClickPinBackspace() {
        if (stop || step == 0) {
            return;
        }
        if (step == 4 && settingPassword) {
            pwd1 = pwd2;
            pwd2 = "";
            txtPinHint.setText(R.string.passcode_enter);
        }
        // The decrement follows the step 4 rollback check. Backspacing the only confirmation digit
        // (step 5 to 4) therefore stays in confirmation and shows no dots.
        step--;
        pwd1 = pwd1.substring(0, pwd1.length() - 1);
        setDots(step >= 4 ? step - 4 : step);
    }

    /**
     * Text mode keeps its value only in the EditText. Each press rebuilds the string by appending
     * or dropping the last character, and backspace on an empty field does nothing.
     */
    protected void btnClickTextview(String str) {
        if (txtPassword == null) {
            return;
        }
        String s = txtPassword.getText().toString();
        if (str == null) {
            if (s.length() > 0) {
                s = s.substring(0, s.length() - 1);
                txtPassword.setText(s);
            }
        } else {
            s += str;
            txtPassword.setText(s);
        }
    }

    /**
     * Returns PIN mode to its start: stop cleared, both entries empty, step 0, no dots and the
     * entry hint. Runs from the colorDots timers after a failure and when step passes 8.
     */
    protected void reset() {
        stop = false;
        txtPinHint.setText(R.string.passcode_enter);
        pwd1 = "";
        pwd2 = "";
        step = 0;
        setDots(0);
    }

    protected void setConfirm() {
        setDots(0);
        txtPinHint.setText(R.string.passcode_confirm);
    }

    /**
     * Empties all four dots, then fills the first n; n must be 0 to 4, or viewDots[i] goes out of
     * range.
     */
    protected void setDots(int n) {
        for (View iter : viewDots) {
            iter.setBackgroundResource(R.drawable.pwd_dot_empty);
        }
        for (int i = 0; i < n; i++) {
            viewDots[i].setBackgroundResource(R.drawable.pwd_dot_fill);
        }
    }

    /**
     * Paints every dot green or red. A positive delay schedules reset; delay 0 leaves the colour
     * showing because the callers have set stop and will finish the activity.
     */
    protected void colorDots(boolean isGreen, int delay) {
        final int bg = isGreen ? R.drawable.pwd_dot_green : R.drawable.pwd_dot_red;
        for (View iter : viewDots) {
            iter.setBackgroundResource(bg);
        }
        if (delay > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    reset();
                }
            }, delay);
        }
    }

    /**
     * Exact, case-sensitive comparison with the stored password, shared by the text OK button and
     * PIN mode.
     */
    protected boolean checkPassword(String pwd) {
        return BpApp.getSettings().Password.equals(pwd);
    }

    protected void storePassword(String pwd) {
        // At step 8, pwd1 holds four digit characters, so this check passes in the setup flow; any
        // other value is not saved.
        if (!TextUtils.isEmpty(pwd) && pwd.matches("[0-9]+") && pwd.length() == 4) {
            BpApp.getSettings().setPassword(pwd);
        }
    }

    /**
     * Delays finish so the green dots or the hint text stay visible briefly before the screen
     * closes.
     */
    protected void finishDelayed(int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, delay);
    }

    protected void showFingerprintDialog() {
        // Listening starts before the dialog appears. The dialog is not cancelable, so only its
        // Cancel button closes it; Cancel stops the helper and leaves PIN or text entry usable.
        // The icon starts at state 0 and the result callbacks change it.
        if (fingerprintAvailable && fingerprintHelper != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintHelper.start(this);
            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dlg_fingerprint, (ViewGroup) findViewById(R.id.dlg_fingerprint_root));
            view.findViewById(R.id.dlg_fingerprint_txt_desc).setVisibility(View.GONE);
            imgFingerprint = (RoundedImageView)view.findViewById(R.id.dlg_fingerprint_icon);

            alertFingerprint = new AlertDialog.Builder(this, R.style.BPWhite_Dialog)
                    .setTitle(R.string.fingerprint_dlg_title)
                    .setView(view)
                    .setCancelable(false)
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            fingerprintHelper.stop();
                        }
                    })
                    .create();

            alertFingerprint.show();

            FingerprintHelper.setFingerprintIcon(imgFingerprint, 0);
        }
    }

    @Override
    public void fingerprintSuccess() {
        if (fingerprintHelper != null) {
            fingerprintHelper.stop();
        }

        FingerprintHelper.setFingerprintIcon(imgFingerprint, 1);

        BpApp.getSettings().setIsLocked(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (alertFingerprint != null) {
                    alertFingerprint.dismiss();
                    finish();
                }
            }
        }, 250);
    }

    @Override
    public void fingerprintFailure() {
        // A failed read only changes the icon; this method does not stop the helper.
        FingerprintHelper.setFingerprintIcon(imgFingerprint, -1);
    }
}
