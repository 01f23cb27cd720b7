// Stand-in for com.google.android.material (not served here): only the members this project calls.
package com.google.android.material.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

/** A framework LinearLayout under the Material name; layouts inflate it by this class name. */
public class TabLayout extends LinearLayout {
  public TabLayout(Context context) {
    super(context);
  }

  public TabLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  private final List<Tab> tabs = new ArrayList<>();
  private final List<OnTabSelectedListener> listeners = new ArrayList<>();
  private int selected = -1;

  public Tab newTab() {
    return new Tab(this);
  }

  /** Adds the tab as a clickable label; the first tab added is selected. */
  public void addTab(Tab tab) {
    tab.position = tabs.size();
    tabs.add(tab);
    addView(tab.view);
    // Listeners are not told of this first selection, unlike the library, where addTab selects the
    // first tab through select().
    if (selected < 0) selected = 0;
  }

  public Tab getTabAt(int index) {
    return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
  }

  public int getSelectedTabPosition() {
    return selected;
  }

  public void addOnTabSelectedListener(OnTabSelectedListener listener) {
    listeners.add(listener);
  }

  public interface OnTabSelectedListener {
    void onTabSelected(Tab tab);

    void onTabUnselected(Tab tab);

    void onTabReselected(Tab tab);
  }

  public static class Tab {
    private final TabLayout parent;
    private final TextView view;
    private int position = -1;

    Tab(TabLayout parent) {
      this.parent = parent;
      this.view = new TextView(parent.getContext());
      view.setPadding(24, 16, 24, 16);
      view.setOnClickListener(v -> select());
    }

    public Tab setText(CharSequence text) {
      view.setText(text);
      return this;
    }

    public int getPosition() {
      return position;
    }

    public void select() {
      int old = parent.selected;
      parent.selected = position;
      // The library calls every onTabUnselected before any onTabSelected; here each listener gets
      // both in turn.
      for (OnTabSelectedListener l : new ArrayList<>(parent.listeners)) {
        if (old == position) {
          l.onTabReselected(this);
        } else {
          if (old >= 0) l.onTabUnselected(parent.tabs.get(old));
          l.onTabSelected(this);
        }
      }
    }
  }
}
