/*
 * Builds the start screen by inflating home_activity and filling its recycler with a vertical
 * TitleListAdapter list keyed "home". A tap starts the screen named at the tapped position of
 * R.array.activity_000_classes. The remaining overrides mark it as a top-level screen with a
 * toolbar, no parent classes and no reachable parent, reported to analytics as "Home".
 */
package net.mivorio.dev459376.app637018;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * The start screen: the activity_000 list, each entry opening its screen.
 */
public class HomeActivity extends MivorioActivity implements ClickHandler {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The activity is both the context and the click handler, so row taps come back to
        // onItemClick with the row's position.
        recyclerView.setAdapter(new TitleListAdapter(this, this, "home"));
    }

    @Override
    public void onItemClick(int position) {
        // The position indexes the classes array directly, so a position past the array's end
        // throws from createIntent instead of starting anything.
        IntentLauncher.launch(this, IntentLauncher.createIntent(this, R.array.activity_000_classes, position));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[]{};
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }
}
