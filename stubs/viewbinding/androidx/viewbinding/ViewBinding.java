// Stand-in for androidx.viewbinding's ViewBinding (the package is not served by the registry):
// only the member that the binding classes in databinding/ implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A binding of a layout's views; getRoot is the layout's top view. */
public interface ViewBinding {
  @NonNull
  View getRoot();
}
