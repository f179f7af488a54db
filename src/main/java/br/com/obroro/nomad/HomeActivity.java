/*
 * Main screen that hosts five tab pages (dialer, favorites, contacts, history, actions) in a
 * ViewPager tied to an icon-only TabLayout, and starts NomadService when created. Each resume
 * sends the user to the intro screen when permissions are missing or the intro preference is set.
 * Otherwise, when initial setup is not done, it opens the welcome screen and finishes. Fragments
 * cast their activity to this class to change page and to leave a number for the dialer with
 * putSaveToDialer. Page changes are saved to preferences and close the soft keyboard, and
 * options-menu items are matched by their titles.
 */
package br.com.obroro.nomad;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import br.com.obroro.nomad.control.ITabControl;
import br.com.obroro.nomad.preferences.NomadPreferences;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, ITabControl{

    private static final String TAG = "MyActivity";

    private ViewPager mViewPager;

    private ViewPagerAdapter mViewPagerAdapter;
    private TabLayout tabLayout;

    private final int REQUEST_PERMISSION_CODE = 1001;

    private String mTabFragmentDialer;

    /**
     * Number left for the dialer by other pages; stays null until putSaveToDialer is called.
     */
    private String mSaveToDialer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must run before setCurrentItem below, which needs the adapter already set on mViewPager.
        initViewPager();

        // Siga adiante, inicie o serviço
        startNomadService();

        // Opens on page 0, the dialer.
        mViewPager.setCurrentItem(0);



    }
    /**
     * Page indexes follow the order setupViewPager adds them: 0 dialer, 1 favorites, 2 contacts, 3
     * history, 4 actions.
     */
    public void setCurrentPage(int position){
        mViewPager.setCurrentItem(position);
    }
    private void initViewPager() {

        //*** ViewPager para exibir os fragments em forma de páginas. ***
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.addOnPageChangeListener(this);
        // The adapter has to hold all five pages before setupWithViewPager, which creates one tab
        // per page; getTabAt(0) to getTabAt(4) below rely on that count.
        setupViewPager();



        //*** TabLayout para exibir os nomes/imagens das abas. ***
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);


        tabLayout.getTabAt(0).setIcon(R.drawable.phone);
        tabLayout.getTabAt(1).setIcon(R.drawable.favorite);
        tabLayout.getTabAt(2).setIcon(R.drawable.contacts);
        tabLayout.getTabAt(3).setIcon(R.drawable.history);
        tabLayout.getTabAt(4).setIcon(R.drawable.settings);

        // Cores da TabBar
        tabLayout.setBackgroundColor(getResources().getColor(R.color.primary_color));

        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);

    }

    private void setupViewPager() {
        // One empty Bundle is shared as the arguments of all five fragments.
        Bundle bundle = new Bundle();

        FragmentDialer jFragmentMainDialer = new FragmentDialer();
        jFragmentMainDialer.setArguments(bundle);

        FragmentFavorite jFragmentMainFavorite = new FragmentFavorite();
        jFragmentMainFavorite.setArguments(bundle);

        FragmentContacts jFragmentMainContacts = new FragmentContacts();
        jFragmentMainContacts.setArguments(bundle);

        FragmentRecents jFragmentMainHistory = new FragmentRecents();
        jFragmentMainHistory.setArguments(bundle);

        FragmentActions jFragmentMainActions = new FragmentActions();
        jFragmentMainActions.setArguments(bundle);


        // FragmentPagerAdapter shows these instances as the pages, unless the fragment manager
        // already holds restored ones under the pages' tags; getFragment looks those up first.
        mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        mViewPagerAdapter.addFragment(jFragmentMainDialer, "Dialer");
        mViewPagerAdapter.addFragment(jFragmentMainFavorite, "Favorite");
        mViewPagerAdapter.addFragment(jFragmentMainContacts, "Contacts");
        mViewPagerAdapter.addFragment(jFragmentMainHistory, "History");
        mViewPagerAdapter.addFragment(jFragmentMainActions, "Actions");


        mViewPager.setAdapter(mViewPagerAdapter);

    }

    /**
     * Returns the fragment the fragment manager holds under the pager's tag for this position, or
     * else the instance from the adapter's list. Returns null while setupViewPager has not yet
     * created the adapter.
     */
    public Fragment getFragment(final int position) {
        if (mViewPagerAdapter == null)
            return null;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(getFragmentTag(position));
        return fragment != null ? fragment : mViewPagerAdapter.getItem(position);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fluxo de verificação de permissões
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (
                checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED
                ))
                ||
                (NomadPreferences.getInstance().getBooleanPreference(NomadPreferences.APP_SHOW_INTRO) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ) {
            // Reached on API 23 and up when READ_CONTACTS, READ_PHONE_STATE or WAKE_LOCK is not
            // granted, or when APP_SHOW_INTRO is true. Below API 23 both checks are false, so on
            // API 22, for example, only the setup check runs. This activity is not finished here,
            // so it resumes again after the intro.
            Intent intent = new Intent(this, JIntroActivity.class);
            startActivity(intent);
        } else {
            // Checando se já foi configurado anteriormente
            NomadPreferences preferences = NomadPreferences.getInstance();
            // Without the initial configuration, the welcome screen replaces this activity; finish
            // removes it from the back stack.
            if(!preferences.getAppInitialConfigDone()) {
                startActivity(new Intent(this, WelcomeActivity.class));
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {

        FragmentFavorite favFragment = FragmentFavorite.getInstance();
        FragmentDialer dialerFragment = FragmentDialer.getInstance();

        boolean dialerFragmentLock = false;
        boolean favFragmentLock = false;

        // Both fragments are asked separately, so each gets the back press even when the other
        // consumed it; the activity handles it only when neither did.
        if (dialerFragment != null && dialerFragment.onBackPressed()) {
            dialerFragmentLock = true;
        }
        if (favFragment != null && favFragment.onBackPressed()) {
            favFragmentLock = true;
        }

        if (dialerFragmentLock || favFragmentLock) {
            return;
        }

        super.onBackPressed();
    }

    /**
     * Builds the tag FragmentPagerAdapter gives its pages: "android:switcher:", the pager id, ":"
     * and the item id, which equals the position because getItemId is not overridden. Position 3,
     * for example, gives "android:switcher:<viewpager id>:3".
     */
    private String getFragmentTag(final int pos) {
        return "android:switcher:" + R.id.viewpager + ":" + pos;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Items are added without ids, so onOptionsItemSelected matches them by title; flag 0
        // keeps each item in the overflow menu.
        MenuItem configuracoes = menu.add(getString(R.string.menu_settings));
        configuracoes.setShowAsAction(0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // The permissions item exists only on API 23 and up, under the same literal title
            // onOptionsItemSelected checks.
            MenuItem permissoes = menu.add("Permissões");
            permissoes.setShowAsAction(0);

        }

        MenuItem help = menu.add(getString(R.string.menu_help));
        help.setShowAsAction(0);


        MenuItem sobre = menu.add(getString(R.string.menu_about));
        sobre.setShowAsAction(0);

        MenuItem sair = menu.add(getString(R.string.menu_exit));
        sair.setShowAsAction(0);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String title = item.getTitle().toString();

        if (title.equals(getString(R.string.menu_settings))) {

            startActivity(new Intent().setClass(this, SettingsActivity.class));

        } else if (title.equals(getString(R.string.menu_help))) {
            Intent i = new Intent(this, WebViewActivity.class);
            // Spanish locales get the Spanish manual and every other language the default one,
            // both loaded from the app's assets.
            if(getResources().getConfiguration().locale.getLanguage().equals("es")) {
                i.putExtra("url", "file:///android_asset/www/manual_es.html");
            } else {
                i.putExtra("url", "file:///android_asset/www/manual.html");
            }
            Log.v(TAG, "Location:" + getResources().getConfiguration().locale.getLanguage());
            startActivity(i);
        } else if (title.equals("Permissões")) {
            Intent intent = new Intent(this, JIntroActivity.class);
            startActivity(intent);
        }
        else if (title.equals(getString(R.string.menu_about))) {

            startActivity(new Intent().setClass(this, AboutActivity.class));

        } else if (title.equals(getString(R.string.menu_exit))) {
            // Exit asks the service to stop its tasks, then closes this activity.
            stopNomadService();

            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Hides the soft keyboard for whichever view in the pager's window has focus; when no view has
     * focus nothing happens.
     */
    public void closeVirtualKeyboard() {
        // Verify if the keyboard is open
        if(mViewPager.getRootView() != null) {
            View view = mViewPager.getRootView().findFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public void startNomadService() {
        Intent intent = new Intent(this, NomadService.class);
        startService(intent);
    }

    private void stopNomadService() {
        Intent stopRegisterServiceIntent = new Intent(getApplicationContext(), NomadService.class);
        // The stop request goes out through startService with this action string, so NomadService
        // receives it as a command instead of being stopped with stopService.
        stopRegisterServiceIntent.setAction("br.com.obroro.nomad.ACTION_STOP_TASKS");
        startService(stopRegisterServiceIntent);
    }

    public void setTabFragmentDialer(final String tag){
        this.mTabFragmentDialer = tag;
    }

    public String getTabFragmentDialer(){
        return this.mTabFragmentDialer;
    }

    public void putSaveToDialer(String number){
        mSaveToDialer = number;
    }
    public String getSaveToDialer() {
        return mSaveToDialer;
    }

    //Navegação para o fragment em foco.
    public void setFragment(int tab) {
        // Unlike setCurrentPage and setSelectedNavigationItem, this asks for a smooth scroll to
        // the page.
        mViewPager.setCurrentItem(tab, true);
    }

    // Pager listener over ride
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int tab) {
        // Each page change is saved to preferences and closes any open keyboard.
        NomadPreferences.getInstance().setAppCurrentTab(tab);
        closeVirtualKeyboard();

    }

    @Override
    public void setSelectedNavigationItem(int tab) {
        mViewPager.setCurrentItem(tab);
    }

    /**
     * Keeps fragments and titles in two parallel lists in the order addFragment is called, and
     * getItem returns the stored instance at that index. getPageTitle returns null, so the tabs
     * show only the icons set in initViewPager.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }
}
