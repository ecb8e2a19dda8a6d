/*
 * Builds the purchase screen's view in code: a white vertical column of name, price, Buy button
 * and status line. LVATabUtilities.purchaseVideo sets the public fields and then shows the
 * fragment. A successful purchase pops the screen off the back stack; a failed one leaves it up
 * with a message.
 */
package com.brideno.core;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideno.stubs.StoreBilling;

/**
 * The purchase screen of one video: its name, its price and a Buy button that asks the store.
 */
public class LVAPurchaseScreen extends LVAFragment {

    /**
     * The four fields must be set before the view is created, because onCreateView reads them
     * directly.
     */
    public String productId;
    public LVAVideo video;
    public int highlightColour;
    public int textColour;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout purchaseScreen = new LinearLayout(getActivity());
        purchaseScreen.setOrientation(LinearLayout.VERTICAL);
        purchaseScreen.setBackgroundColor(Color.WHITE);
        // The padding is in raw pixels, so it looks smaller on denser screens.
        purchaseScreen.setPadding(40, 40, 40, 40);

        TextView name = new TextView(getActivity());
        name.setText(video.getDisplayName());
        name.setTextColor(textColour);
        name.setTextSize(20);
        TextView price = new TextView(getActivity());
        // getIAP may return null for a product the store does not list; the price then shows as
        // empty rather than failing.
        StoreBilling.Product product = LVATabUtilities.getIAP(productId);
        price.setText(product == null ? "" : product.getPrice());
        price.setTextColor(textColour);
        // Final so the click listener below can write the failure message into it.
        final TextView status = new TextView(getActivity());
        status.setTextColor(textColour);

        Button buy = new Button(getActivity());
        buy.setText("Buy");
        buy.setTextColor(Color.WHITE);
        buy.setBackgroundColor(highlightColour);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // StoreBilling.purchase answers synchronously. On success, popping the back stack
                // brings back the preview that the purchase screen replaced.
                if (StoreBilling.purchase(productId)) {
                    getFragmentManager().popBackStack();
                } else {
                    status.setText("The purchase was not completed.");
                }
            }
        });

        purchaseScreen.addView(name);
        purchaseScreen.addView(price);
        purchaseScreen.addView(buy);
        purchaseScreen.addView(status);
        return purchaseScreen;
    }
}
