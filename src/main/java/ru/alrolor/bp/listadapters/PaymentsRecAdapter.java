package ru.alrolor.bp.listadapters;

import android.content.Context;

import ru.alrolor.bp.activities.IOnPaymentClick;

/**
 * A class to display payments. Overrides method to disable checkboxes.
 */
public class PaymentsRecAdapter extends MainRecAdapter {

    public PaymentsRecAdapter(IOnPaymentClick delegate, Context context) {
        super(delegate, context);
    }

    @Override
    protected boolean hasCheckboxes() {
        return false;
    }
}
