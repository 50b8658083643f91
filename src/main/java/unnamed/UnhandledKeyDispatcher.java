/*
 * Searches a view tree depth-first for a target view, descending only through views that are keys
 * of focusedViews, and returns null when nothing qualifies.
 */
package unnamed;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.lorneto.client.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class UnhandledKeyDispatcher {
    public static final ArrayList viewsWithKeyHandlers = new ArrayList();
    public WeakHashMap focusedViews;
    public SparseArray listenerTags;
    public WeakReference lastFocusedView;

    /**
     * A null focusedViews, or a view missing from it, returns null at once without visiting
     * children. Children are tried from the highest index down, and the first non-null result from
     * any subtree wins.
     */
    public final View findUnhandledTarget(View view) {
        if (focusedViews != null && focusedViews.containsKey(view)) {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
                    View target = findUnhandledTarget(viewGroup.getChildAt(i));
                    if (target != null) {
                        return target;
                    }
                }
            }
            // Only reached after no child produced a target; a missing tag or an empty list falls
            // through to null.
            ArrayList listeners = (ArrayList) view.getTag(R.id.tag_unhandled_key_listeners);
            if (listeners != null) {
                int i = listeners.size() - 1;
                if (i >= 0) {
                    listeners.get(i).getClass();
                    throw new ClassCastException();
                }
            }
        }
        return null;
    }
}
