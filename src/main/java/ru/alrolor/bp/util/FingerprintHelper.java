/*
 * Checks whether fingerprint unlock can be used and drives a FingerprintHandler. init must run
 * first: it fetches the system managers and returns true only if there is a secure lock screen,
 * the permission is granted, sensor hardware is present and at least one fingerprint is enrolled.
 * start and stop then begin and cancel authentication, and setFingerprintIcon shows the state on
 * an icon.
 */
package ru.alrolor.bp.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;

import ru.alrolor.bp.R;
import ru.alrolor.bp.views.RoundedImageView;

@TargetApi(23)
public class FingerprintHelper
{
	public KeyguardManager keyguardManager;
	public FingerprintManager fingerprintManager;
	public FingerprintManager.CryptoObject cryptoObject = null;
	private FingerprintHandler handler;

	public boolean init(Activity activity)
	{
		keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);

		boolean keyguardSecure = keyguardManager.isKeyguardSecure();
		// Without a secure lock screen, fingerprint use is refused.
		if (!keyguardSecure) return false;

		int permissionResult = ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT);
		if (permissionResult != PackageManager.PERMISSION_GRANTED) return false;

		try
		{
			// Any throw from these hardware checks is treated as unavailable.
			return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	public void start(IFingerprintResultHandler resultHandler)
	{
		// The handler is created lazily and reused across starts; each start replaces its
		// cancellation signal and listener.
		if (handler == null) handler = new FingerprintHandler();
		// fingerprintManager comes from init, and cryptoObject stays null unless a caller sets it.
		handler.startAuth(fingerprintManager, cryptoObject, resultHandler);
	}

	public void stop() {
		if (handler != null) handler.stop();
	}

	public static void setFingerprintIcon(final RoundedImageView imgIcon, int success)
	{
		if (imgIcon == null) return;

		// A value of -1 shows the red failure icon, 1 the green done icon, and any other value the
		// neutral fingerprint icon.
		if (success == -1)
		{
			imgIcon.setBackgroundResource(R.drawable.rounded_bkg_red);
			imgIcon.setImageResource(R.drawable.ic_clear_white_24dp);
			// After 750 ms the failure icon reverts to neutral. new Handler() binds to the calling
			// thread's looper, so this must be called on a looper thread such as the UI thread.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					FingerprintHelper.setFingerprintIcon(imgIcon, 0);
				}
			}, 750);
		}
		else if (success == 1)
		{
			imgIcon.setBackgroundResource(R.drawable.rounded_bkg_green);
			imgIcon.setImageResource(R.drawable.ic_done_white_24dp);
		}
		else
		{
			imgIcon.setBackgroundResource(R.drawable.rounded_bkg_40);
			imgIcon.setImageResource(R.drawable.ic_fingerprint_white_24dp);
		}
	}
}
