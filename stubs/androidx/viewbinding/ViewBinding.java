// Stand-in for androidx.viewbinding (not served here): only the members this project calls.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}
