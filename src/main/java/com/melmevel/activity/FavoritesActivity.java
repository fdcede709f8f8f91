package com.melmevel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.melmevel.R;
import com.melmevel.fragments.FavoriteFragment;

/**
 * The bookmarked items (FavoriteFragment), filtered by type from the action bar.
 */
public class FavoritesActivity extends BaseActivity {
	private static final int MENU_FILTER = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.settings_list_bookmark);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new FavoriteFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem filter = menu.add(Menu.NONE, MENU_FILTER, Menu.NONE, R.string.filter);
		filter.setIcon(R.drawable.action__filter);
		filter.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_FILTER) {
			showFilterDialog();
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Lists the types; the one picked filters the list.
	 */
	private void showFilterDialog() {
		final String[] types = getResources().getStringArray(R.array.favorite_filter_list_id);
		new AlertDialog.Builder(this).setTitle(R.string.filter)
				.setItems(R.array.favorite_filter_list, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FavoriteFragment.getInstance().setFavoriteType(types[which]);
					}
				}).show();
	}
}
