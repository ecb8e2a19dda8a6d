package com.brideno.core;

import android.app.Fragment;

/**
 * The base class of the app's screens.
 */
public class LVAFragment extends Fragment {
}
