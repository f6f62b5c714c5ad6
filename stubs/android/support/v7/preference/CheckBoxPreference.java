/*
 * Stand-in for the preference-v7 support library's CheckBoxPreference, which no
 * registry here serves. It hands on to the framework's android.preference
 * CheckBoxPreference and binds through onBindViewHolder as the library does.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Unlike the library's class, this is a framework Preference with getView.
 */
public class CheckBoxPreference extends android.preference.CheckBoxPreference {
    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindView(holder.itemView);
    }
}
