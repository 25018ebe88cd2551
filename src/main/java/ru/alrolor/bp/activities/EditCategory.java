/*
 * Creates or edits a category: its name, its expense or income type, its colour and its icon. A
 * missing CategoryId extra, or -1, means a new category. An existing one has its type locked. The
 * picker adapters report choices through clickColor and clickIcon, which store the value, move the
 * highlight and call drawIcon to redraw the preview. The radio group also redraws the preview when
 * the type changes. Saving and deleting write through DBA and then set Category.categoriesCache to
 * null, so the next read builds a fresh cache.
 */
package ru.alrolor.bp.activities;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.Converter;
import ru.alrolor.bp.R;
import ru.alrolor.bp.data.Category;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.listadapters.ColorsAdapter;
import ru.alrolor.bp.listadapters.IconsAdapter;

public class EditCategory extends LockAwareActivity {

	private EditText txtName;
	private RadioButton rbExpense;
	private RadioButton rbIncome;
	private ImageView img;
	private ColorsAdapter adapterColors;
	private IconsAdapter adapterIcons;

	/**
	 * Stays -1 for a new category. save and delete both branch on this.
	 */
	long categoryId = -1;
	/**
	 * Holds the chosen icon number and colour string. The pickers update them, and save and
	 * drawIcon read them.
	 */
	int icon = 0;
	String color;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_category);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		txtName = (EditText)findViewById(R.id.edit_category_txt_name);
		RadioGroup rgType = (RadioGroup)findViewById(R.id.edit_category_group_type);
		rbExpense = (RadioButton)findViewById(R.id.edit_category_radio_payment);
		rbIncome = (RadioButton)findViewById(R.id.edit_category_radio_income);
		img = (ImageView)findViewById(R.id.edit_category_img);

		// A new category defaults to expense.
		rbExpense.setChecked(true);

		LinearLayoutManager colorsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		adapterColors = new ColorsAdapter(this);
		RecyclerView colorsRecyclerView = (RecyclerView)findViewById(R.id.edit_category_rv_colors);
		colorsRecyclerView.setLayoutManager(colorsLayoutManager);
		// Palette in display order. The first entry is the default colour for a new category.
		String[] colors = new String[] {
			Converter.colorToString(ContextCompat.getColor(this, R.color.bp_color_0)),
			Converter.colorToString(ContextCompat.getColor(this, R.color.bp_color_10)),
			Converter.colorToString(ContextCompat.getColor(this, R.color.bp_color_9)),
			Converter.colorToString(ContextCompat.getColor(this, R.color.bp_color_11)),

			Converter.colorToString(ContextCompat.getColor(this, R.color.bp_color_13)),
			Converter.colorToString(ContextCompat.getColor(this, R.color.bp_color_2)),
			Converter.colorToString(ContextCompat.getColor(this, R.color.bp_color_8)),
			Converter.colorToString(ContextCompat.getColor(this, R.color.bp_color_12)),

			Converter.colorToString(ContextCompat.getColor(this, R.color.bp_color_7)),
			Converter.colorToString(ContextCompat.getColor(this, R.color.bp_color_1)),
			Converter.colorToString(ContextCompat.getColor(this, R.color.bp_color_6)),
			Converter.colorToString(ContextCompat.getColor(this, R.color.bp_color_5)),

			Converter.colorToString(ContextCompat.getColor(this, R.color.bp_color_3)),
			Converter.colorToString(ContextCompat.getColor(this, R.color.bp_color_14)),
			Converter.colorToString(ContextCompat.getColor(this, R.color.bp_color_4)),
			Converter.colorToString(ContextCompat.getColor(this, R.color.bp_color_15))
		};
		adapterColors.dataset = colors;
		colorsRecyclerView.setAdapter(adapterColors);
		// For an existing category this default is replaced below by the stored colour.
		color = colors[0];

		LinearLayoutManager iconsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		adapterIcons = new IconsAdapter(this);
		RecyclerView iconsRecyclerView = (RecyclerView)findViewById(R.id.edit_category_rv_icons);
		iconsRecyclerView.setLayoutManager(iconsLayoutManager);
		// Icon numbers in picker order. drawIcon maps each to a drawable with Converter.catResId.
		// 0 is the default for a new category.
		adapterIcons.dataset = new int[] {
			0, 10, 11, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 43, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42
		};
		iconsRecyclerView.setAdapter(adapterIcons);

		Bundle extras = this.getIntent().getExtras();
		if (extras != null)
		{
			// The extra key is prefixed with BpApp.ns(). When it is absent, the default -1 keeps
			// the screen in create mode.
			categoryId = extras.getLong(BpApp.ns() + ".CategoryId", -1);
		}

		if (categoryId != -1)
		{
			Category cat = Category.getCategory(categoryId);

			// Expense is already checked, so only an income category needs a change here.
			if (cat.isExpense == false)
				rbIncome.setChecked(true);

			txtName.setText(cat.name);
			color = cat.color;
			icon = cat.icon;

			// The type cannot change on an existing category, which matches save keeping the
			// loaded isExpense.
			rbExpense.setEnabled(false);
			rbIncome.setEnabled(false);
		}

		// The listener is attached after the initial setChecked calls, so those do not trigger
		// drawIcon. The one explicit call at the end draws the first preview.
		rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				drawIcon();
			}
		});

		// Highlights the starting choices in both pickers.
		adapterColors.setSelectedColor(color);
		adapterIcons.setSelectedIcon(icon);

		drawIcon();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (lockIfNeeded())
			return;

		// permitir focus do controle de texto
		txtName.requestFocusFromTouch();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_category_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
			case R.id.edit_category_menu_delete:
				delete();
				break;
			case R.id.edit_category_menu_save:
				if (save()) finish();
				break;
		}

		// true is returned for every item, including any not in the switch.
		return true;
	}

	private void delete()
	{
		// A category that was never saved has nothing to delete, so the screen just closes.
		if (categoryId == -1)
		{
			finish();
			return;
		}

		new AlertDialog.Builder(this, R.style.BPWhite_Dialog)
		.setMessage(R.string.lbl_delete_category)
		.setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Category cat = Category.getCategory(categoryId);
				DBA da = new DBA(BpApp.getContext());
				da.open();
				// The category is reloaded by id and removed by deleteCategoryAndUpdatePayments.
				// The cache is then cleared so lists stop showing it.
				da.deleteCategoryAndUpdatePayments(cat);
				da.close();
				Category.categoriesCache = null;
				finish();
			}
		})
		.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		})
		.show();
	}

	private boolean save()
	{
		// The name is trimmed, so a name of only spaces is rejected as empty.
		String name = txtName.getText().toString().trim();

		if (TextUtils.isEmpty(name))
		{
			Toast.makeText(BpApp.getContext(), R.string.toast_category_no_name, Toast.LENGTH_SHORT).show();
			return false;
		}

		DBA da = new DBA(BpApp.getContext());
		Category cat = new Category();

		if (categoryId != -1)
		{
			// Editing starts from the stored category, so its isExpense and index are kept. Only
			// the name, colour and icon are overwritten.
			cat = Category.getCategory(categoryId);
		}
		else
		{
			cat.isExpense = rbExpense.isChecked();

			da.open();
			Category[] existing = da.getCategories(cat.isExpense);
			da.close();
			// A new category's index is the last returned category's index plus one, or 1 when
			// there are none of its type. If the last index is 5, the new one is 6.
			cat.index = existing.length == 0 ? 1 : existing[existing.length - 1].index + 1;
		}

		cat.name = name;
		cat.color = color;
		cat.icon = icon;

		da.open();
		// The id decides between insert and update.
		if (categoryId == -1)
			da.insertCategory(cat, false, false);
		else
			da.updateCategory(cat, false);
		da.close();

		Category.categoriesCache = null;

		return true;
	}

	private void drawIcon()
	{
		boolean isExpense = rbExpense.isChecked();

		// An expense gets the circle background and an icon tinted with the chosen colour. An
		// income gets the dot background with a white icon.
		Drawable backDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(this, isExpense ? R.drawable.circle_white : R.drawable.dot_white));
		// mutate() makes the tint apply only to this drawable instead of to other drawables loaded
		// from the same resource.
		DrawableCompat.setTint(backDrawable.mutate(), Converter.parsedColor(color));
		BpApp.setBackground(img, backDrawable);

		img.setImageResource(Converter.catResId(this.icon));
		img.setColorFilter(isExpense ? Converter.parsedColor(color) : Color.WHITE);
	}

	/**
	 * Picker callback: stores the colour, moves the highlight and redraws the preview. clickIcon
	 * does the same for the icon.
	 */
	public void clickColor(String color) {
		this.color = color;
		adapterColors.setSelectedColor(color);
		drawIcon();
	}

	public void clickIcon(int icon) {
		this.icon = icon;
		adapterIcons.setSelectedIcon(icon);
		drawIcon();
	}
}
