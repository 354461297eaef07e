/*
 * Shows the last page of a review popup, whose only action is a close button that asks the parent
 * fragment, through FragmentReview4Listener, to dismiss the popup.
 */
package com.garvedex.android;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.tinylog.Logger;

public class FragmentReview4 extends Fragment {

    /**
     * Implemented by the parent fragment to dismiss the popup.
     */
    interface FragmentReview4Listener{
        void closeFragment();
    }

    public FragmentReview4(){super(R.layout.review_fragment_4);}

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) { // Since the fragment has been inflated at this point, we can access the contents of the fragment's View programmatically

        Logger.info("Review popup page 4 loaded");

        // Access child views programmatically
        Button closeButton = view.findViewById(R.id.buttonReviewClose4);

        closeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                closeFragment();
            }
        });
    }

    void closeFragment(){
        // With no parent fragment, getParentFragment returns null, and the resulting
        // NullPointerException is caught and logged instead of closing.
        FragmentReview4Listener listener = (FragmentReview4Listener) getParentFragment();

        try {
            listener.closeFragment();
        } catch (NullPointerException e){
            Logger.error("Unable to close the fragment");
            Logger.error(e);
        }
    }
}
