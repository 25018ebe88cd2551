/*
 * Lets a holder such as TabsPagerAdapter tell a fragment to refresh its data.
 */
package ru.alrolor.bp.fragments;

public interface IReloadableFragment {
	abstract void reload();
}
