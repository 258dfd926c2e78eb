/*
 * Stand-in for the data binding runtime's DataBindingUtil (android.databinding, not served here):
 * only the members the app calls. The real runtime finds a layout's binding class through a
 * generated mapper; this one follows the same naming rule, <package>.databinding.<LayoutName>Binding
 * with a static bind(View).
 */
package android.databinding;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
                                                        ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, false);
        Resources res = inflater.getContext().getResources();
        StringBuilder name = new StringBuilder(res.getResourcePackageName(layoutId)).append(".databinding.");
        for (String part : res.getResourceEntryName(layoutId).split("_")) {
            if (!part.isEmpty()) {
                name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        name.append("Binding");
        try {
            @SuppressWarnings("unchecked")
            T binding = (T) Class.forName(name.toString()).getMethod("bind", View.class).invoke(null, root);
            return binding;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No binding class " + name + " for layout " + layoutId, e);
        }
    }
}
