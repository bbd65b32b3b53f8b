/*
 * Fills a filterable list from the database helper each time the activity is created and hands the
 * path of a tapped row to DataSource.play, while the options menu stops playback or shows help.
 * onCreate opens dbHelper and rebuilds its rows before fetching the cursor. The filter provider
 * and the click listener both reuse that same helper, and onDestroy closes it, so queries only
 * work between those two calls.
 */
package de.altavo.headersave.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

/**
 * Lists the files in the folder HeaderSave and plays a tapped one as a tape signal.
 */
public class MainActivity extends Activity {

	/**
	 * Opened in onCreate and closed in onDestroy; the filter callback queries it again on each
	 * filter change, so it must stay open while the list is shown.
	 */
	ImageDbAdapter dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		dbHelper = new ImageDbAdapter(this);
		dbHelper.open();
		// Clearing before inserting makes each creation list each row once instead of adding the
		// same rows again on every start.
		dbHelper.deleteAllCountries();
		dbHelper.insertSomeCountries();
		Cursor cursor = dbHelper.fetchAllCountries();
		// An empty result, as from a missing or empty folder, only warns; the list is still set
		// up, with zero rows.
		if (cursor.getCount() == 0)
			Toast.makeText(this, R.string.mgs_sdcard_folder_empty, Toast.LENGTH_LONG).show();

		SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(this, R.layout.image_info, cursor,
				new String[] {ImageDbAdapter.KEY_LOCALFILE}, new int[] {R.id.localfile}, 0);
		dataAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				// A null constraint is passed on as null rather than turned into text.
				return dbHelper.fetchCountriesByName(constraint == null ? null : constraint.toString());
			}
		});
		ListView listView = findViewById(R.id.programList);
		listView.setAdapter(dataAdapter);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter item is the cursor already moved to the tapped row, so the path
				// column is read from it directly.
				Cursor row = (Cursor) parent.getItemAtPosition(position);
				DataSource.play(MainActivity.this,
						row.getString(row.getColumnIndexOrThrow(ImageDbAdapter.KEY_LOCALFILE)));
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_stop:
			DataSource.stop();
			return true;
		case R.id.action_help:
			new AlertDialog.Builder(this).setTitle(R.string.action_help)
					.setMessage(R.string.help_text).show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
