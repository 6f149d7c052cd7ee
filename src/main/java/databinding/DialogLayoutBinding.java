/*
 * Wraps a layout that holds a progress bar. Either inflate overload ends in bind, whose
 * constructor requires the progress bar by id, so a binding always carries it or construction
 * fails with an exception.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.galnovex.status.saver.R;

/** View binding of res/layout/dialog_layout.xml. */
public final class DialogLayoutBinding {
    private final View rootView;
    public final ProgressBar progressBar;

    private DialogLayoutBinding(View root) {
        rootView = root;
        progressBar = Views.require(root, R.id.progress_bar);
    }

    public View getRoot() {
        return rootView;
    }

    public static DialogLayoutBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent adds the root to parent after inflation; a null parent is accepted only when
     * it is false.
     */
    public static DialogLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(Views.inflate(inflater, R.layout.dialog_layout, parent, attachToParent));
    }

    public static DialogLayoutBinding bind(View root) {
        return new DialogLayoutBinding(root);
    }
}
