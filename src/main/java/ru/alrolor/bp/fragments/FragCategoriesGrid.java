/*
 * Dialog that shows categories in a three-column grid, with an income section and an expense
 * section that the arguments can switch off. onCreateDialog reads both category lists from the
 * database, appends defaults with Category.addDefault, hands them to the sectioned adapter and
 * wraps the grid in an AlertDialog. The positive button opens the Categories activity for editing;
 * the negative button only closes the dialog.
 */
package ru.alrolor.bp.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;
import ru.alrolor.bp.activities.Categories;
import ru.alrolor.bp.data.Category;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.listadapters.CategoriesAdapterGridSections;

/**
 * Отображает диалог для выбора категорий
 */
public class FragCategoriesGrid extends DialogFragment {

    private CategoriesAdapterGridSections adapter;

    public FragCategoriesGrid() {
    }

    public static FragCategoriesGrid newInstance(boolean income, boolean expenses) {
        FragCategoriesGrid f = new FragCategoriesGrid();
        Bundle b = new Bundle();
        b.putBoolean("income", income);
        b.putBoolean("expenses", expenses);
        f.setArguments(b);
        return f;
    }

    public boolean hasIncome() {
        // Both flags default to true, so a fragment created without arguments shows both sections.
        return getArguments().getBoolean("income", true);
    }

    public boolean hasExpenses() {
        return getArguments().getBoolean("expenses", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.frag_categories_grid, (ViewGroup)getActivity().findViewById(R.id.frag_categories_layout));
        RecyclerView recyclerView;

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        // The lookup reads the adapter field only when the layout runs, and by then it is assigned
        // below. View type 0 takes one of the three cells; any other type spans the whole row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch(adapter.getItemViewType(position)){
                    case 0:
                        return 1;
                    default:
                        return 3;
                }
            }
        });
        recyclerView = (RecyclerView)rootView.findViewById(R.id.frag_categories_recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);

        DBA dba = new DBA(BpApp.getContext());
        dba.open();
        // getCategories(false) yields the income list and getCategories(true) the expenses, the
        // same flag meaning FragCategories uses.
        Category[] income = dba.getCategories(false);
        Category[] expenses = dba.getCategories(true);
        dba.close();

        income = Category.addDefault(income, false, getActivity());
        expenses = Category.addDefault(expenses, true, getActivity());

        adapter = new CategoriesAdapterGridSections(getActivity());
        // A section whose flag is off is passed as null instead of its list.
        adapter.setCategories(hasIncome() ? income : null, hasExpenses() ? expenses : null);
        recyclerView.setAdapter(adapter);

        return new AlertDialog.Builder(getActivity(), R.style.BPWhite_Dialog)
                .setView(rootView)
                .setPositiveButton(getResources().getString(R.string.btn_edit) + "...",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intentOptions = new Intent();
                                // The target activity is given by its simple class name and
                                // resolved through BpApp.
                                BpApp.setIntentClass(intentOptions, Categories.class.getSimpleName());

                                startActivity(intentOptions);
                            }
                        }
                )
                .setNegativeButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {
                            // Empty handler: AlertDialog buttons dismiss the dialog on their own.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                )
                .create();
    }

}
