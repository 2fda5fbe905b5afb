/*
 * Derives each themed colour from one base RGB held in SharedData. Each view kind, or each list
 * level, scales the three channels by a fixed factor. The result is formatted as an #AARRGGBB
 * string and parsed into an Android colour int.
 */
package it.weblink.theme.dinamics;

import android.graphics.Color;

import it.weblink.Utils.SharedData;

public class DynamicsThemes {


    /**
     * Main is not handled in colorForView's switch, so it gets the base colour unchanged at full
     * opacity.
     */
    public enum View {Main, Toolbar, Menu, MenuSelected, CustomerBackground, Login, Title}


    public static int colorForView (View view) {

        int alpha = 255;
        long R = SharedData.R;
        long G = SharedData.G;
        long B = SharedData.B;


        switch (view) {
            case Toolbar:
            case Menu:
                // Uses one third of the base, rounded, so a base of 200,100,50 gives 67,33,17.
                R = Math.round(SharedData.R * (1.0/3.0));
                G = Math.round(SharedData.G * (1.0/3.0));
                B = Math.round(SharedData.B * (1.0/3.0));
                break;
            case MenuSelected:
                R = Math.round(SharedData.R * 0.5);
                G = Math.round(SharedData.G * 0.5);
                B = Math.round(SharedData.B * 0.5);
                break;
            case CustomerBackground:
                R = Math.round(SharedData.R * 0.5);
                G = Math.round(SharedData.G * 0.5);
                B = Math.round(SharedData.B * 0.5);
                // 153 is 60% of 255, so this background is partly transparent.
                alpha = 153;
                break;
            case Login:
                R = Math.round(SharedData.R * 0.3);
                G = Math.round(SharedData.G * 0.3);
                B = Math.round(SharedData.B * 0.3);
                break;
            case Title:
                // Doubles each channel and clamps it at 255, so 100 becomes 200 and 150 becomes
                // 255.
                if (2L * SharedData.R > 255L) {
                    R = 255;
                }
                else {
                    R = 2L * SharedData.R;
                }

                if (2L * SharedData.G > 255L) {
                    G = 255;
                }
                else {
                    G = 2L * SharedData.G;
                }

                if (2L * SharedData.B > 255) {
                    B = 255;
                }
                else {
                    B = 2L * SharedData.B;
                }
                break;
        }

        return Color.parseColor(rgbToHex(R, G, B, alpha));
    }

    public static int colorForCell (int livello) {

        long R;
        long G;
        long B;
        int alpha = 255;

        if (livello == 0) {

            R = Math.round(SharedData.R * (1.0/3.0));
            G = Math.round(SharedData.G * (1.0/3.0));
            B = Math.round(SharedData.B * (1.0/3.0));

        } else {

            // Level n scales the channels by (1.1 + n/10)/3, so level 1 gives 0.4 and level 5
            // gives 0.533. Level 0 is handled apart at exactly one third.
            R = Math.round(SharedData.R * ((1.0 + (livello / 10.0) + 0.1) / 3));
            G = Math.round(SharedData.G * ((1.0 + (livello / 10.0) + 0.1) / 3));
            B = Math.round(SharedData.B * ((1.0 + (livello / 10.0) + 0.1) / 3));

        }

        return Color.parseColor(rgbToHex(R, G, B, alpha));
    }



    private static String rgbToHex(long R, long G, long B, int alpha) {
        // Alpha comes first and each channel takes two hex digits, which gives the #AARRGGBB form
        // that Color.parseColor reads.
        return String.format("#%02x%02x%02x%02x", alpha, R, G, B);
    }



}
