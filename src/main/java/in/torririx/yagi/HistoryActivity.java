/*
 * Lists the active history entries and lets the user wipe them from the toolbar menu. onCreate
 * loads the entries once into a HistoryAdapter; the menu's delete-all item calls clearHistory,
 * which updates the database and the on-screen list together. clearHistory uses the fields set in
 * onCreate, so it may only run after onCreate.
 */
package in.torririx.yagi;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.torririx.yagi.adapters.HistoryAdapter;
import in.torririx.yagi.h0.Creative;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.util.ArrayList;

public class HistoryActivity extends AppCompatActivity {

	private YagiDatabaseHelper dataStore;
	/**
	 * The same list object handed to HistoryAdapter in onCreate, so clearHistory can empty it in
	 * place.
	 */
	private ArrayList<Creative> history;

	private RecyclerView.Adapter adapter;
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView recyclerView;
	private Toolbar toolbar;

	/**
	 * Resets the stored history first, then empties the in-memory list and notifies the adapter so
	 * the rows vanish without querying again; finally confirms with a short toast.
	 */
	private void clearHistory() {
		dataStore.resetHistoryStatus();
		history.clear();
		adapter.notifyDataSetChanged();
		Toast.makeText(getApplicationContext(), "All history removed", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		dataStore = new YagiDatabaseHelper(this);

		toolbar = findViewById(R.id.history_toolbar);
		toolbar.setTitle(getString(R.string.history));
		toolbar.setTitleTextColor(Color.WHITE);
		setSupportActionBar(toolbar);

		toolbar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

			}
		});

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		recyclerView = findViewById(R.id.history_recyleview);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(getApplicationContext());
		recyclerView.setLayoutManager(layoutManager);

		history = dataStore.getActiveHistory();
		adapter = new HistoryAdapter(this, history);
		recyclerView.setAdapter(adapter);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.history_menu, menu);
		// Returning true makes the inflated history menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case R.id.action_history_all_delete:
			// Returning true marks the delete-all item as handled; any other item falls through to
			// the default handling.
			clearHistory();
			return true;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

}
