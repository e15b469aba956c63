/*
 * Stand-in for the Snacky library (de.mateware.snacky), which no registry here serves:
 * builds a material Snackbar on the activity's content view, coloured by its kind.
 */
package de.mateware.snacky;

import android.app.Activity;
import android.graphics.Color;

import com.google.android.material.snackbar.Snackbar;

public class Snacky {

    public static final int SUCCESS_COLOR = Color.parseColor("#2E7D32");
    public static final int INFO_COLOR = Color.parseColor("#1565C0");
    public static final int ERROR_COLOR = Color.parseColor("#C62828");
    public static final int WARNING_COLOR = Color.parseColor("#E65100");

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Activity activity;
        private String text;
        private int duration = Snackbar.LENGTH_SHORT;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Snackbar success() {
            return make(SUCCESS_COLOR);
        }

        public Snackbar info() {
            return make(INFO_COLOR);
        }

        public Snackbar error() {
            return make(ERROR_COLOR);
        }

        public Snackbar warning() {
            return make(WARNING_COLOR);
        }

        private Snackbar make(int color) {
            Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text, duration);
            snackbar.getView().setBackgroundColor(color);
            return snackbar;
        }
    }
}
