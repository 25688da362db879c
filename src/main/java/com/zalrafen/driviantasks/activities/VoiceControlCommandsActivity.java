/*
 * Shows the voice command list under a toolbar with a back button. When no network is active, the
 * commands text is replaced with the offline version of the list; otherwise the layout's own text
 * stays.
 */
package com.zalrafen.driviantasks.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.R;

import java.util.Objects;

public class VoiceControlCommandsActivity extends AppCompatActivity {
    private Context context;

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.commandsTextView) TextView commandsTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_control_commands);
        ButterKnife.bind(this);
        context = this;

        initialize();
    }

    /**
     * Initializes the activity
     */
    void initialize() {
        toolbar.setTitle(R.string.list_voice_commands);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());

        if (!InternetConection()) {
            commandsTextView.setText(getString(R.string.list_of_commands_tab_offline));
        }
    }

    /**
     * Checks if any network is active
     * @return True if a network is active, false otherwise
     */
    private boolean InternetConection() {
        ConnectivityManager conMgr =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true whenever the system reports an active network, without checking that it is
        // connected. requireNonNull throws if the connectivity service is unavailable.
        if (Objects.requireNonNull(conMgr).getActiveNetworkInfo() != null) {
            return true;
        } else {
            return false;
        }
    }

}
