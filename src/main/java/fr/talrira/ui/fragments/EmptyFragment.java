package fr.talrira.ui.fragments;

import android.support.v4.app.Fragment;

/**
 * The options of a page that has none.
 */
public class EmptyFragment extends Fragment {
}
