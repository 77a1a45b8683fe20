/*
 * Inflates one static layout and holds no data, arguments or state.
 */
package net.alnetro.lexy.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.alnetro.lexy.R;

/**
 * The comments tab of the skin detail page. Skins have no comments to load, so it shows its
 * empty state.
 */
public class SkinEvaluateFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_skin_evaluate, container, false);
    }
}
