package com.melmevel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melmevel.R;
import com.melmevel.utils.ABTestUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The A/B test screen of debug builds: each test with the variation the device is in, which can
 * be changed.
 */
public class SettingsActivity extends BaseActivity {
	/** Each test's key and its variations. */
	private static final int[][] TESTS = {
			{ R.string.test_share_domain_key, R.array.test_share_domain },
			{ R.string.test_section_reco_widget_key, R.array.test_section_reco_widget },
			{ R.string.test_content_body_share_btn_key, R.array.test_content_body_share_btn } };

	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.menu_ab_test);
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				chooseVariation(TESTS[position]);
			}
		});
		setContentView(list);
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int[] test : TESTS) {
			rows.add(getString(test[0]) + ": " + ABTestUtils.getVariation(test[0], test[1]));
		}
		return rows;
	}

	private void chooseVariation(final int[] test) {
		final String[] variations = getResources().getStringArray(test[1]);
		new AlertDialog.Builder(this).setTitle(test[0])
				.setItems(variations, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ABTestUtils.updateVariationBykey(getString(test[0]), variations[which]);
						adapter.clear();
						adapter.addAll(rows());
					}
				}).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
