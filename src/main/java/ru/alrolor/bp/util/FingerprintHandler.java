/*
 * Wraps one fingerprint authentication session and forwards its outcome to an
 * IFingerprintResultHandler. startAuth creates a fresh CancellationSignal, stores the listener and
 * starts authentication. The framework callbacks then report to that listener: errors and rejected
 * fingers both become fingerprintFailure, and help messages are ignored. stop cancels the session
 * and drops the listener, so any later callbacks reach no one.
 */
package ru.alrolor.bp.util;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.util.Log;

@TargetApi(23)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback
{
	private CancellationSignal cancellationSignal;
	private IFingerprintResultHandler resultHandler;

	public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject, IFingerprintResultHandler resultHandler)
	{
		cancellationSignal = new CancellationSignal();
		this.resultHandler = resultHandler;
		try
		{
			// With a null handler, callbacks arrive on the main thread. If permission is missing,
			// the SecurityException is only logged and no callback fires.
			manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
		}
		catch (SecurityException e)
		{
			Log.e("FingerprintHandler", "no fingerprint permission");
		}
	}

	public void stop() {
		if (cancellationSignal != null) {
			cancellationSignal.cancel();
			// Clearing the listener right after cancelling means the error callback that the
			// cancellation may trigger is not reported as a failure.
			resultHandler = null;
		}
	}

	@Override
	public void onAuthenticationError(int errMsgId, CharSequence errString)
	{
		if (resultHandler != null) resultHandler.fingerprintFailure();
	}

	@Override
	public void onAuthenticationFailed()
	{
		if (resultHandler != null) resultHandler.fingerprintFailure();
	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
	{
		if (resultHandler != null) resultHandler.fingerprintSuccess();
	}

	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {}
}
