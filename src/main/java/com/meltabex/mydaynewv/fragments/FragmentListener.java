/*
 * Callback interface that the host activity implements, so fragments can announce themselves with
 * a title or ask to be removed.
 */
package com.meltabex.mydaynewv.fragments;

import android.support.v4.app.Fragment;

public interface FragmentListener {
	
	public void onFragmentChanged(Fragment currentFragment, Fragment newFragment,String text);
	public void onRemoveFragment(Fragment fragmentToRemove);
	
}
