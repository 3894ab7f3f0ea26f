/*
 * Builds the settings screen: each setting is read from the shared preferences (sharedPref/editor
 * from the base activity), shown as a label, and given a drop-down list of the other choices;
 * picking one saves its index and rebuilds that list. onCreate loads the label arrays, the layout
 * and the info dialogs, and onResume looks up the containers and then wires every section. Because
 * the setup methods dereference systemConfigurationView and the container fields,
 * initSeletionContainer has to run before them. Two toggle buttons turn plugins on or off and
 * refresh the left drawer. Tapping the header 20 times flips a hidden debug flag.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.GetTrustedListStringAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationVisibility;
import com.belvebex.mapyou.lib.android.domain.EnumShowAddressAs;

public class SystemConfigurationActivity extends AbstractNavigationDrawerActivity {

    /**
     * Drop-down for location visibility; holds every choice except the saved one and is reassigned
     * by initSeletionContainer on each resume.
     */
    ViewGroup visibilitySelectionContainer;
    ViewGroup showRecipientAddressAsSelectionContainer;
    private View systemConfigurationView;
    /**
     * Labels indexed directly by the saved preference int, so a stored value must lie within the
     * array's bounds or setText will throw.
     */
    String[] visibilityTextStrings;
    String[] showAddressAsTextStrings;
    /**
     * Row showing the trusted-people text; it is only relevant when visibility is TRUST_LIST.
     */
    ViewGroup trustedPeopleLayout;
    /**
     * Row for the map-thumbnail network type; it is only relevant when the address is shown as
     * MAP_AND_TEXT.
     */
    ViewGroup networkTypeLayout;

    ViewGroup networkTypeSelectionContainer;
    String[] networkTextStrings;
    String[] getLocationWhenSendingMessageTextStrings;

    ViewGroup getLocationWhenSendingMessageContainer;
    /**
     * Kept in a field so both its own "got it" button and the toggle listener can reach it.
     */
    private AlertDialog infoCallLocationSharingDialog;
    private AlertDialog infoIndividualLocationDialog;
    /**
     * Counts taps on the settings header for the debug switch; it is reset to 0 on each resume and
     * after every 20th tap.
     */
    int clickTimes = 0;
    /* context for click listener callback*/
    Context context = this;

    /**
     * The string arrays are loaded before setContentView, but the info dialogs come after it
     * because setupInfoDialogs finds its anchor views by id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.banner_header));
        setTitle(R.string.setting);
        visibilityTextStrings = getResources().getStringArray(R.array.location_visibility_array);
        getLocationWhenSendingMessageTextStrings = getResources().getStringArray(R.array.yes_no_array);
        showAddressAsTextStrings = getResources().getStringArray(R.array.show_address_as_array);
        networkTextStrings = getResources().getStringArray(R.array.network_type_array);
        setContentView(R.layout.system_configuration);

        setupInfoDialogs();
    }

    /**
     * The views are looked up and the listeners reattached on every resume, so the screen reflects
     * values that other screens changed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Must come first: every call below reads systemConfigurationView or a container field,
        // and both are null until this runs.
        initSeletionContainer();

        // A touch on the background collapses every drop-down, since null matches none of them;
        // returning false leaves the event unconsumed.
        systemConfigurationView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                collapseOtherDropDownMenus(null);
                return false;
            }
        });

        setupDebugEnableLogic();
        setupLocationVisibility();
        setupGetLocationWhenSendingMessage();
        setupCallLocationSharingPluginToggle();
        setupIndividualLocationPluginToggle();
        setupShowRecipientAddressAsInfo();
    }

    /**
     * Attaches an info dialog to each info icon. Only the call-location-sharing and
     * individual-location dialogs are kept, because they get a "got it" button that also clears
     * their first-time flag.
     */
    private void setupInfoDialogs() {
        MapyouAndroidCommonUtils.getAndSetupInfoDialog(this, findViewById(R.id.infoShowMyCurrentAddress), R.string.info_show_my_address_to_title, R.string.info_show_my_address_to_content);
        infoCallLocationSharingDialog = MapyouAndroidCommonUtils.getAndSetupInfoDialog(this, findViewById(R.id.infoCallLocationSharing), R.string.info_call_location_sharing_title, R.string.info_call_location_sharing_content);
        infoCallLocationSharingDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.got_it), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A missing flag reads as true, so the first press writes false; after that the
                // toggle listeners no longer show this dialog on their own.
                if (sharedPref.getBoolean("SHARED_PREFERRENCE_FIRST_CALL_LOCATION_SHARING_INFO", true)) {
                    editor.putBoolean("SHARED_PREFERRENCE_FIRST_CALL_LOCATION_SHARING_INFO", false);
                    editor.commit();
                }
                infoCallLocationSharingDialog.dismiss();
            }
        });

        MapyouAndroidCommonUtils.getAndSetupInfoDialog(this, findViewById(R.id.infoShowRecipientAddressLabel), R.string.info_show_recipient_address_as_title, R.string.info_show_recipient_address_as_content);
        MapyouAndroidCommonUtils.getAndSetupInfoDialog(this, findViewById(R.id.infoGetLocationWhenSendingMessage), R.string.info_get_location_when_sending_message_title, R.string.info_get_location_when_sending_message_content);
        MapyouAndroidCommonUtils.getAndSetupInfoDialog(this, findViewById(R.id.infoSelectNetworkTypeForMapThumbnailLabel), R.string.info_select_network_type_for_map_thumbnail_title, R.string.info_select_network_type_for_map_thumbnail_content);
        // Same "got it" handling as the call-location-sharing dialog, but it uses its own
        // first-time flag.
        infoIndividualLocationDialog = MapyouAndroidCommonUtils.getAndSetupInfoDialog(this, findViewById(R.id.infoIndividualLocation), R.string.info_individual_location_title, R.string.info_individual_location_content);
        infoIndividualLocationDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.got_it), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (sharedPref.getBoolean("SHARED_PREFERRENCE_FIRST_INDIVIDUAL_LOCATION_INFO", true)) {
                    editor.putBoolean("SHARED_PREFERRENCE_FIRST_INDIVIDUAL_LOCATION_INFO", false);
                    editor.commit();
                }
                infoIndividualLocationDialog.dismiss();
            }
        });
    }

    /**
     * Sets the toggle from INDIVIDUAL_LOCATION_PLUGIN_ENABLE_KEY (false when absent). Turning it
     * on saves true and rebuilds the drawer, then opens it and highlights the
     * MessageBasedLocationListActivity entry; turning it off saves false and rebuilds the drawer.
     */
    private void setupIndividualLocationPluginToggle(){
        ToggleButton individualLocationToggleButton= (ToggleButton)findViewById(R.id.individualLocationToggle);
        boolean isIndividualLocationPluginEnabled = sharedPref.getBoolean("INDIVIDUAL_LOCATION_PLUGIN_ENABLE_KEY", false);
        individualLocationToggleButton.setChecked(isIndividualLocationPluginEnabled);

        individualLocationToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = ((ToggleButton) v).isChecked();
                if(isChecked){

                    // The flag is cleared before the dialog is shown, so the dialog appears only
                    // the first time the plugin is enabled, or never if "got it" was pressed
                    // earlier.
                    if(sharedPref.getBoolean("SHARED_PREFERRENCE_FIRST_INDIVIDUAL_LOCATION_INFO", true)){
                        editor.putBoolean("SHARED_PREFERRENCE_FIRST_INDIVIDUAL_LOCATION_INFO", false);
                        editor.commit();
                        infoIndividualLocationDialog.show();
                    }

                    editor.putBoolean("INDIVIDUAL_LOCATION_PLUGIN_ENABLE_KEY", true);
                    editor.commit();
                    displayLeftDrawer();
                    // The drawer is opened from a Runnable posted with a 500 ms delay, so it runs
                    // on the UI thread after this click handler has returned.
                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            drawerLayout.openDrawer(Gravity.LEFT);
                            animateDrawerItemBackground(MessageBasedLocationListActivity.class);
                        }
                    }, 500);

                }else{
                    editor.putBoolean("INDIVIDUAL_LOCATION_PLUGIN_ENABLE_KEY", false);
                    editor.commit();
                    displayLeftDrawer();
                }
            }
        });
    }

    /**
     * Works like the individual-location toggle, using CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY. It
     * also shows the plugin's settings container only while the plugin is enabled, and the drawer
     * highlight goes to MapyouAndroidConstants.homePageActivity.
     */
    private void setupCallLocationSharingPluginToggle(){
        ToggleButton callLocationSharingToggleButton= (ToggleButton)findViewById(R.id.callLocationSharingToggle);
        boolean isCallLocationSharingPluginEnabled = sharedPref.getBoolean("CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY", false);
        callLocationSharingToggleButton.setChecked(isCallLocationSharingPluginEnabled);

        final View callLocationSharingSettingContainer = findViewById(R.id.callLocationSharingSettingContainer);
        // The initial visibility comes from the saved value; the click listener below keeps it in
        // step afterwards.
        if(isCallLocationSharingPluginEnabled){
            callLocationSharingSettingContainer.setVisibility(View.VISIBLE);
        }else{
            callLocationSharingSettingContainer.setVisibility(View.GONE);
        }

        callLocationSharingToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = ((ToggleButton) v).isChecked();
                if(isChecked){

                    if(sharedPref.getBoolean("SHARED_PREFERRENCE_FIRST_CALL_LOCATION_SHARING_INFO", true)){
                        editor.putBoolean("SHARED_PREFERRENCE_FIRST_CALL_LOCATION_SHARING_INFO", false);
                        editor.commit();
                        infoCallLocationSharingDialog.show();
                    }

                    editor.putBoolean("CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY", true);
                    editor.commit();
                    callLocationSharingSettingContainer.setVisibility(View.VISIBLE);
                    displayLeftDrawer();
                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            drawerLayout.openDrawer(Gravity.LEFT);
                            animateDrawerItemBackground(MapyouAndroidConstants.homePageActivity);
                        }
                    }, 500);

                }else{
                    editor.putBoolean("CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY", false);
                    editor.commit();
                    callLocationSharingSettingContainer.setVisibility(View.GONE);
                    displayLeftDrawer();
                }
            }
        });
    }

    /**
     * method to turn on/off debug mode
     */
    private void setupDebugEnableLogic() {
        // Resetting here means the 20 taps must all happen within one visit to the screen, because
        // each resume also installs a fresh listener.
        clickTimes = 0;
        View myInfoVisibilityHeaderLabel =  findViewById(R.id.main_setting_header);
        myInfoVisibilityHeaderLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickTimes = clickTimes + 1;
                // The 20th tap flips the flag and restarts the count, so the 40th tap flips it
                // back.
                if (clickTimes == 20) {
                    clickTimes = 0;
                    // When the flag has never been saved,
                    // MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED stands in as its current value.
                    Boolean debugEnabled = sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED);
                    // Just the negation: false gives true, true gives false.
                    Boolean changedTo = !debugEnabled ? true : false;
                    editor.putBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", changedTo);
                    editor.commit();

                    if (changedTo) {
                        Toast.makeText(getApplication(), "Debug mode has activated!", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplication(), "Debug mode has deactivated!", Toast.LENGTH_LONG).show();
                    }

                }
            }
        });
    }

    /**
     * Hides each of the four drop-downs except the one passed in. With null every equals check is
     * false, so all four are hidden. The passed container is left alone so the caller can toggle
     * it itself.
     */
    private void collapseOtherDropDownMenus(View view) {
        if (!visibilitySelectionContainer.equals(view)) {
            visibilitySelectionContainer.setVisibility(View.GONE);
        }
        if (!getLocationWhenSendingMessageContainer.equals(view)) {
            getLocationWhenSendingMessageContainer.setVisibility(View.GONE);
        }
        if (!showRecipientAddressAsSelectionContainer.equals(view)) {
            showRecipientAddressAsSelectionContainer.setVisibility(View.GONE);
        }
        if (!networkTypeSelectionContainer.equals(view)) {
            networkTypeSelectionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * method to pre-assign containers when activity is on resume
     */
    private void initSeletionContainer() {
        // The remaining lookups are scoped to this root view, and the touch listener in onResume
        // is attached to it as well.
        systemConfigurationView = findViewById(R.id.system_configuration_whole_container);
        showRecipientAddressAsSelectionContainer = (ViewGroup) systemConfigurationView.findViewById(R.id.show_recipient_address_as_selection_container);
        visibilitySelectionContainer = (ViewGroup) systemConfigurationView.findViewById(R.id.location_visibility_selection_container);
        getLocationWhenSendingMessageContainer = (ViewGroup) systemConfigurationView.findViewById(R.id.getLocationWhenSendingMessageContainer);
        networkTypeSelectionContainer = (ViewGroup) systemConfigurationView.findViewById(R.id.network_type_selection_container);
        trustedPeopleLayout = (ViewGroup) systemConfigurationView.findViewById(R.id.trusted_people_text_linear_layout);
        networkTypeLayout = (ViewGroup) systemConfigurationView.findViewById(R.id.network_type_for_map_thumbnail_layout);
    }

    /**
     * Shows the saved visibility label, then sets up the trusted-people row and the drop-down from
     * that same value. A tap on the label closes the other drop-downs and opens or closes this
     * one.
     */
    private void setupLocationVisibility() {
        final TextView locationVisibilityTextView = (TextView) systemConfigurationView.findViewById(R.id.location_visibility_text);
        // The default comes from the enum constant's int, and the result is used as the index into
        // visibilityTextStrings.
        int visibilityIntValue = sharedPref.getInt("SHARED_PREFERRENCE_LOCATION_VISIBILITY", MapyouAndroidConstants.DEFAULT_VALUE_LOCATION_VISIBILITY.getValueInt());
        locationVisibilityTextView.setText(visibilityTextStrings[visibilityIntValue]);

        setupTrustedPeopleInfo(visibilityIntValue);
        setupLocationVisibilitySelectionContainer(locationVisibilityTextView);

        locationVisibilityTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                collapseOtherDropDownMenus(visibilitySelectionContainer);
                if (visibilitySelectionContainer.getVisibility() == View.VISIBLE) {
                    visibilitySelectionContainer.setVisibility(View.GONE);
                } else {
                    visibilitySelectionContainer.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * dynamically setup inner view
     *
     * @param locationVisibilityTextView
     */
    private void setupLocationVisibilitySelectionContainer(final TextView locationVisibilityTextView) {
        // Clears the container and adds one inflated entry per label, skipping the saved index.
        // With 3 labels and saved value 1, the entries are 0 and 2. Picking 2 saves it, and the
        // rebuild then lists 0 and 1.
        visibilitySelectionContainer.removeAllViews();
        for (int i = 0; i < visibilityTextStrings.length; i++) {
            final int finalI = i;
            /**
             * remove current text from selection list
             */
            if (finalI != sharedPref.getInt("SHARED_PREFERRENCE_LOCATION_VISIBILITY",
                    MapyouAndroidConstants.DEFAULT_VALUE_LOCATION_VISIBILITY.getValueInt())
                    ) {
                TextView textView = (TextView) getLayoutInflater().inflate(R.layout.template_text_view_for_selection, null);
                textView.setText(visibilityTextStrings[i]);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        visibilitySelectionContainer.setVisibility(View.GONE);

                        // The trusted-people row appears only when TRUST_LIST is picked; every
                        // other choice hides it.
                        if (finalI == EnumLocationVisibility.TRUST_LIST.getValueInt()) {
                            trustedPeopleLayout.setVisibility((View.VISIBLE));
                        } else {
                            trustedPeopleLayout.setVisibility((View.GONE));
                        }
                        locationVisibilityTextView.setText(visibilityTextStrings[finalI]);

                        // commit writes synchronously, so the recursive rebuild below already
                        // reads the new index and drops it from the list.
                        editor.putInt("SHARED_PREFERRENCE_LOCATION_VISIBILITY", finalI);
                        editor.commit();
                        setupLocationVisibilitySelectionContainer(locationVisibilityTextView);
                    }
                });
                visibilitySelectionContainer.addView(textView);
            }

        }
    }

    /**
     * Same label-plus-drop-down pattern as location visibility, indexed into the yes/no array.
     */
    private void setupGetLocationWhenSendingMessage() {
        final TextView getLocationWhenSendingMessageTextView = (TextView) systemConfigurationView.findViewById(R.id.getLocationWhenSendingMessageText);
        // The saved int indexes getLocationWhenSendingMessageTextStrings, so it must be a valid
        // position in that array.
        int getLocationWhenSendingMessageIntValue = sharedPref.getInt("SHARED_PREFERRENCE_GET_LOCATION_WHEN_SENDING_MESSAGE", MapyouAndroidConstants.DEFAULT_VALUE_GET_LOCATION_WHEN_SENDING_MESSAGE.getValueInt());
        getLocationWhenSendingMessageTextView.setText(getLocationWhenSendingMessageTextStrings[getLocationWhenSendingMessageIntValue]);

        setupGetLocationWhenSendingMessageLabelContainer(getLocationWhenSendingMessageTextView);

        getLocationWhenSendingMessageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseOtherDropDownMenus(getLocationWhenSendingMessageContainer);
                if (getLocationWhenSendingMessageContainer.getVisibility() == View.VISIBLE) {
                    getLocationWhenSendingMessageContainer.setVisibility(View.GONE);
                } else {
                    getLocationWhenSendingMessageContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Rebuilds the yes/no list without the saved choice. With two labels and saved value 0, only
     * entry 1 is offered, and picking it saves 1 and swaps the entries.
     */
    private void setupGetLocationWhenSendingMessageLabelContainer(final TextView getLocationWhenSendingMessageTextView) {
        getLocationWhenSendingMessageContainer.removeAllViews();

        for (int i = 0; i < getLocationWhenSendingMessageTextStrings.length; i++) {
            final int finalI = i;
            /**
             * remove current text from selection list
             */
            if (finalI != sharedPref.getInt("SHARED_PREFERRENCE_GET_LOCATION_WHEN_SENDING_MESSAGE",
                    MapyouAndroidConstants.DEFAULT_VALUE_GET_LOCATION_WHEN_SENDING_MESSAGE.getValueInt())
                    ) {
                TextView textView = (TextView) getLayoutInflater().inflate(R.layout.template_text_view_for_selection, null);
                textView.setText(getLocationWhenSendingMessageTextStrings[i]);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getLocationWhenSendingMessageContainer.setVisibility(View.GONE);
                        getLocationWhenSendingMessageTextView.setText(getLocationWhenSendingMessageTextStrings[finalI]);

                        editor.putInt("SHARED_PREFERRENCE_GET_LOCATION_WHEN_SENDING_MESSAGE", finalI);
                        editor.commit();
                        setupGetLocationWhenSendingMessageLabelContainer(getLocationWhenSendingMessageTextView);
                    }
                });

                getLocationWhenSendingMessageContainer.addView(textView);
            }

        }
    }


    /**
     * Only makes the row visible for TRUST_LIST and never hides it here, so the hidden state for
     * other values relies on the layout's default. It wires the text to open TrustListActivity and
     * fills it in asynchronously.
     */
    private void setupTrustedPeopleInfo(int visibilityIntValue) {
        if (visibilityIntValue == EnumLocationVisibility.TRUST_LIST.getValueInt()) {
            trustedPeopleLayout.setVisibility(View.VISIBLE);
        }

        final TextView trustedPeopleText = (TextView) systemConfigurationView.findViewById(R.id.trusted_people_text);
        trustedPeopleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drop-downs are closed before leaving so none is left open when the user returns.
                collapseOtherDropDownMenus(null);
                Intent intent = new Intent(context, TrustListActivity.class);
                startActivity(intent);
            }
        });
        // The Handler is created with no arguments, so it binds to the calling thread's looper,
        // which here is the main thread; setText in handleMessage therefore runs on the UI thread.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                // The text comes from the message bundle under KEY_TRUST_LIST_STRING, as sent by
                // GetTrustedListStringAsyncTask.
                String trustListString = (String) bundle.get("KEY_TRUST_LIST_STRING");
                trustedPeopleText.setText(trustListString);
            }
        };
        // A new task starts on every resume, so the text is refreshed after returning from
        // TrustListActivity.
        new GetTrustedListStringAsyncTask(handler, context).execute();

    }

    /**
     * Reads the show-address-as value and hands it to setupNetworkTypeInfo before building this
     * setting's own label and drop-down, since the network-type row depends on it.
     */
    private void setupShowRecipientAddressAsInfo() {
        final TextView showRecipientAddressAsTextView = (TextView) systemConfigurationView.findViewById(R.id.show_recipient_address_as_text);
        int showAddressAsInt = sharedPref.getInt("SHARED_PREFERRENCE_SHOW_ADDRESS_AS", MapyouAndroidConstants.DEFAULT_VALUE_SHOW_ADDRESS_AS.getValueInt());
        setupNetworkTypeInfo(showAddressAsInt);

        showRecipientAddressAsTextView.setText(showAddressAsTextStrings[showAddressAsInt]);
        setupShowRecipientAddressAsSelectionContainer(showRecipientAddressAsTextView);
        showRecipientAddressAsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseOtherDropDownMenus(showRecipientAddressAsSelectionContainer);
                if (showRecipientAddressAsSelectionContainer.getVisibility() == View.VISIBLE) {
                    showRecipientAddressAsSelectionContainer.setVisibility(View.GONE);
                } else {
                    showRecipientAddressAsSelectionContainer.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * Same rebuild pattern as the other drop-downs. A pick also switches the network-type row:
     * visible for MAP_AND_TEXT and hidden otherwise.
     */
    private void setupShowRecipientAddressAsSelectionContainer(final TextView showAddressAsTextView) {
        showRecipientAddressAsSelectionContainer.removeAllViews();
        for (int i = 0; i < showAddressAsTextStrings.length; i++) {
            final int finalI = i;
            /* remove current text from selection list */
            if (finalI != sharedPref.getInt("SHARED_PREFERRENCE_SHOW_ADDRESS_AS",
                    MapyouAndroidConstants.DEFAULT_VALUE_SHOW_ADDRESS_AS.getValueInt())) {

                TextView textView = (TextView) getLayoutInflater().inflate(R.layout.template_text_view_for_selection, null);
                textView.setText(showAddressAsTextStrings[i]);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Done before saving so the network-type row changes right away, with no
                        // need to run setupNetworkTypeInfo again.
                        if (finalI == EnumShowAddressAs.MAP_AND_TEXT.getValueInt()) {
                            networkTypeLayout.setVisibility((View.VISIBLE));
                        } else {
                            networkTypeLayout.setVisibility((View.GONE));
                        }

                        showRecipientAddressAsSelectionContainer.setVisibility(View.GONE);
                        showAddressAsTextView.setText(showAddressAsTextStrings[finalI]);
                        editor.putInt("SHARED_PREFERRENCE_SHOW_ADDRESS_AS", finalI);
                        editor.commit();
                        setupShowRecipientAddressAsSelectionContainer(showAddressAsTextView);
                    }
                });
                showRecipientAddressAsSelectionContainer.addView(textView);
            }

        }
    }

    /**
     * Shows the network-type row only when the address is shown as MAP_AND_TEXT and never hides it
     * here. Its label and drop-down are built either way, so they are ready once the row becomes
     * visible.
     */
    private void setupNetworkTypeInfo(int showAddressAsIntValue) {
        if (showAddressAsIntValue == EnumShowAddressAs.MAP_AND_TEXT.getValueInt()) {
            networkTypeLayout.setVisibility(View.VISIBLE);
        }
        final TextView newWorkTypeTextView = (TextView) systemConfigurationView.findViewById(R.id.network_type_text);
        // The saved int indexes networkTextStrings, and the default comes from the
        // DEFAULT_VALUE_NETWORK_TYPE constant.
        int networkTypeInt = sharedPref.getInt("SHARED_PREFERRENCE_NETWORK_TYPE", MapyouAndroidConstants.DEFAULT_VALUE_NETWORK_TYPE.getValueInt());
        newWorkTypeTextView.setText(networkTextStrings[networkTypeInt]);
        setupNetworkTypeSelectionContainer(newWorkTypeTextView);
        newWorkTypeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseOtherDropDownMenus(networkTypeSelectionContainer);
                if (networkTypeSelectionContainer.getVisibility() == View.VISIBLE) {
                    networkTypeSelectionContainer.setVisibility(View.GONE);
                } else {
                    networkTypeSelectionContainer.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * Rebuilds the network-type choices without the saved one. Each pick saves the index, updates
     * the label and calls this method again, so the list always leaves out the current value.
     */
    private void setupNetworkTypeSelectionContainer(final TextView newWorkTypeTextView) {
        networkTypeSelectionContainer.removeAllViews();
        for (int i = 0; i < networkTextStrings.length; i++) {
            final int finalI = i;
            /* remove current text from selection list */
            if (finalI != sharedPref.getInt("SHARED_PREFERRENCE_NETWORK_TYPE",
                    MapyouAndroidConstants.DEFAULT_VALUE_NETWORK_TYPE.getValueInt())) {

                TextView textView = (TextView) getLayoutInflater().inflate(R.layout.template_text_view_for_selection, null);
                textView.setText(networkTextStrings[i]);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        networkTypeSelectionContainer.setVisibility(View.GONE);
                        newWorkTypeTextView.setText(networkTextStrings[finalI]);
                        editor.putInt("SHARED_PREFERRENCE_NETWORK_TYPE", finalI);
                        editor.commit();
                        setupNetworkTypeSelectionContainer(newWorkTypeTextView);
                    }
                });
                networkTypeSelectionContainer.addView(textView);
            }

        }
    }

}
