/*
 * Shows a star rating bar with Next and Close buttons inside the review dialog. Next saves the
 * rating to the "CertoPrefs" preferences and asks the parent to move on, and Close asks the parent
 * to dismiss. Both buttons reach the dialog through getParentFragment(), so this page works only
 * as a child of a FragmentReview2Listener.
 */
package com.garvedex.android;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.tinylog.Logger;

/**
 * Rating page of the review popup. It stores the star rating that page 3 sends with the feedback,
 * and reports navigation to the parent fragment, which must implement FragmentReview2Listener.
 */
public class FragmentReview2 extends Fragment {

    /**
     * The parent fragment must implement this, because both click handlers cast
     * getParentFragment() to it.
     */
    interface FragmentReview2Listener{
        void onButtonPressed2();
        void closeFragment();
    }

    public FragmentReview2(){super(R.layout.review_fragment_2);}

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        Logger.info("Review popup page 2 loaded");
        Button nextButton = view.findViewById(R.id.buttonReviewNext2);
        Button closeButton = view.findViewById(R.id.buttonReviewClose2);
        RatingBar ratingBar = view.findViewById(R.id.ratingBarReview);
        nextButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // commit() writes synchronously, so the stored rating is in place before the
                // parent shows the next page.
                getContext().getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE).edit()
                        .putFloat("FeedbackRating", ratingBar.getRating()).commit();
                ((FragmentReview2Listener) getParentFragment()).onButtonPressed2();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                ((FragmentReview2Listener) getParentFragment()).closeFragment();
            }
        });
    }
}
