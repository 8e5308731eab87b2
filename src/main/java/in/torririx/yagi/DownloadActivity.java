/*
 * Shows recorded downloads in a vertical list. onCreate opens the database helper, sets up the
 * toolbar as the action bar, and loads the downloads once into a DownloadAdapter on the
 * RecyclerView. Back and the toolbar's navigation button both finish the screen, and no options
 * menu is offered.
 */
package in.torririx.yagi;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.torririx.yagi.adapters.DownloadAdapter;
import in.torririx.yagi.h0.ProductInfo;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.util.ArrayList;

public class DownloadActivity extends AppCompatActivity {

	private YagiDatabaseHelper dataStore;
	/**
	 * Kept as a field so the loaded list stays reachable after onCreate returns.
	 */
	private ArrayList<ProductInfo> downloads;

	private RecyclerView.Adapter adapter;
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView recyclerView;
	private Toolbar toolbar;

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);

		dataStore = new YagiDatabaseHelper(this);

		toolbar = findViewById(R.id.download_toolbar);
		toolbar.setTitle(getString(R.string.downloads));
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

		recyclerView = findViewById(R.id.download_recyleview);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(getApplicationContext());
		recyclerView.setLayoutManager(layoutManager);

		// A single read at creation; later changes to the stored downloads are not picked up until
		// the activity is recreated.
		downloads = dataStore.getDownloads();
		adapter = new DownloadAdapter(this, downloads);
		recyclerView.setAdapter(adapter);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is displayed for this screen.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

}
