package fr.talrira.ui.fragments;

import android.support.v4.app.Fragment;

/**
 * The side menu when the root menu holds a single entry.
 */
public class EmptyMenuFragment extends Fragment {
}
