/*
 * Builds the launcher screen. onCreate first stores the language list once, then fills a
 * three-column grid and a drawer list from two adapters that call back into this activity. It also
 * watches the fragment back stack so that the grid is hidden while the settings are shown. Tile
 * taps, drawer taps and a start intent carrying "name_id" all go through openPlayer, which starts
 * PlayerActivity with that id. onResume and onPause keep the static isResumed flag in step with
 * whether the list is in front, and onResume also rebinds the grid. The menu either pushes
 * SettingsFragment onto the back stack or starts CoverflowActivity.
 */
package com.zenvato.asma_ul_husna;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zenvato.asma_ul_husna.adapter.AsmaAdapter;
import com.zenvato.asma_ul_husna.adapter.DrawerAdapter;
import com.zenvato.asma_ul_husna.model.Asma;
import com.zenvato.asma_ul_husna.util.AppUtils;
import com.zenvato.asma_ul_husna.util.DividerItemDecoration;

import org.apache.commons.io.IOUtils;

/**
 * Launcher: the names as a grid and in a side drawer; a pick in either opens PlayerActivity.
 * Started from the player's notification, it opens the name that the notification carries.
 */
public class MainActivity extends AppCompatActivity implements AsmaAdapter.OnAsmaClickListener, DrawerAdapter.OnDrawerItemClickListener {
    /**
     * Public and static, so any class can read it. It holds whatever the last onResume or onPause
     * of any instance wrote.
     */
    public static boolean isResumed = false;

    private AsmaAdapter asmaAdapter;
    private RecyclerView asmaList;
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before the lists are set up, so on first start the languages are stored before the
        // rest of onCreate runs.
        saveLanguages();

        asmaList = (RecyclerView) findViewById(R.id.asma_list);
        // Three tiles per row. ListJobTest counts 100 items, where position n holds name n, so
        // position 0 is "Allah" and position 5 is As-Salam.
        asmaList.setLayoutManager(new GridLayoutManager(this, 3));
        // The activity is both the context and the click listener, so a tile tap arrives in
        // onAsmaSelected.
        asmaAdapter = new AsmaAdapter(this, this);
        asmaList.setAdapter(asmaAdapter);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        RecyclerView drawerList = (RecyclerView) findViewById(R.id.drawer_list);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        drawerList.addItemDecoration(new DividerItemDecoration(this, android.R.drawable.divider_horizontal_dark));
        // The activity is again the listener, so drawer taps arrive in onItemClick.
        drawerList.setAdapter(new DrawerAdapter(this, this));

        // The settings replace the grid until back is pressed.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Pushing the settings makes the count 1, which hides the grid. Popping them makes
                // it 0, which shows the grid again.
                asmaList.setVisibility(getFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });

        // Only on a fresh start. After a recreation savedInstanceState is non-null, so the same
        // intent does not open the player a second time.
        if (savedInstanceState == null && getIntent().hasExtra("name_id")) {
            openPlayer(getIntent().getIntExtra("name_id", 1));
        }
    }

    /** AppUtils reads the languages from the "languages" preference; the first start writes them. */
    private void saveLanguages() {
        SharedPreferences preferences = AppUtils.getPreferences(this);
        // The value is written only when the key is absent, so a later change to the preference
        // survives restarts (SettingsJobTest overwrites it).
        if (!preferences.contains("languages")) {
            try {
                // The whole raw resource is read as one UTF-8 string. apply() writes to disk in
                // the background, but reads through the same preferences see the value at once.
                preferences.edit().putString("languages", IOUtils.toString(getResources().openRawResource(R.raw.languages), "UTF-8")).apply();
            } catch (Exception e) {
                // On failure the key stays absent, so the next onCreate tries again.
                e.printStackTrace();
            }
        }
    }

    /**
     * Every route into the player passes through here, with the name's id as the only extra.
     */
    private void openPlayer(int id) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("name_id", id);
        startActivity(intent);
    }

    @Override
    public void onAsmaSelected(Asma asma) {
        openPlayer(asma.id);
    }

    @Override
    public void onItemClick(View view, Asma asma) {
        // The drawer is closed first, so it is shut when the user comes back from the player.
        drawerLayout.closeDrawers();
        openPlayer(asma.id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume and cleared in onPause, so it is true only while this screen is
        // in front.
        isResumed = true;
        // Favourites and downloads may have changed in the player.
        asmaAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                // replace swaps SettingsFragment into content_frame, and addToBackStack lets back
                // pop it. That pop fires the listener set in onCreate, which shows the grid again.
                getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, new SettingsFragment())
                        .addToBackStack(null)
                        .commit();
                return true;
            case R.id.action_coverflow:
                // The coverflow is a separate activity, so the back stack and the grid stay as
                // they are.
                startActivity(new Intent(this, CoverflowActivity.class));
                return true;
        }
        // Items not handled here get the default handling.
        return super.onOptionsItemSelected(item);
    }
}
