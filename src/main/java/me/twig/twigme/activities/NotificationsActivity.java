package me.twig.twigme.activities;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import me.twig.twigme.R;
import me.twig.twigme.fragments.CardNotificationsGroupFragment;

/**
 * The stored notifications outside the main screen: CardNotificationsGroupFragment in a
 * pull-to-refresh container; refreshing reloads the list from the notification store.
 */
public class NotificationsActivity extends BaseActivity {

    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.bottom_bar_notification);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showNotifications();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        showNotifications();
    }

    private void showNotifications() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, CardNotificationsGroupFragment.createInstance())
                .commitAllowingStateLoss();
    }

    public void enableSwipeToRefresh(boolean enable) {
        swipeRefreshLayout.setEnabled(enable);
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
