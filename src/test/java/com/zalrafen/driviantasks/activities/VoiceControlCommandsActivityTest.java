/*
 * Checks that the voice-commands screen chooses its text from the network state at creation. It
 * shows the full command list when a network is active and an offline text when none is. The
 * screen is opened twice: first through the main menu after sign-in, then built directly after the
 * active network is cleared.
 */
package com.zalrafen.driviantasks.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceControlCommandsActivityTest extends StandInTestBase {

    @Test
    public void showsTheCommandListOnlineAndTheOfflineTextWithoutANetwork() {
        signIn("ana.silva@example.com", "ana-pass-1");
        TextView online = openFromMainMenu(R.id.action_voice_commands, VoiceControlCommandsActivity.class)
                .findViewById(R.id.commandsTextView);
        assertEquals(context.getString(R.string.layout_list_of_commands_tab), online.getText().toString());

        // A null active network makes the next build see no connection. The screen built earlier
        // keeps its online text.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TextView offline = Robolectric.buildActivity(VoiceControlCommandsActivity.class).setup().get()
                .findViewById(R.id.commandsTextView);
        assertEquals(context.getString(R.string.list_of_commands_tab_offline), offline.getText().toString());
    }
}
