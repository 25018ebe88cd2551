/*
 * Builds the settings screen from the pro or lite preference XML and wires each entry to a
 * listener. A listener either edits the settings held by BpApp, opens another activity or dialog,
 * or shows a purchase dialog when the build is not pro. onCreatePreferencesFix attaches the
 * listeners and sets the first summaries. onResume reloads settings and sets the titles and
 * enabled state of the password, auto-lock, fingerprint and sync entries, and onPause stops
 * fingerprint scanning. The fingerprint box is checked only from the fingerprintSuccess callback,
 * while email and password changes come back through dialogFinishedCallback, run on ChangeTask,
 * and then refresh the sync entries through setSyncPrefs.
 */
package ru.alrolor.bp.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.Preference.OnPreferenceChangeListener;
import android.support.v7.preference.Preference.OnPreferenceClickListener;
import android.support.v7.preference.PreferenceGroup;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompatDividers;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;
import ru.alrolor.bp.activities.About;
import ru.alrolor.bp.activities.Categories;
import ru.alrolor.bp.activities.Password;
import ru.alrolor.bp.activities.Preferences;
import ru.alrolor.bp.activities.SignIn;
import ru.alrolor.bp.data.Category;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.FileWriter;
import ru.alrolor.bp.data.SyncController;
import ru.alrolor.bp.data.WebSyncResult;
import ru.alrolor.bp.util.BackupThread;
import ru.alrolor.bp.util.FingerprintHelper;
import ru.alrolor.bp.util.IFingerprintResultHandler;
import ru.alrolor.bp.views.RoundedImageView;

public class FragPreferences extends PreferenceFragmentCompatDividers implements IDialogContext, IFingerprintResultHandler {
	/**
	 * Becomes null once onResume removes it from its group while AutoLock is on, so every later
	 * use checks for null first.
	 */
	private Preference prefAutoLock;
	/**
	 * Enabled only while a password is set and fingerprint support initialised; it is turned on in
	 * code by fingerprintSuccess, never straight by the user.
	 */
	private CheckBoxPreference prefUseFingerprint;
	private Preference pwdPref;
	private Preference prefNotifTypes;

	@Override
	public void onCreatePreferencesFix(Bundle bundle, String s) {
		// The pro and lite layouts differ, which is why several entries below are looked up and
		// then null-checked.
		if (BpApp.pro()) {
			setPreferencesFromResource(R.xml.preferences, s);
		}
		else {
			setPreferencesFromResource(R.xml.preferences_lite, s);
		}

		prefAutoLock = findPreference("prefLockWithScreen");
		prefUseFingerprint = (CheckBoxPreference)findPreference("prefUseFingerprint");
		// Returning false from a change listener vetoes the new value, so a request to turn
		// fingerprint on leaves the box unchecked until a successful scan checks it; turning it
		// off is accepted at once.
		prefUseFingerprint.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (!BpApp.pro()) {
					((Preferences)getActivity()).showPurchaseDialog(R.string.pro_dialog3);
					return false;
				}

				// Any value that is not a Boolean is refused.
				if (newValue instanceof Boolean) {
					if ((Boolean)newValue) {
						showFingerprintDialog();
						return false;
					}
					else {
						return true;
					}
				}
				else {
					return false;
				}
			}
		});

		pwdPref = findPreference("prefPassword");
		pwdPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (!BpApp.pro()) {
					((Preferences)getActivity()).showPurchaseDialog(R.string.pro_dialog3);
					return false;
				}

				// The password is read straight from the default SharedPreferences under the same
				// key as this preference, not from BpApp's settings object.
				String pwd = getCurrentPassword();
				if (TextUtils.isEmpty(pwd)) {
					startPasscodeActivity();
				}
				else {
					// remove the password
					BpApp.reloadSettings();
					// Clearing the password also unlocks the app and disables auto-lock and
					// fingerprint, matching the empty-password branch of onResume.
					BpApp.getSettings().setPassword("");
					BpApp.getSettings().setIsLocked(false);
					pwdPref.setTitle(R.string.pwd_setpassword);
					pwdPref.setSummary(R.string.pwd_setpwdsum);
					if (prefAutoLock != null) {
						// Disable the option
						prefAutoLock.setEnabled(false);
					}

					prefUseFingerprint.setEnabled(false);
				}

				return true;
			}
		});

		Preference firstWeekDayPref = findPreference("prefFirstWeekDay1");
		final String[] firstWeekDayNames = getResources().getStringArray(R.array.prefFirstWeekDayNames);
		// FirstWeekDay is used directly as an array index, so it must fall within the names array.
		firstWeekDayPref.setSummary(firstWeekDayNames[BpApp.getSettings().FirstWeekDay]);
		firstWeekDayPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The listener runs before the new value is stored, so the summary is taken from
				// newValue; for example "1" selects firstWeekDayNames[1].
				int index = Integer.parseInt((String)newValue);
				preference.setSummary(firstWeekDayNames[index]);

				BpApp.reloadSettings();

				return true;
			}
		});

		Preference calendarModePref = findPreference("prefCalendarMode1");
		final String[] calendarModeNames = getResources().getStringArray(R.array.prefCalendarModeNames);
		calendarModePref.setSummary(calendarModeNames[BpApp.getSettings().CalendarMode]);
		calendarModePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Same pattern as the first weekday: the string value is parsed and used as an
				// index into calendarModeNames.
				int mode = Integer.parseInt((String)newValue);
				preference.setSummary(calendarModeNames[mode]);

				BpApp.reloadSettings();

				return true;
			}
		});

		findPreference("prefClear").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				// Deletion happens only when the user confirms; No closes the dialog and changes
				// nothing.
				new AlertDialog.Builder(getActivity(), R.style.BPWhite_Dialog)
						.setTitle(R.string.lbl_deleteall)
						.setMessage(R.string.lbl_deleteall1)
						.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Parts, payments, accounts and categories are removed in that
								// order while the helper is open, and it is closed afterwards.
								DBA mDbHelper = new DBA(BpApp.getContext());

								mDbHelper.open();

								mDbHelper.deleteAllPartsForever();
								mDbHelper.deleteAllPaymentsForever();
								mDbHelper.deleteAllAccountsForever();
								mDbHelper.deleteAllCategoriesForever();
								// Clearing the static cache stops stale categories from being
								// shown after the table is emptied.
								Category.categoriesCache = null;

								mDbHelper.close();

								// The wipe also resets currency, chosen accounts, the
								// categories-created flag, web sign-in and last sync, and
								// setSyncPrefs then shows the signed-out state.
								BpApp.getSettings().setCurrency("");
								BpApp.getSettings().setAccounts(new long[0]);
								BpApp.getSettings().setCategoriesCreated(false);
								BpApp.getSettings().setWebAuth("", "");
								BpApp.getSettings().setLastSync(0);

								setSyncPrefs();
							}
						})
						.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Do nothing.
							}
						})
						.show();

				return true;
			}
		});

		findPreference("prefCategories").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent();
				BpApp.setIntentClass(i, Categories.class.getSimpleName());
				startActivity(i);

				return true;
			}
		});

		// The upgrade entry only gets a handler in the lite build.
		if (!BpApp.pro()) {
			findPreference("prefBpPro").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					((Preferences)getActivity()).showPurchaseDialog(R.string.pro_dialog1);

					return true;
				}
			});
		}

		// The email, about and rate entries may be missing from one layout, so each is attached
		// only when found.
		Preference pref = findPreference("prefEmail");
		if (pref != null) {
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					BpApp.openFeedbackMailer(getActivity());

					return true;
				}
			});
		}

		pref = findPreference("prefAbout");
		if (pref != null) {
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					BpApp.setIntentClass(intent, About.class.getSimpleName());
					startActivity(intent);

					return true;
				}
			});
		}

		pref = findPreference("prefRate");
		if (pref != null) {
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					BpApp.openPlayStoreForRating(getActivity());

					return true;
				}
			});
		}

		prefNotifTypes = findPreference("prefNotifTypes");
		if (prefNotifTypes != null) {
			// The summary is built from the stored four-character NotifTypes string.
			updateNotifTypesSummary(BpApp.getSettings().NotifTypes);

			prefNotifTypes.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					if (BpApp.pro()) {
						showNotifTypesDialog();
					}
					else {
						((Preferences)getActivity()).showPurchaseDialog(R.string.pro_dialog3);
					}

					return true;
				}
			});
		}

		Preference notifWhenPref = findPreference("prefNotifWhen");
		final String[] prefNotifWhenNames = getResources().getStringArray(R.array.prefNotifWhenNames);
		// Stored values start at -1, so the summary index is shifted by one; NotifsWhen -1 shows
		// prefNotifWhenNames[0].
		notifWhenPref.setSummary(prefNotifWhenNames[BpApp.getSettings().NotifsWhen + 1]);

		if (BpApp.pro()) {
			notifWhenPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// For value "-1" the summary becomes names[0], the alarm is reinitialised with
					// -1 and the boot receiver is switched off, because it is enabled only for
					// index 0 or above.
					int index = Integer.parseInt((String)newValue);
					preference.setSummary(prefNotifWhenNames[index + 1]);

					BpApp.reinitAlarm(index);
					BpApp.initBootReceiver(index >= 0);

					return true;
				}
			});
		}
		else {
			// In the lite build a click on this entry shows the purchase dialog, and no change
			// listener is attached.
			notifWhenPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					((Preferences)getActivity()).showPurchaseDialog(R.string.pro_dialog3);

					return true;
				}
			});
		}

		findPreference("prefSignIn").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// A user counts as signed in only when both the email and the token are non-empty.
				if (TextUtils.isEmpty(BpApp.getSettings().WebAuthEmail) == false
						&& TextUtils.isEmpty(BpApp.getSettings().WebAuthToken) == false) {

					new AlertDialog.Builder(getActivity(), R.style.BPWhite_Dialog)
							.setMessage(R.string.lbl_signout)
							.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Signing out clears the credentials and the last sync time,
									// so setSyncPrefs shows the sign-in state again.
									BpApp.getSettings().setWebAuth("", "");
									BpApp.getSettings().setLastSync(0);

									setSyncPrefs();
								}
							})
							.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							})
							.show();
				}
				else {
					// Signing in is available only in the pro build; otherwise the purchase dialog
					// is shown.
					if (!BpApp.pro()) {
						((Preferences)getActivity()).showPurchaseDialog(R.string.pro_dialog5);
					}
					else {
						Intent intent = new Intent();
						BpApp.setIntentClass(intent, SignIn.class.getSimpleName());
						startActivity(intent);
					}
				}

				return true;
			}
		});

		findPreference("prefChangeEmail").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// The same dialog class serves both entries, and its last argument picks password
				// mode; its result returns through dialogFinishedCallback.
				DialogChangeEmail dlg = new DialogChangeEmail(getActivity(), FragPreferences.this, false);
				dlg.show();

				return true;
			}
		});

		findPreference("prefChangePassword").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				DialogChangeEmail dlg = new DialogChangeEmail(getActivity(), FragPreferences.this, true);
				dlg.show();

				return true;
			}
		});

		// The debug entry is wired inside a try, so if it is missing the resulting exception is
		// swallowed and the rest of the screen is unaffected.
		try {
			Preference debugPref = findPreference("prefDebug");
			debugPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// BackupThread reports progress through this Handler, and only a message whose
					// total is at least 100 is treated as finished; its result is the file name.
					BackupThread backupThread = new BackupThread(new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (msg.getData().getInt("total") < 100) return;

							// Done
							final String file = msg.getData().getString("result");
							String content = "";
							try {
								// The file is read from the BudgetPlanner folder on external
								// storage; any failure leaves content empty and no dialog is
								// shown.
								content = FileWriter.getStringFromFile(Environment.getExternalStorageDirectory() + "/BudgetPlanner/" + file);
							}
							catch (Throwable e) {}

							if (TextUtils.isEmpty(content)) return;

							new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.BPWhite_Dialog)
									.setTitle("File: " + file)
									.setMessage(content)
									.setPositiveButton(R.string.btn_send, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The mail body asks for a description and appends the
											// SDK level, device maker and model, and time zone,
											// which the user may delete before sending.
											String text = "Please describe the problem below and provide any additional details that may help identify it:\r\n\r\n\r\n";

											text += "Delete the detected values below if you prefer not to share it.\r\n";

											text += "Android SDK level: " + String.valueOf(Build.VERSION.SDK_INT) + "\r\n";
											text += "Device: " + Build.MANUFACTURER + " (" + Build.MODEL + ")\r\n";
											try {
												text += "Timezone: " + TimeZone.getDefault().getID();
											}
											catch (Throwable e) {}

											String mailTo = "developer@example.com";

											String path = Environment.getExternalStorageDirectory() + "/BudgetPlanner/" + file;
											if (path.startsWith("/")) path = path.substring(1);

											Intent i = new Intent(Intent.ACTION_SEND);
											i.setType("text/plain");
											i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo});
											i.putExtra(Intent.EXTRA_SUBJECT, "Vault debug report");
											i.putExtra(Intent.EXTRA_TEXT, text);

											i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + path));

											dialog.cancel();

											startActivity(Intent.createChooser(i, "Send email"));
										}
									})
									.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									})
							.show();
						}
					}, true);

					backupThread.start();

					return true;
				}
			});
		}
		catch (Throwable e) {}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Settings are reloaded first so the AutoLock check and the password and sync state
		// reflect the latest values.
		BpApp.reloadSettings();

		if (BpApp.getSettings().AutoLock) {
			// Remove the auto-lock option
			try {
				// Once removed, the auto-lock entry stays gone for the life of this fragment,
				// because the field is set to null.
				PreferenceGroup prefGroup = (PreferenceGroup)findPreference("pref_cat_pass");
				if (prefGroup != null) {
					prefGroup.removePreference(prefAutoLock);
					prefAutoLock = null;
				}
			}
			catch (Exception e) {}
		}

		setSyncPrefs();

		// Set password removal according to user's choice
		String pwd = getCurrentPassword();
		// A stored password turns this entry into a remove action and enables the dependent
		// options; an empty one turns it into a set action and disables them.
		if (!TextUtils.isEmpty(pwd)) {
			pwdPref.setTitle(R.string.passcode_remove);
			pwdPref.setSummary(R.string.pwd_removepwdsum);
			if (prefAutoLock != null) {
				prefAutoLock.setEnabled(true);
			}

			prefUseFingerprint.setEnabled(true);
		}
		else {
			pwdPref.setTitle(R.string.pwd_setpassword);
			pwdPref.setSummary(R.string.pwd_setpwdsum);
			if (prefAutoLock != null) {
				prefAutoLock.setEnabled(false);
			}

			prefUseFingerprint.setEnabled(false);
		}

		// Init fingerprint
		if (Build.VERSION.SDK_INT >= 23) {
			if (fingerprintHelper == null) {
				fingerprintHelper = new FingerprintHelper();
			}

			mFingerprintAvailable = fingerprintHelper.init(getActivity());
		}

		// This runs after the password branch, so missing fingerprint support disables the box
		// even when a password is set.
		if (!mFingerprintAvailable) {
			prefUseFingerprint.setEnabled(false);
			prefUseFingerprint.setSummary(R.string.notavailable);
		}
	}

	@Override
	public void onPause() {
		// Scanning is stopped and the dialog dismissed when the screen is left, so neither
		// outlives the visible fragment.
		if (fingerprintHelper != null) {
			fingerprintHelper.stop();
		}

		if (alertFingerprint != null && alertFingerprint.isShowing()) {
			alertFingerprint.dismiss();
		}

		BpApp.reloadSettings();

		super.onPause();
	}

	private void setSyncPrefs() {
		Preference signInPref = findPreference("prefSignIn");
		Preference changeEmailPref = findPreference("prefChangeEmail");
		Preference changePasswordPref = findPreference("prefChangePassword");

		// LastSync is in milliseconds and formatted with the default date-time format; a value of
		// 0 shows only the label with no date.
		if (TextUtils.isEmpty(BpApp.getSettings().WebAuthEmail) == false
				&& TextUtils.isEmpty(BpApp.getSettings().WebAuthToken) == false) {
			signInPref.setTitle(BpApp.getSettings().WebAuthEmail);

			if (BpApp.getSettings().LastSync > 0) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(BpApp.getSettings().LastSync);
				signInPref.setSummary(getResources().getString(R.string.settings_last_sync) + " " + DateFormat.getDateTimeInstance().format(cal.getTime()));
			}
			else {
				signInPref.setSummary(getResources().getString(R.string.settings_last_sync));
			}

			// Changing email or password is possible only while signed in.
			changeEmailPref.setEnabled(true);
			changePasswordPref.setEnabled(true);
		}
		else {
			signInPref.setTitle(R.string.btn_signin);
			signInPref.setSummary(R.string.settings_signin_text);

			changeEmailPref.setEnabled(false);
			changePasswordPref.setEnabled(false);
		}
	}

	private String getCurrentPassword() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BpApp.getContext());
		return prefs.getString("prefPassword", "");
	}

	protected void startPasscodeActivity() {
		// Start password activity

		Intent i = new Intent();
		BpApp.setIntentClass(i, Password.class.getSimpleName());
		// The extra key is prefixed with BpApp.ns(), and its true value starts the Password
		// activity in password-setting mode.
		i.putExtra(BpApp.ns() + ".SettingPassword", true);
		startActivity(i);
	}

	/**
	 * Stays false until onResume initialises the helper on a supported SDK.
	 */
	private boolean mFingerprintAvailable = false;
	private AlertDialog alertFingerprint;
	private FingerprintHelper fingerprintHelper;
	private RoundedImageView mFingerprintImage;

	/**
	 * Does nothing unless onResume found fingerprint support; scanning starts before the dialog
	 * shows, and since the dialog cannot be cancelled it is closed only by Cancel, a successful
	 * scan or onPause.
	 */
	protected void showFingerprintDialog() {
		// Use fingerprint
		if (mFingerprintAvailable && fingerprintHelper != null) {
			if (Build.VERSION.SDK_INT >= 23) {
				fingerprintHelper.start(this);

				View view = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_fingerprint,
						(ViewGroup)getActivity().findViewById(R.id.dlg_fingerprint_root));

				mFingerprintImage = (RoundedImageView)view.findViewById(R.id.dlg_fingerprint_icon);

				alertFingerprint = new AlertDialog.Builder(getActivity(), R.style.BPWhite_Dialog)
						.setTitle(R.string.fingerprint_dlg_title)
						.setView(view)
						.setCancelable(false)
						.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								fingerprintHelper.stop();
							}
						}).create();

				alertFingerprint.show();

				// Icon state 0 marks waiting for a finger; fingerprintSuccess sets 1 and
				// fingerprintFailure sets -1.
				FingerprintHelper.setFingerprintIcon(mFingerprintImage, 0);
			}
		}
	}

	protected void showNotifTypesDialog() {
		View v = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_notiftypes,
				(ViewGroup)getActivity().findViewById(R.id.dlg_notiftypes_root));

		// The four checkboxes map by position to the first four characters of NotifTypes, so that
		// string must be at least four characters long.
		final CheckBox chkArr[] = {
				(CheckBox)v.findViewById(R.id.dlg_notiftypes_checkbox_1),
				(CheckBox)v.findViewById(R.id.dlg_notiftypes_checkbox_2),
				(CheckBox)v.findViewById(R.id.dlg_notiftypes_checkbox_3),
				(CheckBox)v.findViewById(R.id.dlg_notiftypes_checkbox_4)
		};

		for (int i = 0; i < chkArr.length; i++) {
			chkArr[i].setChecked(BpApp.getSettings().NotifTypes.charAt(i) == '1');
		}

		AlertDialog dlg = new AlertDialog.Builder(getActivity(), R.style.BPWhite_Dialog)
				.setTitle(R.string.settings_notif_types)
				.setView(v)
				.setPositiveButton(R.string.btn_done, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Rebuilds the flags in checkbox order; checking the first and third boxes
						// gives "1010".
						String types = "";
						for (int i = 0; i < chkArr.length; i++) {
							types += (chkArr[i].isChecked() ? "1" : "0");
						}

						BpApp.getSettings().setNotifTypes(types);

						updateNotifTypesSummary(types);
					}
				})
				.create();

		dlg.show();
	}

	private void updateNotifTypesSummary(String types) {
		String text = "";

		Resources res = getResources();
		// Each '1' adds its label and a comma separator, and the trailing ", " is cut off; "1001"
		// gives the first and fourth labels joined by one comma.
		if (types.charAt(0) == '1') text += res.getString(R.string.edit_payment) + ", ";
		if (types.charAt(1) == '1') text += res.getString(R.string.edit_income) + ", ";
		if (types.charAt(2) == '1') text += res.getString(R.string.settings_notif_notpaid) + ", ";
		if (types.charAt(3) == '1') text += res.getString(R.string.settings_notif_paid) + ", ";
		// When no flag is set the summary stays empty.
		if (text.length() > 0) text = text.substring(0, text.length() - 2);

		prefNotifTypes.setSummary(text);
	}

	@Override
	public void fingerprintSuccess() {
		if (fingerprintHelper != null) {
			fingerprintHelper.stop();
		}

		// The 750 ms delay keeps the success icon visible before the box is checked and the dialog
		// closed; setChecked does not call the change listener, so the veto above is not hit.
		FingerprintHelper.setFingerprintIcon(mFingerprintImage, 1);

		new android.os.Handler().postDelayed(
				new Runnable() {
					public void run() {
						if (alertFingerprint != null) {
							prefUseFingerprint.setChecked(true);
							alertFingerprint.dismiss();
						}
					}
				},
				750);
	}

	@Override
	public void fingerprintFailure() {
		FingerprintHelper.setFingerprintIcon(mFingerprintImage, -1);
	}

	@Override
	public void dialogFinishedCallback(DialogId dialogId, boolean success, Object value) {
		if (success) {
			if (dialogId == DialogId.ChangeEmail) {
				// Only the changed field is sent and the other is an empty string: an email change
				// calls execute(email, "") and a password change calls execute("", password).
				new ChangeTask().execute((String)value, "");
			}
			else if (dialogId == DialogId.ChangePassword) {
				new ChangeTask().execute("", (String)value);
			}
		}
	}

	/**
	 * Sends an email or password change to the sync service off the UI thread, then reports the
	 * result and refreshes the sync entries.
	 */
	private class ChangeTask extends AsyncTask<String, Void, WebSyncResult> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected WebSyncResult doInBackground(String... params) {
			// params[0] is the email and params[1] the password, in the order
			// dialogFinishedCallback passes them.
			return SyncController.setPreferences(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(WebSyncResult result) {
			// Every result goes to showErrorSignUp, and only status 0 also shows the saved toast.
			SyncController.showErrorSignUp(result, BpApp.getContext());

			if (result.status == 0) {
				Toast.makeText(BpApp.getContext(), R.string.toast_saved, Toast.LENGTH_SHORT).show();
			}

			try {
				// Any exception from refreshing the entries after the task is swallowed, so a
				// finished task cannot crash the screen.
				setSyncPrefs();
			}
			catch (Throwable e) {}
		}
	}
}
