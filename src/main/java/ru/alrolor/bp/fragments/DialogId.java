/*
 * Tags dialogFinishedCallback calls so the receiver knows which dialog finished.
 */
package ru.alrolor.bp.fragments;

public enum DialogId {
    ChangeEmail,
    ChangePassword,
    EditAccount,
    Filter,
    NewAccountPrompt,
    EditBalance,
    EditAmount
}
