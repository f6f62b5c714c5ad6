/*
 * Stand-in for the preference-v7 support library's PreferenceViewHolder, which no
 * registry here serves: it holds a bound preference's view.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    public final View itemView;

    PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
