/*
 * Hosts a three-page tab screen (quiz, explorer and search fragments in a ViewPager) and routes
 * layout button clicks to those fragments by their index in a shared list. onCreate builds the
 * pager and tabs, and sets up an interstitial ad whose display depends on two flags: one set when
 * an ad finishes loading, and one set by a 3-minute countdown that restarts on resume and after
 * each ad closes. onCreateOptionsMenu wires two SearchViews whose text changes query DataAdapter
 * by name and fill fixed sets of 30 TextViews. Menu items open a purchase dialog or an about
 * dialog, or copy the explorer board's FEN to the clipboard. Pause and destroy tell two of the
 * fragments to stop evaluation.
 */
package com.example.ChessOpeningMaster.chess;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.ChessOpeningMasterFree.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Activity that owns the fragment list and the ad state. Many public methods below take a single
 * View because they serve as click targets for layout buttons, and each one forwards to one
 * fragment.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Thirty result rows for the search-tab SearchView, bound by id sname1..sname30 in
     * onCreateOptionsMenu. A query can show at most this many names.
     */
    TextView searchNameView1;TextView searchNameView2;TextView searchNameView3;TextView searchNameView4;TextView searchNameView5;TextView searchNameView6;TextView searchNameView7;TextView searchNameView8;TextView searchNameView9;TextView searchNameView10;
    TextView searchNameView11;TextView searchNameView12;TextView searchNameView13;TextView searchNameView14;TextView searchNameView15;TextView searchNameView16;TextView searchNameView17;TextView searchNameView18;TextView searchNameView19;TextView searchNameView20;
    TextView searchNameView21;TextView searchNameView22;TextView searchNameView23;TextView searchNameView24;TextView searchNameView25;TextView searchNameView26;TextView searchNameView27;TextView searchNameView28;TextView searchNameView29;TextView searchNameView30;

    /**
     * Thirty result rows for the quiz-tab SearchView, bound by id qname1..qname30. They are hidden
     * until a non-empty query fills them.
     */
    TextView quizNameView1;TextView quizNameView2;TextView quizNameView3;TextView quizNameView4;TextView quizNameView5;TextView quizNameView6;TextView quizNameView7;TextView quizNameView8;TextView quizNameView9;TextView quizNameView10;
    TextView quizNameView11;TextView quizNameView12;TextView quizNameView13;TextView quizNameView14;TextView quizNameView15;TextView quizNameView16;TextView quizNameView17;TextView quizNameView18;TextView quizNameView19;TextView quizNameView20;
    TextView quizNameView21;TextView quizNameView22;TextView quizNameView23;TextView quizNameView24;TextView quizNameView25;TextView quizNameView26;TextView quizNameView27;TextView quizNameView28;TextView quizNameView29;TextView quizNameView30;

    /**
     * Index order is fixed by onCreate: 0 is QuizFragment, 1 is ExplorerFragment and 2 is
     * OpeningSearchFragment. Every handler below casts by these indexes, so reordering the adds
     * breaks them all.
     */
    List<Fragment> fragments = new Vector<>();


    /**
     * Single interstitial instance. onAdClosed reloads it in place rather than creating a new one.
     */
    private InterstitialAd interstitialAd;
    /**
     * True between onAdLoaded and the next onAdClosed.
     */
    private boolean adLoaded;
    /**
     * Reset to false on create, on resume and after an ad closes. Only a finished countdown sets
     * it to true.
     */
    private boolean adCooldownOver;
    /**
     * Countdown length in milliseconds, also used as the tick interval, so onTick does no useful
     * work.
     */
    private int adIntervalMillis;

    /**
     * Entry point used by tab selection and by the button handlers switchToSearchS, backE,
     * restartE, switchToSearchGO and switchToSearchGN.
     */
    public void showAdIfReady(){

        // An ad is shown only when both flags are true. adLoaded is set by onAdLoaded,
        // and adCooldownOver is set when an adIntervalMillis timer finishes. Either flag being
        // false makes this a no-op, so callers can invoke it freely.
        if((adLoaded) && (adCooldownOver)){
            interstitialAd.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppRater.rateIfDue(this);
        // Keeps the display on while this activity is in front, so the screen does not sleep while
        // the user studies a board.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Insertion order here defines the indexes that every handler and the tab titles rely on.
        Fragment quizFragment = Fragment.instantiate(this, QuizFragment.class.getName());
        fragments.add(quizFragment);
        Fragment explorerFragment = Fragment.instantiate(this,ExplorerFragment.class.getName());
        fragments.add(explorerFragment);
        Fragment searchFragment = Fragment.instantiate(this,OpeningSearchFragment.class.getName());
        fragments.add(searchFragment);


        FragmentTabAdapter frag = new FragmentTabAdapter(getSupportFragmentManager(), fragments);
        ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
        pager.setAdapter(frag);
        // With three pages, a limit of 2 keeps every page within range of whichever page is
        // selected. All three fragments therefore stay created, which the id lookups and casts
        // elsewhere in this class expect.
        pager.setOffscreenPageLimit(2);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.mipmap.actionbar_icon);
        setSupportActionBar(toolbar);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
        // Tabs are created by setupWithViewPager from the adapter, so tab indexes 0 to 2 match the
        // fragment order and are titled after the pager is attached.
        tabLayout.getTabAt(0).setText(getResources().getString(R.string.quiz));
        tabLayout.getTabAt(1).setText(getResources().getString(R.string.explore));
        tabLayout.getTabAt(2).setText(getResources().getString(R.string.search));

        // Opens on the Explorer page rather than the first tab.
        pager.setCurrentItem(1);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // The first load starts before the listener is attached. adLoaded only becomes true
        // through the listener's onAdLoaded.
        interstitialAd.loadAd(adRequest);

        adLoaded = false;
        adCooldownOver = false;
        // 180000 ms is 3 minutes, the minimum gap before the first ad and between later ones.
        adIntervalMillis = 180000;

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Marks the preloaded ad as ready. It still stays hidden until the cooldown flag
                // is true as well.
                adLoaded = true;
            }
            @Override
            public void onAdClosed() {
                AdRequest adRequest_new = new AdRequest.Builder()
                        .build();
                interstitialAd.loadAd(adRequest_new);
                adLoaded = false;
                adCooldownOver = false;
                // After onAdClosed, both flags go back to false and a new request is issued. The
                // next ad then needs a fresh load and a full 3-minute wait, whichever comes later.
                new CountDownTimer(adIntervalMillis, adIntervalMillis) {
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        adCooldownOver = true;
                    }
                }.start();
            }

        });

        // First cooldown: no ad can show within 3 minutes of onCreate, even if the load finishes
        // sooner.
        new CountDownTimer(adIntervalMillis, adIntervalMillis) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                adCooldownOver = true;
            }
        }.start();

        // Only onTabSelected calls showAdIfReady. The other two callbacks are left empty on purpose.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showAdIfReady();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main2, menu);

        // The qname ids are resolved through the activity's view hierarchy, not through a
        // fragment's own view.
        quizNameView1 = (TextView)findViewById(R.id.qname1); quizNameView2 = (TextView)findViewById(R.id.qname2);
        quizNameView3 = (TextView)findViewById(R.id.qname3); quizNameView4 = (TextView)findViewById(R.id.qname4);
        quizNameView5 = (TextView)findViewById(R.id.qname5); quizNameView6 = (TextView)findViewById(R.id.qname6);
        quizNameView7 = (TextView)findViewById(R.id.qname7); quizNameView8 = (TextView)findViewById(R.id.qname8);
        quizNameView9 = (TextView)findViewById(R.id.qname9); quizNameView10 = (TextView)findViewById(R.id.qname10);
        quizNameView11 = (TextView)findViewById(R.id.qname11); quizNameView12 = (TextView)findViewById(R.id.qname12);
        quizNameView13 = (TextView)findViewById(R.id.qname13); quizNameView14 = (TextView)findViewById(R.id.qname14);
        quizNameView15 = (TextView)findViewById(R.id.qname15); quizNameView16 = (TextView)findViewById(R.id.qname16);
        quizNameView17 = (TextView)findViewById(R.id.qname17); quizNameView18 = (TextView)findViewById(R.id.qname18);
        quizNameView19 = (TextView)findViewById(R.id.qname19); quizNameView20 = (TextView)findViewById(R.id.qname20);
        quizNameView21 = (TextView)findViewById(R.id.qname21); quizNameView22 = (TextView)findViewById(R.id.qname22);
        quizNameView23 = (TextView)findViewById(R.id.qname23); quizNameView24 = (TextView)findViewById(R.id.qname24);
        quizNameView25 = (TextView)findViewById(R.id.qname25); quizNameView26 = (TextView)findViewById(R.id.qname26);
        quizNameView27 = (TextView)findViewById(R.id.qname27); quizNameView28 = (TextView)findViewById(R.id.qname28);
        quizNameView29 = (TextView)findViewById(R.id.qname29); quizNameView30 = (TextView)findViewById(R.id.qname30);

        // The list keeps view order 1 to 30, so the i-th row of a result lands in the i-th view.
        final List<TextView> quizNameViews = new ArrayList<>();
        quizNameViews.add(quizNameView1);quizNameViews.add(quizNameView2);quizNameViews.add(quizNameView3);quizNameViews.add(quizNameView4);quizNameViews.add(quizNameView5);
        quizNameViews.add(quizNameView6);quizNameViews.add(quizNameView7);quizNameViews.add(quizNameView8);quizNameViews.add(quizNameView9);quizNameViews.add(quizNameView10);
        quizNameViews.add(quizNameView11);quizNameViews.add(quizNameView12);quizNameViews.add(quizNameView13);quizNameViews.add(quizNameView14);quizNameViews.add(quizNameView15);
        quizNameViews.add(quizNameView16);quizNameViews.add(quizNameView17);quizNameViews.add(quizNameView18);quizNameViews.add(quizNameView19);quizNameViews.add(quizNameView20);
        quizNameViews.add(quizNameView21);quizNameViews.add(quizNameView22);quizNameViews.add(quizNameView23);quizNameViews.add(quizNameView24);quizNameViews.add(quizNameView25);
        quizNameViews.add(quizNameView26);quizNameViews.add(quizNameView27);quizNameViews.add(quizNameView28);quizNameViews.add(quizNameView29);quizNameViews.add(quizNameView30);


        // Get the SearchView and set the searchable configuration
        SearchManager searchManagerQ = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchViewQ = (SearchView) findViewById(R.id.searchViewQ);
        // Both SearchViews share SearchableActivity's searchable configuration. Typed text is
        // handled by the listener below, not by that activity.
        searchViewQ.setSearchableInfo(searchManagerQ.getSearchableInfo(new ComponentName(this, SearchableActivity.class)));
        searchViewQ.setIconifiedByDefault(false); // Do not iconify the widget; expand it by default


        searchViewQ.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                boolean query;
                if(newText.length()<1){
                    for(int i =0 ; i < quizNameViews.size(); i++){
                        quizNameViews.get(i).setText("");
                        quizNameViews.get(i).setVisibility(View.GONE);
                    }
                    query=true;
                }
                else {
                    query = false;
                    // A fresh DataAdapter is made on every keystroke. createDataBase runs before
                    // open, and close follows right after searchByName returns.
                    DataAdapter mDbHelper = new DataAdapter(getApplicationContext());
                    mDbHelper.createDataBase();
                    mDbHelper.open();

                    Cursor testdata = mDbHelper.searchByName(newText);
                    mDbHelper.close();

                    // Every row is cleared and hidden before refilling. Otherwise a shorter result
                    // would leave names from the previous query showing in the rows after it.
                    for(int i =0; i < quizNameViews.size(); i++){
                        quizNameViews.get(i).setText("");
                        quizNameViews.get(i).setVisibility(View.GONE);
                    }

                    // A null cursor leaves all rows hidden. Otherwise row i gets the Name column
                    // of result i and becomes visible. For example, a query matching 3 rows fills
                    // and shows views 1 to 3 and keeps views 4 to 30 hidden.
                    if (testdata != null) {
                        if (testdata.moveToFirst()) {
                            int i = 0;
                            do {
                                String name = testdata.getString(testdata.getColumnIndex("Name"));
                                quizNameViews.get(i).setText(name);
                                quizNameViews.get(i).setVisibility(View.VISIBLE);
                                i++;
                            } while (testdata.moveToNext());
                        }
                        testdata.close();
                    }
                }
                return query;
            }
            @Override
            public boolean onQueryTextSubmit(String sSearchText) {
                // Pressing search on the quiz SearchView does not use the submitted text. It only
                // tells the quiz fragment at index 0 to switch views.
                QuizFragment game_q_f = (QuizFragment) fragments.get(0);
                game_q_f.switchToGameQ();
                return true;
            }
        });


        // Same lookup as the quiz rows, for ids sname1..sname30 in the search tab.
        searchNameView1 = (TextView)findViewById(R.id.sname1); searchNameView2 = (TextView)findViewById(R.id.sname2);	searchNameView3 = (TextView)findViewById(R.id.sname3); searchNameView4 = (TextView)findViewById(R.id.sname4);
        searchNameView5 = (TextView)findViewById(R.id.sname5); searchNameView6 = (TextView)findViewById(R.id.sname6); searchNameView7 = (TextView)findViewById(R.id.sname7); searchNameView8 = (TextView)findViewById(R.id.sname8);
        searchNameView9 = (TextView)findViewById(R.id.sname9); searchNameView10 = (TextView)findViewById(R.id.sname10);	searchNameView11 = (TextView)findViewById(R.id.sname11); searchNameView12 = (TextView)findViewById(R.id.sname12);
        searchNameView13 = (TextView)findViewById(R.id.sname13); searchNameView14 = (TextView)findViewById(R.id.sname14); searchNameView15 = (TextView)findViewById(R.id.sname15); searchNameView16 = (TextView)findViewById(R.id.sname16);
        searchNameView17 = (TextView)findViewById(R.id.sname17); searchNameView18 = (TextView)findViewById(R.id.sname18); searchNameView19 = (TextView)findViewById(R.id.sname19); searchNameView20 = (TextView)findViewById(R.id.sname20);
        searchNameView21 = (TextView)findViewById(R.id.sname21); searchNameView22 = (TextView)findViewById(R.id.sname22); searchNameView23 = (TextView)findViewById(R.id.sname23); searchNameView24 = (TextView)findViewById(R.id.sname24);
        searchNameView25 = (TextView)findViewById(R.id.sname25); searchNameView26 = (TextView)findViewById(R.id.sname26); searchNameView27 = (TextView)findViewById(R.id.sname27); searchNameView28 = (TextView)findViewById(R.id.sname28);
        searchNameView29 = (TextView)findViewById(R.id.sname29); searchNameView30 = (TextView)findViewById(R.id.sname30);


        // Ordered list of the search rows, so the i-th cursor row maps to the i-th view.
        final List<TextView> searchNameViews = new ArrayList<>();
        searchNameViews.add(searchNameView1);searchNameViews.add(searchNameView2);searchNameViews.add(searchNameView3);searchNameViews.add(searchNameView4);searchNameViews.add(searchNameView5);
        searchNameViews.add(searchNameView6);searchNameViews.add(searchNameView7);searchNameViews.add(searchNameView8);searchNameViews.add(searchNameView9);searchNameViews.add(searchNameView10);
        searchNameViews.add(searchNameView11);searchNameViews.add(searchNameView12);searchNameViews.add(searchNameView13);searchNameViews.add(searchNameView14);searchNameViews.add(searchNameView15);
        searchNameViews.add(searchNameView16);searchNameViews.add(searchNameView17);searchNameViews.add(searchNameView18);searchNameViews.add(searchNameView19);searchNameViews.add(searchNameView20);
        searchNameViews.add(searchNameView21);searchNameViews.add(searchNameView22);searchNameViews.add(searchNameView23);searchNameViews.add(searchNameView24);searchNameViews.add(searchNameView25);
        searchNameViews.add(searchNameView26);searchNameViews.add(searchNameView27);searchNameViews.add(searchNameView28);searchNameViews.add(searchNameView29);searchNameViews.add(searchNameView30);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManagerS = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchViewS = (SearchView) findViewById(R.id.searchViewS);
        searchViewS.setSearchableInfo(searchManagerS.getSearchableInfo(new ComponentName(this, SearchableActivity.class)));
        searchViewS.setIconifiedByDefault(false); // Do not iconify the widget; expand it by default

        searchViewS.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {

                DataAdapter mDbHelper = new DataAdapter(getApplicationContext());
                mDbHelper.createDataBase();
                mDbHelper.open();

                // Same open-search-close order as the quiz listener, on a new DataAdapter each
                // call.
                Cursor testdata = mDbHelper.searchByName(newText);
                mDbHelper.close();

                for(int i =0; i < searchNameViews.size(); i++){
                    searchNameViews.get(i).setText("");
                    searchNameViews.get(i).setVisibility(View.VISIBLE);
                }

                if (testdata != null) {
                    if (testdata.moveToFirst()) {
                        int i = 0;
                        // Names fill rows from the top in cursor order. Rows past the last result
                        // stay visible with empty text.
                        do{
                            String name =	testdata.getString(testdata.getColumnIndex("Name"));
                            searchNameViews.get(i).setText(name);
                            i++;
                        }while (testdata.moveToNext());
                    }
                    testdata.close();
                }
                return false;
            }
            @Override
            public boolean onQueryTextSubmit(String sSearchText) {
                return true;
            }
        });



        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        ((ExplorerFragment) fragments.get(1)).clearEvaluation();
        ((OpeningSearchFragment) fragments.get(2)).stopEvaluation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement

        if (id == R.id.goPro) {
                // The dialog is created from the builder first. The custom layout is attached
                // through setView before show, and the dismiss button closes the dialog by the
                // final reference captured here.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final AlertDialog dialog = builder.create();

                LayoutInflater inflater = getLayoutInflater();
                // buy_menu must contain both the goToStore and dismissBuyMenu buttons, or the
                // setOnClickListener calls below fail.
                View dialogLayout = inflater.inflate(R.layout.buy_menu, null);
                Button goToStore = (Button) dialogLayout.findViewById(R.id.goToStore);
                Button dismiss = (Button) dialogLayout.findViewById(R.id.dismissBuyMenu);

                View.OnClickListener goToStoreActivity = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opens the market details URI for the paid package. If no app can handle
                        // the intent, ActivityNotFoundException is caught and the click does
                        // nothing.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.ChessOpeningMasterPro"));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                };
                goToStore.setOnClickListener(goToStoreActivity);

                View.OnClickListener dismissAlertDialog = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                };
                dismiss.setOnClickListener(dismissAlertDialog);

                // Both the background and the layout are applied to the already-created dialog
                // before show.
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.outline_border);
                dialog.setView(dialogLayout);

                dialog.show();
        }
        if (id == R.id.copyFENToClipboard) {

            // Copies the current explorer position: the FEN comes from the fragment at index 1
            // through boardState.game. The toast is shown before the clip is set.
            ExplorerFragment explorerFragmnet = (ExplorerFragment) fragments.get(1);
            Toast.makeText(this, "Copied to clipboard!", Toast.LENGTH_SHORT).show();

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // "FEN" is only the clip's label. The clipboard text is the FEN string itself.
            ClipData clip = ClipData.newPlainText("FEN", explorerFragmnet.boardState.game.getFen());
            clipboard.setPrimaryClip(clip);
        }

        if (id == R.id.about) {
                // About dialog, built like the purchase dialog, with only a dismiss button in
                // about_menu.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final AlertDialog dialog = builder.create();

                LayoutInflater inflater = getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.about_menu, null);

                Button dismiss = (Button) dialogLayout.findViewById(R.id.dismissAboutMenu);

                View.OnClickListener dismissAlertDialog = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                };

                dismiss.setOnClickListener(dismissAlertDialog);

                dialog.setView(dialogLayout);

                dialog.show();
        }

        // The superclass result is returned even when one of the items above was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((ExplorerFragment) fragments.get(1)).clearEvaluation();
        ((OpeningSearchFragment) fragments.get(2)).stopEvaluation();
    }

    /**
     * Each resume, including the one that follows onCreate, clears the cooldown flag and starts a
     * new 3-minute wait, so no ad shows within 3 minutes of returning to the screen.
     */
    public void onResume() {
        super.onResume();

        adCooldownOver = false;
        new CountDownTimer(adIntervalMillis, adIntervalMillis) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                adCooldownOver = true;

            }
        }.start();

    }

    /**
     * Search-tab handlers: each casts index 2 to OpeningSearchFragment and forwards. This one also
     * passes the clicked view on.
     */
    public void searchOpeningS(View sView){
        ((OpeningSearchFragment) fragments.get(2)).searchOpeningS(sView);

    }
    /**
     * Checks the ad gate before changing the search tab's view.
     */
    public void switchToSearchS(View sView){
        showAdIfReady();
        ((OpeningSearchFragment) fragments.get(2)).switchToSearchS();
    }

    public void backS(View sView){
        ((OpeningSearchFragment) fragments.get(2)).backS();
    }
    /**
     * Forwards the evaluation request to the search fragment.
     */
    public void evalS(View sView){
        ((OpeningSearchFragment) fragments.get(2)).evalS();

    }
    public void restartS(View sView){
        ((OpeningSearchFragment) fragments.get(2)).restartS();}
    public void forwardS(View sView){
        ((OpeningSearchFragment) fragments.get(2)).forwardS();}



    /**
     * Explorer-tab handlers all use index 1. This one and restartE also check the ad gate first.
     */
    public void backE(View sView){
        showAdIfReady();
        ((ExplorerFragment) fragments.get(1)).backE();
    }
    /**
     * Passes the tapped square's view on, so the fragment can tell which square was pressed.
     */
    public void squareTappedE(View sView){
        ((ExplorerFragment) fragments.get(1)).squareTappedE(sView);
    }
    public void evalE(View sView){
        ((ExplorerFragment) fragments.get(1)).evalE();
    }
    public void restartE(View sView){
        showAdIfReady();
        ((ExplorerFragment) fragments.get(1)).restartE();
    }
    public void forwardE(View sView){
        ((ExplorerFragment) fragments.get(1)).forwardE();
    }
    /**
     * Forwards the board flip to the explorer fragment.
     */
    public void flipE(View sView){
        ((ExplorerFragment) fragments.get(1)).flipE();
    }


    /**
     * Quiz-tab handlers all use index 0. This is the same switch the quiz SearchView triggers on
     * submit.
     */
    public void switchToGameQ(View sView){
        ((QuizFragment) fragments.get(0)).switchToGameQ();
    }
    /**
     * Passes the clicked view on, so the fragment can read which opening was picked.
     */
    public void openingSelectedQ(View sView){
        ((QuizFragment) fragments.get(0)).openingSelectedQ(sView);
    }
    /**
     * Forwards the clicked view, as openingSelectedQ does.
     */
    public void chooseGO(View sView){
        ((QuizFragment) fragments.get(0)).chooseGO(sView);
    }
    /**
     * Like switchToSearchGN, it checks the ad gate before leaving the quiz's board view.
     */
    public void switchToSearchGO(View sView){
        showAdIfReady();
        ((QuizFragment) fragments.get(0)).switchToSearchGO();
    }
    public void restartGO(View sView){
        ((QuizFragment) fragments.get(0)).restartGO();
    }
    public void backGO(View sView){
        ((QuizFragment) fragments.get(0)).backGO();
    }
    public void forwardGO(View sView){
        ((QuizFragment) fragments.get(0)).forwardGO();
    }
    /**
     * Board taps for the quiz's second board pass the square's view on, like squareTappedE.
     */
    public void squareTappedGN(View sView){
        ((QuizFragment) fragments.get(0)).squareTappedGN(sView);

    }
    public void switchToSearchGN(View sView){
        showAdIfReady();
        ((QuizFragment) fragments.get(0)).switchToSearchGN();
    }
    public void restartGN(View sView){
        ((QuizFragment) fragments.get(0)).restartGN();
    }
    public void backGN(View sView){
        ((QuizFragment) fragments.get(0)).backGN();
    }
    public void forwardGN(View sView){
        ((QuizFragment) fragments.get(0)).forwardGN();
    }
    /**
     * Forwards to the quiz fragment without the clicked view.
     */
    public void clearSelectedQ(View sView){
        ((QuizFragment) fragments.get(0)).clearSelectedQ();
    }

}
