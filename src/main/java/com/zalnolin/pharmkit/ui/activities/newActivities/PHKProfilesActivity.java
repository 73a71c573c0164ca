/*
 * Lists every profile held by the shared profile manager and returns the one the user taps to the
 * calling screen as an "profileIndex" result extra, then closes. Each row shows the profile's
 * name, date of birth and phone number, plus a delete icon that asks for confirmation before
 * removing that profile. The adapter keeps no copy of the profiles and reads the manager on every
 * call. After a delete, notifyDataSetChanged makes the list re-read the shrunken count and rebuild
 * its rows from the manager's current order.
 */
package com.zalnolin.pharmkit.ui.activities.newActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolin.pharmkit.R;
import com.zalnolin.pharmkit.bll.DialogHelper;
import com.zalnolin.pharmkit.model.PHKProfile;
import com.zalnolin.pharmkit.model.PHKProfileManager;

public class PHKProfilesActivity extends BaseActivity
{
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.phk_profiles_layout);

        listView = (ListView)findViewById(R.id.listView);

        // The adapter keeps this activity so it can inflate rows, look up strings, ask isEditing
        // and show the delete dialog.
        ProfilesAdapter adapter = new ProfilesAdapter(this);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
            {
                Intent intent = new Intent();

                // The list position is also the manager's index, because getView fills row N from
                // profileAtIndex(N), so the caller can pass this number straight back to the
                // manager.
                intent.putExtra("profileIndex", index);

                setResult(RESULT_OK, intent);

                finish();
            }
        });

        showTitleBar();
        setTitle(R.string.phk_select_profile_title);
    }

    /**
     * Always true here, so every row gets a visible, working delete icon and the GONE branch in
     * getView is never taken.
     */
    boolean isEditing()
    {
        return true;
    }

    private class ProfilesAdapter extends BaseAdapter
    {
        private PHKProfilesActivity activity;
        private PHKProfileManager profileManager;

        public ProfilesAdapter(PHKProfilesActivity activity)
        {
            this.activity = activity;

            // The manager is fetched once, and every count, row and delete goes through this one
            // shared instance.
            profileManager = PHKProfileManager.Companion.getInstance();
        }

        @Override
        public int getCount()
        {
            // The count is read live, so after a delete plus notifyDataSetChanged the list has one
            // row fewer.
            return profileManager.getProfileCount();
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            // The row id is just its position, matching the index sent back in the result.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup)
        {
            // A fresh row is inflated on every call and the recycled view is ignored, so each row
            // gets its own listener bound to its own position.
            LinearLayout layout = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.phk_profile_layout, null);

            PHKProfile profile = profileManager.profileAtIndex(position);

            // The format resource receives the first name and then the last name, in that order.
            String name = String.format(activity.getString(R.string.phk_select_profile_name), profile.getFirstName(), profile.getLastName());

            String dob = String.format(activity.getString(R.string.phk_select_profile_dob), profile.getDob());

            String phone = String.format(activity.getString(R.string.phk_select_profile_phone), profile.getPhone());

            TextView nameTextView = (TextView)layout.findViewById(R.id.phk_profile_name);
            TextView dobTextView = (TextView)layout.findViewById(R.id.phk_profile_dob);
            TextView phoneTextView = (TextView)layout.findViewById(R.id.phk_profile_phone);

            nameTextView.setText(name);
            dobTextView.setText(dob);
            phoneTextView.setText(phone);

            ImageView deleteButton = (ImageView)layout.findViewById(R.id.deleteButton);

            if (activity.isEditing())
            {
                deleteButton.setVisibility(View.VISIBLE);

                deleteButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Only the delete button carries an action. The cancel button is given
                        // null, so choosing it runs nothing from this code.
                        DialogHelper.ShowMessageWindow(ProfilesAdapter.this.activity, ProfilesAdapter.this.activity.getString(R.string.phk_delete_profile_title),
                                activity.getString(R.string.phk_delete_profile_message),
                                ProfilesAdapter.this.activity.getString(R.string.phk_delete_profile_button_cancel),
                                null,
                                ProfilesAdapter.this.activity.getString(R.string.phk_delete_profile_button_delete),
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The position is the one captured when the row was built.
                                        // Deleting shifts later profiles down, so with three
                                        // profiles, deleting index 1 moves the old index 2 to
                                        // index 1, and the refresh below rebinds the rows to
                                        // match.
                                        profileManager.deleteProfileAtIndex(position);

                                        ProfilesAdapter.this.notifyDataSetChanged();
                                    }
                                });
                    }
                });
            }
            else
            {
                deleteButton.setVisibility(View.GONE);
            }

            return layout;
        }
    }
}
