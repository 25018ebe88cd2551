/*
 * Receives the outcome of an authentication attempt from FingerprintHandler, where failure covers
 * both errors and rejected fingers.
 */
package ru.alrolor.bp.util;

public interface IFingerprintResultHandler
{
	void fingerprintSuccess();
	void fingerprintFailure();
}
