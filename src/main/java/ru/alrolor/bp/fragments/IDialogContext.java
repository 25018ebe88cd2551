/*
 * Callback through which a dialog reports to its owner which DialogId finished, a boolean result
 * and an optional object.
 */
package ru.alrolor.bp.fragments;

public interface IDialogContext {
	public void dialogFinishedCallback(DialogId id, boolean result, Object obj);
}
