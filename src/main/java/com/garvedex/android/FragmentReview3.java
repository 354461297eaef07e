/*
 * Shows the third page of a review popup, where the user types feedback and presses next or close.
 * Next, when the text is not empty, reads the stored star rating and sends rating and text as a
 * JSON POST on a new worker thread. When the request ends, whether it succeeded or not, a post to
 * the main thread tells the parent fragment to advance. Both advancing and closing go through the
 * parent fragment, cast to FragmentReview3Listener.
 */
package com.garvedex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import java.io.DataOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.tinylog.Logger;

public class FragmentReview3 extends Fragment {

    /**
     * Implemented by the parent fragment: one call moves the popup to its next page, the other
     * dismisses it.
     */
    interface FragmentReview3Listener{
        void onButtonPressed3();
        void closeFragment();
    }

    public FragmentReview3(){super(R.layout.review_fragment_3);}

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) { // Since the fragment has been inflated at this point, we can access the contents of the fragment's View programmatically

        Logger.info("Review popup page 3 loaded");
        // Access child views programmatically
        Button nextButton = view.findViewById(R.id.buttonReviewNext3);
        Button closeButton = view.findViewById(R.id.buttonReviewClose3);
        EditText feedbackEditText = view.findViewById(R.id.editTextFeedback);
        nextButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                final String feedbackText = feedbackEditText.getText().toString();
                // With empty text the click does nothing: no request is sent and the page stays.
                if(feedbackText.length() > 0) {
                    SharedPreferences preferences = getContext().getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
                    // This is the rating saved earlier under this key, or 0 if none; the int cast
                    // below truncates it, so 4.5 becomes 4.
                    final float starRating = preferences.getFloat("FeedbackRating", 0);
                    // Android throws NetworkOnMainThreadException for network I/O on the main
                    // thread, so the request runs on its own thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendFeedback((int) starRating, feedbackText);
                        }
                    }).start();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                closeFragment();
            }
        });
    }

    /**
     * Builds a body like {"Stars":4,"Message":"...","Source":"Android"} and writes it as UTF-8.
     * The response status is only logged and never changes what happens next.
     */
    void sendFeedback(Integer stars, String message){
        JsonObject feedback = new JsonObject();
        feedback.addProperty("Stars", stars);
        feedback.addProperty("Message", message);
        feedback.addProperty("Source", "Android");

        HttpsURLConnection con = null;
        try {
            URL url = new URL("https://feedback-api.example/api/feedback");
            con = (HttpsURLConnection) url.openConnection();
            // Waits at most 30000 ms, or 30 seconds, to connect.
            con.setConnectTimeout(30000);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            con.setRequestProperty("Accept", "application/json");
            con.setDoOutput(true);
            con.setDoInput(true);

            DataOutputStream dos = new DataOutputStream(con.getOutputStream());
            dos.write(feedback.toString().getBytes(StandardCharsets.UTF_8));
            dos.flush();
            dos.close();

            // Reading the status sends the request and waits for the reply; any code other than
            // 200, even another 2xx, is logged with its message.
            if(con.getResponseCode() != HttpsURLConnection.HTTP_OK){
                Logger.info("STATUS: {0}", String.valueOf(con.getResponseCode()));
                Logger.info("MESSAGE {0}", con.getResponseMessage());
            } else {
                Logger.info("Feedback sent");
            }
        } catch (Exception e){
            Logger.error("Issue sending feedback to server: {0}", e.getMessage());
            Logger.error("{0}", e);
        } finally {
            // Runs on every path; con is still null if the URL or openConnection failed.
            if (con != null) con.disconnect();
        }
        // The request finishes on the worker thread, whether or not the send succeeded; the page
        // moves on from the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onButtonPressed3();
            }
        });
    }

    void onButtonPressed3(){
        // getParentFragment returns null when this fragment is not nested; the call below then
        // throws the NullPointerException caught here, so the failure is only logged.
        FragmentReview3Listener listener = (FragmentReview3Listener) getParentFragment();

        try {
            listener.onButtonPressed3();
        } catch (NullPointerException e){
            Logger.error("Error moving to next fragment");
            Logger.error(e);
        }
    }

    void closeFragment(){
        // Same null handling as onButtonPressed3: with no parent fragment the close is only
        // logged.
        FragmentReview3Listener listener = (FragmentReview3Listener) getParentFragment();

        try {
            listener.closeFragment();
        } catch (NullPointerException e){
            Logger.error("Unable to close the fragment");
            Logger.error(e);
        }
    }
}
