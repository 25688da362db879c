/*
 * Lets the signed-in user change their password from a three-row list, where each row holds a
 * label and a masked field. The toolbar's change action checks the fields locally and then sends
 * the current and new passwords through APIService.patchUser for the stored user. On success the
 * user is logged out and taken to a fresh login task; on failure a red banner shows a message. The
 * adapter assigns the activity's three EditText fields as it builds each row, so validation and
 * the request read whichever fields getView last created.
 */
package com.zalrafen.driviantasks.preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.BooleanObject;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.driving.TripService;
import com.zalrafen.driviantasks.login.LoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChangePasswordActivity extends AppCompatActivity {

    private Context context;
    /**
     * Assigned by the adapter's getView for row 0, as the next two fields are for rows 1 and 2;
     * each stays null until its row has been built.
     */
    private EditText currentPasswordEditText;
    private EditText newPasswordEditText;
    private EditText repeatPasswordEditText;
    private MyCustomAdapter mAdapter;

    @BindView(R.id.list) ListView list;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.feedbackMsgContainer) FrameLayout feedbackMsgContainer;
    @BindView(R.id.feedbackMsg) TextView feedbackMsg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // Binding must follow setContentView so the @BindView fields resolve; initialize uses
        // toolbar and list right after.
        ButterKnife.bind(this);
        context = this;


        mAdapter = new MyCustomAdapter();

        // The three strings only set the row count to three. getView ignores them and chooses each
        // row's content by position.
        for (int i = 0; i < 3; i++) {
            mAdapter.addItem("item " + i);
        }

        initialize();

    }

    void initialize() {
        toolbar.setTitle(R.string.title_activity_change_password);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());
        toolbar.inflateMenu(R.menu.menu_change_password);
        // Returns true for every menu item, marking it handled, but only the change-password item
        // triggers any work.
        toolbar.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.actionChangePassword) {
                actionChangePassword();
            }
            return true;
        });

        createListView();
    }

    private void actionChangePassword() {
        // Nothing is sent unless every local check passes; a failed check has already shown its
        // message.
        if (checkChangePasswordFields()) {
            sendChangePasswordRequest();
        }
    }

    /**
     * The EditText fields are only assigned once getView has built their rows; a row not laid out
     * yet (a window too short to show all three) counts as an empty field.
     */
    private boolean checkChangePasswordFields() {
        // Check that all fields are not empty
        if (currentPasswordEditText == null || newPasswordEditText == null || repeatPasswordEditText == null ||
                currentPasswordEditText.getText().toString().length() == 0 ||
                newPasswordEditText.getText().toString().length() == 0 ||
                repeatPasswordEditText.getText().toString().length() == 0) {
            setErrorMessage(R.string.empty_fields);
            return false;
        }

        // The new password needs at least six characters. For example, "abcde" stops here with the
        // short-password message even when the repeat field matches.
        if (newPasswordEditText.getText().toString().length() < 6) {
            setErrorMessage(R.string.short_password);
            return false;
        }

        // This check runs after the length check, so a short new password that also differs from
        // the repeat reports only the length message.
        if (!newPasswordEditText.getText().toString().equals(repeatPasswordEditText.getText().toString())) {
            setErrorMessage(R.string.different_password);
            return false;
        }

        return true;
    }

    private void sendChangePasswordRequest() {
        // Only the current and new passwords go in the body; the repeat field serves just the
        // local match check.
        Map<String, String> map = new HashMap<>();
        map.put("current_password", currentPasswordEditText.getText().toString());
        map.put("password", newPasswordEditText.getText().toString());

        APIService.getInstance(context).patchUser(User.getCurrentUser(context).getServerId(), map, new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // The returned User is ignored. Logging out forces a fresh sign-in, now with the
                // new password.
                logout();
            }

            @Override
            public void failure(RetrofitError error) {
                // Every RetrofitError, whether from the network or from the server rejecting the
                // request, shows the same generic message.
                setErrorMessage(R.string.unexpected_error);
            }
        });
    }

    private void setErrorMessage(int msg) {
        // The banner is recoloured on each call, so it always appears in error colours regardless
        // of how it was styled before.
        feedbackMsgContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.light_red));
        feedbackMsg.setTextColor(ContextCompat.getColor(context, R.color.dark_red));
        feedbackMsg.setText(msg);

        feedbackMsgContainer.setVisibility(View.VISIBLE);
        Utils.hideViewTimer(feedbackMsgContainer, new BooleanObject(true));
    }

    /**
     * Order matters here: the trip service stops and the stored user and cached APIService are
     * dropped before LoginActivity starts. Nothing from the old session remains for the new login.
     */
    private void logout() {
        stopTripService();
        Utils.removeUser(context);
        APIService.removeInstance();

        finish();

        Intent i = new Intent(context, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so pressing back from the login screen
        // cannot return to a screen of the signed-out session.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);

    }

    private void stopTripService() {
        Intent tripService = new Intent(this, TripService.class);
        stopService(tripService);
    }

    private void createListView() {
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((adapterView,view,position,id) -> {

        });
    }

    /**
     * Holds only the row label; it is never stored as a view tag, so it is not reused between
     * calls.
     */
    static class ViewHolder {
        TextView textView;
    }

    private class MyCustomAdapter extends BaseAdapter {

        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        private final ArrayList<String> mData = new ArrayList<>();
        private final LayoutInflater mInflater;

        MyCustomAdapter() {
            // The inflater comes from the enclosing activity, so rows pick up the activity's
            // theme.
            mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        void addItem(final String item) {
            mData.add(item);
            // The change notification asks the list to re-query the count and redraw.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every call inflates a new row and ignores convertView. The matching activity field
            // is then rebound to the new row's EditText, so it always points at the most recently
            // built row.
            ViewHolder holder = new ViewHolder();

            // The position alone picks the row: 0 current, 1 new, 2 repeat. With three items no
            // other position is requested.
            switch(position) {
                case 0:
                    convertView = mInflater.inflate(R.layout.item2, parent, false);
                    holder.textView = (TextView)convertView.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.current_password);
                    currentPasswordEditText = (EditText)convertView.findViewById(R.id.rightLabelText);
                    currentPasswordEditText.setHint(R.string.current_password_hint);
                    currentPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
                    currentPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                case 1:
                    convertView = mInflater.inflate(R.layout.item2, parent, false);
                    holder.textView = (TextView)convertView.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.new_password);
                    newPasswordEditText = (EditText)convertView.findViewById(R.id.rightLabelText);
                    newPasswordEditText.setHint(R.string.new_password_hint);
                    newPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
                    newPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                case 2:
                    convertView = mInflater.inflate(R.layout.item2, parent, false);
                    holder.textView = (TextView)convertView.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.repeat_new_password);
                    repeatPasswordEditText = (EditText)convertView.findViewById(R.id.rightLabelText);
                    repeatPasswordEditText.setHint(R.string.repeat_new_password_hint);
                    repeatPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
                    repeatPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
            }
            return convertView;
        }

    }

}
