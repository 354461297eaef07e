/*
 * Hosts the review pages as child fragments in one dialog container and swaps the page each time a
 * child reports progress. The rating page leads to feedback, and feedback leads to thanks.
 * closeFragment() dismisses the whole dialog, whichever page calls it.
 */
package com.garvedex.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * The review popup the dashboard shows once after a scan: rating (page 2), feedback (page 3) and
 * thanks (page 4), each shown in this dialog's child fragment manager.
 */
public class ReviewPopupFragment extends DialogFragment implements
        FragmentReview2.FragmentReview2Listener, FragmentReview3.FragmentReview3Listener,
        FragmentReview4.FragmentReview4Listener {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.review_popup, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // After recreation the child fragment manager restores the current page by itself. The
        // first page is therefore added only on a fresh start, which keeps a restore from jumping
        // back to the rating.
        if (savedInstanceState == null) {
            showPage(new FragmentReview2());
        }
    }

    private void showPage(Fragment page) {
        // commitAllowingStateLoss lets a page change go through after the state has been saved
        // without throwing, at the cost of that change being lost on restore.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.reviewFragmentContainer, page)
                .commitAllowingStateLoss();
    }

    @Override
    public void onButtonPressed2() {
        showPage(new FragmentReview3());
    }

    @Override
    public void onButtonPressed3() {
        // Skips the page change when a callback arrives after this dialog has been removed,
        // because the child fragment manager can no longer be used then.
        if (isAdded()) {
            showPage(new FragmentReview4());
        }
    }

    @Override
    public void closeFragment() {
        // Dismisses without throwing even if the host's state has already been saved.
        dismissAllowingStateLoss();
    }
}
