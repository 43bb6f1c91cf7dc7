/*
 * Shows a simpler bottom-navigation screen that swaps one fragment at a time into main_container
 * instead of using a pager. Four fragment instances are created with the activity and reused, so
 * every tap on a tab shows the same instance again. The notifications and post items share the
 * placeholder fragment.
 */
package com.zalromex;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.dailyprices.GroupsFragment;
import app.dailyprices.HomeFragment;
import app.dailyprices.PlaceholderFragment;
import app.dailyprices.ProfileFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BnavTest extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener{
    BottomNavigationView navigationView;
    /**
     * Created once per activity instance; a replace removes a fragment from the container, and a
     * later tap adds the same object back.
     */
    HomeFragment firstFragment = new HomeFragment();
    GroupsFragment secondFragment = new GroupsFragment();
    PlaceholderFragment thirdFragment = new PlaceholderFragment();
    ProfileFragment fourthFragment = new ProfileFragment();

    private void initViews() {
        navigationView = findViewById(R.id.nav_view);
        navigationView.setOnNavigationItemSelectedListener(this);
        // Set after the listener is attached so this selection goes through
        // onNavigationItemSelected, which fills the container with the home fragment at startup.
        navigationView.setSelectedItemId(R.id.tab_home);
        setupNavigation();
    }

    private void setupNavigation() {
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        FragmentTransaction fragmentTransaction;
        // Each matched case opens its own transaction, while an unknown id returns false before
        // any is made, so the commit below only runs for a matched tab.
        switch (item.getItemId()){
            case R.id.tab_home:
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_container,firstFragment);
                break;
            case  R.id.tab_groups:
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_container,secondFragment);
                break;
            case R.id.tab_notifications:
            case R.id.tab_post:
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_container,thirdFragment);
                break;
            case R.id.tab_profile:
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_container,fourthFragment);
                break;
            default:
                return false;
        }
        // commit schedules the replace on the main thread, so it is applied after this method
        // returns.
        fragmentTransaction.commit();
        return true;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Forces a right-to-left layout on the whole window.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        initViews();
    }
}
