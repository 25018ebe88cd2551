/*
 * Lists either the expense or the income categories, chosen by the expenses argument, in a
 * vertical list. On each resume or reload the categories are read synchronously from the database
 * and swapped into the adapter.
 */
package ru.alrolor.bp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;
import ru.alrolor.bp.data.Category;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.listadapters.CategoriesAdapter;

/**
 * Показывает список категорий платежей
 */
public class FragCategories extends Fragment  implements IReloadableFragment {

    protected RecyclerView.LayoutManager layoutManager;
    protected CategoriesAdapter adapter;
    protected View vRoot = null;
    protected RecyclerView recyclerView;

    public FragCategories() {
    }

    public static FragCategories newInstance(boolean expenses) {
        FragCategories f = new FragCategories();
        Bundle b = new Bundle();
        b.putBoolean("expenses", expenses);
        f.setArguments(b);
        return f;
    }

    public boolean isExpensesFrag() {
        // Without the argument the fragment defaults to expenses.
        return getArguments().getBoolean("expenses", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.frag_categories, container, false);

        layoutManager = new LinearLayoutManager(getActivity());
        adapter = new CategoriesAdapter(getActivity(), false);
        recyclerView = (RecyclerView)vRoot.findViewById(R.id.frag_categories_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return vRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    @Override
    public void reload() {
        load();
    }

    private void load() {
        DBA dba = new DBA(BpApp.getContext());
        dba.open();
        // Runs on the calling thread, not in a background task; the database is opened and closed
        // around this single query.
        Category[] categories = dba.getCategories(isExpensesFrag());
        dba.close();

        // Replacing the whole array and notifying once redraws every row.
        adapter.dataset = categories;
        adapter.notifyDataSetChanged();
    }
}
