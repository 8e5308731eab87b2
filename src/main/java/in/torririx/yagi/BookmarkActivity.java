/*
 * Shows the stored bookmarks as a vertical list. onCreate builds a database helper, installs the
 * toolbar as the action bar, then reads the bookmarks once and hands them to a BookmarkAdapter
 * attached to the RecyclerView. The back key and the toolbar's navigation button both just finish
 * the activity, so nothing is saved on leaving.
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

import in.torririx.yagi.adapters.BookmarkAdapter;
import in.torririx.yagi.h0.ItemDetails;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.util.ArrayList;

public class BookmarkActivity extends AppCompatActivity {

	private YagiDatabaseHelper dataStore;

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
		// The layout must be set before any findViewById call, or the toolbar and list lookups
		// return null.
		setContentView(R.layout.activity_bookmark);

		dataStore = new YagiDatabaseHelper(this);

		toolbar = findViewById(R.id.bookmark_toolbar);
		toolbar.setTitle(getString(R.string.bookmarks));
		toolbar.setTitleTextColor(Color.WHITE);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		recyclerView = findViewById(R.id.bookmark_recyleview);
		// Fixed size lets the RecyclerView skip re-measuring itself when its items change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(getApplicationContext());
		recyclerView.setLayoutManager(layoutManager);

		// Read only here, so bookmarks changed elsewhere show up only after the activity is
		// created again.
		ArrayList<ItemDetails> bookmarks = dataStore.getBookmarks();
		adapter = new BookmarkAdapter(this, bookmarks);
		recyclerView.setAdapter(adapter);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bookmark_menu, menu);
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

}
