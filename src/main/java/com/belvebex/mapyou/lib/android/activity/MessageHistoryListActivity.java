/*
 * Chat screen for one contact or a group: it composes text, camera photo and voice messages and
 * hands each to a background send task together with the current location snapshot (lat, lng,
 * radius, address, enumLocationType). The location comes either from the launching intent or from
 * a fetch: a start broadcast goes out, and the first of two local broadcasts (a location or a
 * timeout) unregisters both receivers and updates the icon. Voice messages move through the
 * record, stop and play/retry/send panels, with mRecorder and mPlayer as shared state and
 * stopRecorderAndPlayer as the common release point. onPause stops the fetch, releases media,
 * deletes any unsent recording and clears the intent, so the next onResume decides again whether
 * to fetch.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.SendImageWithLocationAsyncTask;
import com.belvebex.mapyou.lib.android.asynctask.SendMessageWithLocationAsyncTask;
import com.belvebex.mapyou.lib.android.asynctask.SendVoiceWithLocationAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumBroadcastType;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.EnumYesNo;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * sharedPref and editor, used below, are not declared in this class and come from
 * AbstractBaseActivity.
 */
public class MessageHistoryListActivity extends AbstractBaseActivity {

    View foundLocationContainer;
    ImageView foundLocationImageView;
    View myLocationLoadingGif;

    /**
     * mRecorder is non-null only while a recording is being prepared or running.
     * stopRecorderAndPlayer releases it and sets it to null, and the amplitude poll and
     * startRecording's onPostExecute both check for that.
     */
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;

    View recordVoiceContainer;
    View recordButtonContainer;
    View stopButtonContainer;
    View playRetrySendContainer;

    ImageView playButton;
    ImageView retryButton;
    ImageView sendButton;

    ImageView stopPlayButton;
    /**
     * Created in onCreate, so posted runnables run on the main thread. It drives the amplitude
     * poll every 250 ms while a recording is live.
     */
    Handler voiceRecorderHandler;
    Runnable voiceRecorderRunnable;

    ImageView voiceStrengthImage;

    ListView listView;

    Handler voicePlayerHandler;
    /**
     * Returned by playVoiceInMessageHistoryActivity. An empty message with what = 0 is sent to it
     * when playback completes or is stopped.
     */
    Handler voiceAnimationInteruptedHandler;

    /**
     * Path of the current recording. It is null when there is none, set by startRecording, and
     * cleared by both deleteVoiceFile and initRecordVoiceContainer.
     */
    private String voiceFileNameAbsolute;

    Boolean inVoiceRecordProcess = false;
    View closeButton;

    View additionalMessageTypeContainer;
    View additionalMessageType;
    EditText messageEditText;
    View takeAPhotoView;
    View chooseAPictureView;
    View recordVoiceView;
    Button sendMessageButton;
    View longClickOptionsContainer;
    View copyOptionContainer;
    View deleteOptionContainer;

    File photoPictureFile;
    /**
     * A value of 0.0 is treated as "no location" by the icon checks. After clearParams these
     * fields are null until a location or timeout broadcast arrives.
     */
    Double lat = 0.0;
    Double lng = 0.0;
    Float radius = 0.0f;
    EnumLocationType enumLocationType;
    String address;
    private String receiverContactName;
    private String receiverPhoneNumber;
    private Long groupMemberId;
    /**
     * Set in onPause. onResume compares it with CHECK_LOCATION_INTERVAL_IN_MESSAGE_HISTORY_PAGE to
     * decide whether to fetch again.
     */
    private Date leaveTime;
    InputMethodManager inputMethodManager;
    ClipboardManager clipboardManager;

    GetLocationBroadcaseReceiver getLocationBroadcaseReceiver;
    LocTimeoutBroadCastReceiver locTimeoutBroadCastReceiver;
    /**
     * Read from preferences in onCreate. onResume fetches a location only when this equals
     * EnumYesNo.YES.
     */
    Integer getLocationWhenSendingMessage;

    GroupLocationService groupLocationService = GroupLocationService.getInstance();
    Boolean isGroupMessaging = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera may outlive this screen; the file it writes to comes back with the state.
        photoPictureFile = savedInstanceState == null ? null : (File) savedInstanceState.getSerializable("KEY_PHOTO_PICTURE_FILE");

        inputMethodManager = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        setContentView(R.layout.message_history_list);

        findViewsByIds();

        foundLocationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redirectToMyLocationPage();
            }
        });

        longClickOptionsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restoreLongClickOptions();
            }
        });

        setupRecordVoiceButtons();
        setupSendMessageButton();
        setupAdditionalMessageTypeImage();
        setupMessageEdit();

        getLocationBroadcaseReceiver = new GetLocationBroadcaseReceiver();
        locTimeoutBroadCastReceiver = new LocTimeoutBroadCastReceiver();
        // Falls back to the constant default when the preference was never written.
        getLocationWhenSendingMessage = sharedPref.getInt("SHARED_PREFERRENCE_GET_LOCATION_WHEN_SENDING_MESSAGE", MapyouAndroidConstants.DEFAULT_VALUE_GET_LOCATION_WHEN_SENDING_MESSAGE.getValueInt());

        setupMyLocationLocadingingGifOnTouchListner();

        Bundle bundle;
        // The intent can be null here, because onPause calls setIntent(null).
        if (getIntent() == null) {
            bundle = null;
        } else {
            bundle = getIntent().getExtras();
        }

        if (bundle != null) {
            // Bundle.getLong returns 0 when the key is missing, so groupMemberId is 0 rather than
            // null in that case.
            groupMemberId = bundle.getLong("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY");
            receiverContactName = bundle.getString("KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY");
            receiverPhoneNumber = bundle.getString("KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY");

            // A location handed back by the map page is shown directly, with no fetch and no
            // loading indicator.
            if (bundle.getBoolean("FROM_MY_LOCATION_ACTIVITY")) {
                lat = bundle.getDouble("GET_MY_LOCATION_LAT");
                lng = bundle.getDouble("GET_MY_LOCATION_LNG");
                radius = bundle.getFloat("GET_MY_LOCATION_RADIUS");
                address = bundle.getString("GET_MY_LOCATION_ADDRESS");
                String myLocationEnumLocationType = bundle.getString("GET_MY_LOCATION_ENUM_LOCATION_TYPE");
                // EnumLocationType.valueOf throws IllegalArgumentException for a name it does not
                // know.
                enumLocationType = myLocationEnumLocationType == null ? null : EnumLocationType.valueOf(myLocationEnumLocationType);

                myLocationLoadingGif.setVisibility(View.GONE);
                foundLocationContainer.setVisibility(View.VISIBLE);
                // A zero in either coordinate counts as no location. For example, lat 0.0 with lng
                // 12.5 shows location_disabled.
                if (lat.equals(0.0) || lng.equals(0.0)) {
                    foundLocationImageView.setImageResource(R.drawable.location_disabled);
                } else {
                    // A null type or NETWORK shows the network icon. Any other type shows the
                    // satellite icon.
                    foundLocationImageView.setImageResource(enumLocationType == null || enumLocationType.equals(EnumLocationType.NETWORK) ? R.drawable.network_icon : R.drawable.satellite_icon);
                }
            }

            //Check if it is individual or group message
            isGroupMessaging = bundle.getBoolean("KEY_INDICATOR_IS_GROUP_MESSAGING");
            // Group chats get a fixed title, and individual chats take the contact name, which may
            // be null.
            if (isGroupMessaging) {
                setTitle(getString(R.string.group_messaging));
            } else {
                setTitle(receiverContactName);
            }
        }
    }

    private void findViewsByIds() {
        foundLocationImageView = (ImageView) findViewById(R.id.location_found_icon);
        foundLocationContainer = findViewById(R.id.location_found_container);
        myLocationLoadingGif = findViewById(R.id.myLocationLoadingGif);
        listView = (ListView) findViewById(android.R.id.list);
        recordVoiceContainer = findViewById(R.id.recordVoiceContainer);
        recordButtonContainer = findViewById(R.id.recordButtonContainer);
        stopButtonContainer = findViewById(R.id.stopButtonContainer);
        playRetrySendContainer = findViewById(R.id.playRetrySendContainer);

        playButton = (ImageView) findViewById(R.id.playButton);
        retryButton = (ImageView) findViewById(R.id.retryButton);
        sendButton = (ImageView) findViewById(R.id.sendButton);
        stopPlayButton = (ImageView) findViewById(R.id.stopPlayButton);
        additionalMessageTypeContainer = findViewById(R.id.additional_message_type_container);
        additionalMessageType = findViewById(R.id.additional_message_type_button);
        messageEditText = (EditText) findViewById(R.id.message_to_be_sent);
        takeAPhotoView = findViewById(R.id.take_a_photo);
        chooseAPictureView = findViewById(R.id.choose_a_picture);
        recordVoiceView = findViewById(R.id.record_voice);
        sendMessageButton = (Button)findViewById(R.id.send_message_button);
        voiceStrengthImage = (ImageView) findViewById(R.id.voiceStrengthImage);
        closeButton = findViewById(R.id.closeButton);
        longClickOptionsContainer = findViewById(R.id.longClickOptionsContainer);
        copyOptionContainer = findViewById(R.id.copyOptionContainer);
        deleteOptionContainer = findViewById(R.id.deleteOptionContainer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen starts from the closed voice panel in the record state.
        initRecordVoiceContainer();
        if (getLocationWhenSendingMessage.equals(EnumYesNo.YES.getValueInt())) {
            Bundle bundle;
            if(getIntent() == null) {
                bundle = null;
            }
            else {
                bundle = getIntent().getExtras();
            }

            // FROM_MY_LOCATION_ACTIVITY can only be seen on the first resume after creation,
            // because onPause then clears the intent.
            if(bundle == null || !bundle.getBoolean("FROM_MY_LOCATION_ACTIVITY")) {
                Date currentTime = new Date();
                // The fetch is skipped only when a previous pause time exists, lat is non-zero and
                // the interval has not passed since leaveTime. On the first resume leaveTime is
                // null, so a fetch always runs.
                if(leaveTime!=null && lat != null && !lat.equals(0.0) && !currentTime.after(new Date(leaveTime.getTime() + MapyouAndroidConstants.CHECK_LOCATION_INTERVAL_IN_MESSAGE_HISTORY_PAGE))) {
                    //Don't refresh location, but display location disabled icon
                    if (lat == null || lat.equals(0.0)) {
                        displayLocationDisabled();
                    }
                } else {
                    getCurrentLocation();
                }
            }
        }
    }

    /**
     * Maps the level from getVoiceStrengthByMaxAmplitude to an icon. 0, 1 and 2 have their own
     * images, and every other value shows voice_3_white; for example, 5 or -1 gives voice_3_white.
     */
    private void displayVoiceStrengthImage(int volume) {
        switch (volume) {
            case 0:
                voiceStrengthImage.setImageResource(R.drawable.voice_0_white);
                break;
            case 1:
                voiceStrengthImage.setImageResource(R.drawable.voice_1_white);
                break;
            case 2:
                voiceStrengthImage.setImageResource(R.drawable.voice_2_white);
                break;
            default:
                voiceStrengthImage.setImageResource(R.drawable.voice_3_white);
                break;
        }
    }

    private void setupRecordVoiceButtons() {
        voiceRecorderHandler = new Handler();
        // The outer runnable is posted once, from startRecording's onPostExecute. After that,
        // "this" in postDelayed is the inner runnable, which reposts itself every 250 ms until
        // mRecorder becomes null.
        voiceRecorderRunnable = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mRecorder != null) {
                            // MediaRecorder.getMaxAmplitude returns the peak since the previous
                            // call, so each tick shows roughly the last 250 ms.
                            int volume = MapyouAndroidCommonUtils.getVoiceStrengthByMaxAmplitude(mRecorder.getMaxAmplitude());
                            Log.d("MAPYOU_ANDROID", "Volume = " + volume);
                            displayVoiceStrengthImage(volume);

                            voiceRecorderHandler.postDelayed(this, 250L);
                        }
                    }
                });
            }
        };

        // Record: switch to the stop panel, then start the recorder.
        recordButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordButtonContainer.setVisibility(View.GONE);
                stopButtonContainer.setVisibility(View.VISIBLE);

                startRecording();
            }
        });

        // Stop: switch to play/retry/send. voiceFileNameAbsolute is kept so the recording can be
        // played or sent.
        stopButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopButtonContainer.setVisibility(View.GONE);
                playRetrySendContainer.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                stopPlayButton.setVisibility(View.GONE);

                stopRecorderAndPlayer();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new player is made for each play press. stopRecorderAndPlayer and the
                // completion listener release it.
                mPlayer = new MediaPlayer();

                voiceAnimationInteruptedHandler = groupLocationService.playVoiceInMessageHistoryActivity(
                        voiceStrengthImage,
                        mPlayer,
                        voiceFileNameAbsolute,
                        R.drawable.voice_0_white,
                        R.drawable.voice_1_white,
                        R.drawable.voice_2_white,
                        R.drawable.voice_3_white);

                // On natural completion, restore the play button, free the player and tell the
                // animation handler to stop.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        playButton.setVisibility(View.VISIBLE);
                        stopPlayButton.setVisibility(View.GONE);
                        mPlayer.release();
                        mPlayer = null;

                        voiceAnimationInteruptedHandler.sendEmptyMessage(0);
                    }
                });

                playButton.setVisibility(View.GONE);
                stopPlayButton.setVisibility(View.VISIBLE);
            }

        });

        stopPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopRecorderAndPlayer();

                playButton.setVisibility(View.VISIBLE);
                stopPlayButton.setVisibility(View.GONE);
            }
        });

        // Retry: discard the recording and its file, then go back to the record button.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopRecorderAndPlayer();
                deleteVoiceFile();

                playRetrySendContainer.setVisibility(View.GONE);
                recordButtonContainer.setVisibility(View.VISIBLE);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The File is built from the path before initRecordVoiceContainer sets the path to
                // null. That method does not delete the file, so it stays on disk for the send
                // task.
                new SendVoiceWithLocationAsyncTask(
                        MessageHistoryListActivity.this,
                        isGroupMessaging,
                        lat,
                        lng,
                        radius,
                        address,
                        enumLocationType,
                        groupMemberId,
                        new File(voiceFileNameAbsolute)
                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                stopRecorderAndPlayer();

                initRecordVoiceContainer();
            }
        });

        // Close discards the recording and its file and hides the panel.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelVoiceProcess();
            }
        });
    }

    /**
     * deleteVoiceFile must run before initRecordVoiceContainer. If it ran after, the path would
     * already be null and the file would stay on disk.
     */
    protected void cancelVoiceProcess() {
        deleteVoiceFile();
        stopRecorderAndPlayer();
        initRecordVoiceContainer();
    }

    protected void deleteVoiceFile() {
        // Takes voiceFileNameAbsolute now and clears it; the file is deleted later on a background
        // thread. It does nothing when the field is null.
        final String voiceFile = voiceFileNameAbsolute;
        voiceFileNameAbsolute = null;
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                if(voiceFile != null) {
                    File file = new File(voiceFile);
                    try {
                        if(file.exists()) {
                            file.delete();
                        }
                    } catch (Exception e) {
                        // Only thrown exceptions are logged here; the boolean result of delete()
                        // is not checked.
                        Log.e("MAPYOU_ANDROID", "Failed to delete voice file: " + voiceFile, e);
                    }
                }
                return null;
            }
        }.execute();
    }

    private void startRecording() {
        // Each recording gets a new random .3gp name, so a discarded file never collides with the
        // next one.
        voiceFileNameAbsolute = MapyouAndroidCommonUtils.getExternalFilePath(this,
                MapyouAndroidCommonUtils.getRandomLongString() + ".3gp");

        // MediaRecorder needs this order: audio source, then output format, then output file and
        // encoder, then prepare and start.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

        mRecorder.setOutputFile(voiceFileNameAbsolute);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        // prepare() runs off the UI thread. start() and the first amplitude poll run in
        // onPostExecute, back on the UI thread, only if prepare() succeeded and stop has not
        // released this recorder meanwhile.
        final MediaRecorder recorder = mRecorder;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    recorder.prepare();
                    return true;
                } catch (IOException | IllegalStateException e) {
                    // IllegalStateException: stop released the recorder before prepare() ran.
                    Log.e("MAPYOU_ANDROID", "MediaRecorder prepare() failed!", e);
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean prepared) {
                super.onPostExecute(prepared);
                // recorder == mRecorder fails when stop, retry, close or pause released this
                // recorder, or when a new recording replaced it; start() is then skipped.
                if (prepared && recorder == mRecorder) {
                    mRecorder.start();
                    // Starts the 250 ms amplitude poll only after the recorder has really started.
                    voiceRecorderHandler.postDelayed(voiceRecorderRunnable, 250L);
                }
            }
        }.execute();
    }

    private void setupMessageEdit() {
        // Focusing or tapping the text box hides the attachment panel.
        messageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    additionalMessageTypeContainer.setVisibility(View.GONE);
                }
            }
        });

        messageEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                additionalMessageTypeContainer.setVisibility(View.GONE);
            }
        });

        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Exactly one of the attachment button and the send button is visible. Typing "a"
                // shows send, and deleting back to "" shows the attachment button again.
                if (editable.toString().equals("")) {
                    additionalMessageType.setVisibility(View.VISIBLE);
                    sendMessageButton.setVisibility(View.GONE);
                } else {
                    sendMessageButton.setVisibility(View.VISIBLE);
                    additionalMessageType.setVisibility(View.GONE);
                }

            }
        });
    }

    private void setupAdditionalMessageTypeImage() {
        additionalMessageType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the attachment panel also hides the soft keyboard.
                additionalMessageTypeContainer.setVisibility(View.VISIBLE);
                MapyouAndroidCommonUtils.hideSoftKeyboard(MessageHistoryListActivity.this, messageEditText);
            }
        });

        takeAPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target file is kept in a field so onActivityResult can read it.
                // onSaveInstanceState also keeps it if the activity is recreated while the camera
                // is open.
                photoPictureFile = MapyouAndroidCommonUtils.getFileByFileName(MessageHistoryListActivity.this, MapyouAndroidCommonUtils.getRandomLongString() + ".jpg");
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoPictureFile));
                startActivityForResult(cameraIntent, MapyouAndroidConstants.CAMERA_REQUEST);
            }
        });

        chooseAPictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen picture is handled by PhotoPreviewActivity. It gets the same location
                // keys that the map page receives, plus the recipient ids.
                Intent intent = new Intent(MessageHistoryListActivity.this, PhotoPreviewActivity.class);
                intent.putExtra("FROM_MESSAGE_HISTORY_LIST_ACTIVITY", true);

                //pass current location:
                intent.putExtra("GET_MY_LOCATION_LAT", lat);
                intent.putExtra("GET_MY_LOCATION_LNG", lng);
                intent.putExtra("GET_MY_LOCATION_ADDRESS", address);
                intent.putExtra("GET_MY_LOCATION_RADIUS", radius);
                String enumLocationTypeParam = enumLocationType == null? null : enumLocationType.name();
                intent.putExtra("GET_MY_LOCATION_ENUM_LOCATION_TYPE", enumLocationTypeParam);

                intent.putExtra("KEY_INDICATOR_IS_GROUP_MESSAGING", isGroupMessaging);
                intent.putExtra("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY", groupMemberId);

                startActivity(intent);
            }
        });

        // Opens the voice panel from a clean record state and closes the attachment panel.
        recordVoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initRecordVoiceContainer();
                recordVoiceContainer.setVisibility(View.VISIBLE);
                additionalMessageTypeContainer.setVisibility(View.GONE);

                inVoiceRecordProcess = true;

                // Clears any click listener on the container itself; only its child buttons react.
                recordVoiceContainer.setOnClickListener(null);
            }
        });
    }

    /**
     * Resets the voice panel to hidden with the record button showing. It sets the recording path
     * to null without deleting the file, so callers that want the file gone call deleteVoiceFile
     * first.
     */
    private void initRecordVoiceContainer() {
        recordVoiceContainer.setVisibility(View.GONE);

        recordButtonContainer.setVisibility(View.VISIBLE);

        stopButtonContainer.setVisibility(View.GONE);

        playRetrySendContainer.setVisibility(View.GONE);
        stopPlayButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);

        inVoiceRecordProcess = false;

        voiceFileNameAbsolute = null;
    }

    private void setupSendMessageButton() {
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the exact empty string is rejected, so text made only of spaces is sent.
                if (messageEditText.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.please_input_message), Toast.LENGTH_SHORT).show();
                } else {
                    sendMessageOut();
                }
            }
        });
    }

    protected void sendMessageOut() {
        // Stops any running fetch first, so a late location broadcast cannot change the fields
        // after they are sent.
        stopGetMyLocation();
        // lat is null when a fetch was still pending. For example, sending right after clearParams
        // passes null location values to the task and shows the disabled icon.
        if (lat == null || lat.equals(0.0)) {
            myLocationLoadingGif.setVisibility(View.GONE);
            foundLocationContainer.setVisibility(View.VISIBLE);
            foundLocationImageView.setImageResource(R.drawable.location_disabled);
        }

        String messageText = messageEditText.getText().toString();
        new SendMessageWithLocationAsyncTask(
                this,
                messageText,
                isGroupMessaging,
                lat,
                lng,
                radius,
                address,
                enumLocationType,
                groupMemberId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Clearing the text fires afterTextChanged, which brings back the attachment button.
        messageEditText.setText("");
    }

    protected void redirectToMyLocationPage() {
        // Uses the same extra keys that onCreate reads when FROM_MY_LOCATION_ACTIVITY is set,
        // along with the recipient details.
        Intent intent = new Intent(this, MapyouAndroidConstants.myLocationMapActivity);

        intent.putExtra("GET_MY_LOCATION_LAT", lat);
        intent.putExtra("GET_MY_LOCATION_LNG", lng);
        intent.putExtra("GET_MY_LOCATION_ADDRESS", address);
        intent.putExtra("GET_MY_LOCATION_RADIUS", radius);

        String enumLocationTypeName = enumLocationType == null ? null : enumLocationType.name();
        intent.putExtra("GET_MY_LOCATION_ENUM_LOCATION_TYPE", enumLocationTypeName);

        intent.putExtra("KEY_INDICATOR_IS_GROUP_MESSAGING", isGroupMessaging);
        intent.putExtra("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY", groupMemberId);
        intent.putExtra("KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY", receiverContactName);
        intent.putExtra("KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY", receiverPhoneNumber);

        startActivity(intent);
    }

    private void setupMyLocationLocadingingGifOnTouchListner() {
        myLocationLoadingGif.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Reacts on ACTION_UP only. Returning false leaves the event unconsumed.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    redirectToMyLocationPage();
                }
                return false;
            }
        });
    }

    protected void getCurrentLocation() {
        // Sets lat and the other fields to null and shows the loading indicator until a result
        // arrives.
        clearParams();

        // Both receivers are registered before the start broadcast. sendBroadcastSync delivers to
        // receivers before it returns, so a reply sent during that call is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(getLocationBroadcaseReceiver, new IntentFilter("INTENT_GET_LOCATION_BROADCAST_RECEIVER"));
        LocalBroadcastManager.getInstance(this).registerReceiver(locTimeoutBroadCastReceiver, new IntentFilter("INTENT_LOCATION_TIMEOUT_BROADCAST_RECEIVER"));

        Intent bIntent = new Intent("INTENT_GLOBAL_BROADCAST_RECEIVER");
        bIntent.putExtra("GLOBAL_BROADCAST_TYPE", EnumBroadcastType.BROADCAST_START_LOC_CLIENT);
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(bIntent);
    }

    /**
     * Null, unlike 0.0, marks a fetch that is still pending. sendMessageOut and onResume both test
     * for null.
     */
    protected void clearParams() {
        lat = null;
        lng = null;
        radius = null;
        address = null;
        enumLocationType = null;

        myLocationLoadingGif.setVisibility(View.VISIBLE);
        foundLocationContainer.setVisibility(View.GONE);
    }

    protected void displayLocationDisabled() {
        myLocationLoadingGif.setVisibility(View.GONE);
        foundLocationContainer.setVisibility(View.VISIBLE);
        foundLocationImageView.setImageResource(R.drawable.location_disabled);
    }

    /**
     * Whichever of the two receivers fires first unregisters both, so each fetch has exactly one
     * outcome.
     */
    private class GetLocationBroadcaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(MessageHistoryListActivity.this).unregisterReceiver(getLocationBroadcaseReceiver);
            LocalBroadcastManager.getInstance(MessageHistoryListActivity.this).unregisterReceiver(locTimeoutBroadCastReceiver);

            Bundle bundle = intent.getExtras();
            // Bundle.getDouble returns 0.0 for a missing key, which the rest of the class treats
            // as no location.
            lat = bundle.getDouble("KEY_GCM_REQUEST_LOCATION_LAT");
            lng = bundle.getDouble("KEY_GCM_REQUEST_LOCATION_LNG");
            radius = bundle.getFloat("KEY_GCM_REQUEST_LOCATION_RADIUS");
            address = bundle.getString("KEY_GCM_REQUEST_LOCATION_ADDRESS");
            // The type is always set to NETWORK, so the network icon is shown here.
            enumLocationType = EnumLocationType.NETWORK;

            myLocationLoadingGif.setVisibility(View.GONE);
            foundLocationContainer.setVisibility(View.VISIBLE);
            foundLocationImageView.setImageResource(R.drawable.network_icon);
        }
    }

    /**
     * On timeout the location fields stay null from clearParams, and the disabled icon is shown.
     */
    class LocTimeoutBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(MessageHistoryListActivity.this).unregisterReceiver(getLocationBroadcaseReceiver);
            LocalBroadcastManager.getInstance(MessageHistoryListActivity.this).unregisterReceiver(locTimeoutBroadCastReceiver);

            displayLocationDisabled();
            Toast.makeText(MessageHistoryListActivity.this, getString(R.string.get_location_time_out), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Recorded so onResume can skip fetching again after a short absence.
        leaveTime = new Date();
        stopGetMyLocation();

        // The recorder is released before its file is deleted, and a recording not yet sent is
        // thrown away on every pause.
        stopRecorderAndPlayer();
        deleteVoiceFile();
        // Clears the intent so a later onResume no longer sees FROM_MY_LOCATION_ACTIVITY and may
        // fetch again.
        setIntent(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("KEY_PHOTO_PICTURE_FILE", photoPictureFile);
    }

    /**
     * Can be called when nothing is active, because each part is null-checked. Setting mRecorder
     * to null also ends the amplitude poll at its next tick.
     */
    private void stopRecorderAndPlayer() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if(mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        if(voiceAnimationInteruptedHandler != null) {
            // The animation handler may be signalled even after playback has already finished.
            voiceAnimationInteruptedHandler.sendEmptyMessage(0);
        }
        // Shows the full-level icon as the resting image.
        voiceStrengthImage.setImageResource(R.drawable.voice_3_white);
    }

    /**
     * Called from onPause and sendMessageOut even when no fetch is pending. It unregisters both
     * receivers and broadcasts the stop request.
     */
    private void stopGetMyLocation() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(getLocationBroadcaseReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locTimeoutBroadCastReceiver);

        Intent bIntent = new Intent("INTENT_GLOBAL_BROADCAST_RECEIVER");
        bIntent.putExtra("GLOBAL_BROADCAST_TYPE", EnumBroadcastType.BROADCAST_STOP_LOC_CLIENT);
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(bIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        item.setVisible(true);
        // Opens the contact profile with this chat's member id, phone number and name.
        if (item.getItemId() == R.id.showIndividualProfileMenu) {
            Intent intent = new Intent(this, GroupMemberProfileActivity.class);
            intent.putExtra("INTENT_KEY_GROUP_MEMBER_ID", groupMemberId);
            intent.putExtra("INTENT_KEY_PHONE_NUMBER", receiverPhoneNumber);
            intent.putExtra("INTENT_KEY_CONTACT_NAME", receiverContactName);
            startActivity(intent);

        }
        // Home first closes an open voice panel and consumes the event. Otherwise it finishes this
        // screen and opens the group location list.
        if (item.getItemId() == android.R.id.home) {
            //Directly go back to Group_Location list
            if (recordVoiceContainer.getVisibility() == View.VISIBLE) {
                cancelVoiceProcess();
                return result;
            }
            finish();
            startLocationGroupActivity();
        }
        result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the voice panel, the long-press options and the attachment panel in one step
        // when any of them is showing, and consumes the key. Otherwise it leaves for the group
        // list.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (recordVoiceContainer.getVisibility() == View.VISIBLE || longClickOptionsContainer.getVisibility() == View.VISIBLE || additionalMessageTypeContainer.getVisibility() == View.VISIBLE) {
                cancelVoiceProcess();
                restoreLongClickOptions();
                additionalMessageTypeContainer.setVisibility(View.GONE);
                return true;
            }
            finish();
            startLocationGroupActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void startLocationGroupActivity() {
        Intent intent = new Intent(this, MapyouAndroidConstants.groupLocationActivity);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.message_history_list_menu, menu);
        // Group chats hide both profile items, and individual chats show only the individual
        // profile item.
        if (isGroupMessaging) {
            menu.findItem(R.id.showGroupProfileMenu).setVisible(false);
            menu.findItem(R.id.showIndividualProfileMenu).setVisible(false);
        } else {
            menu.findItem(R.id.showIndividualProfileMenu).setVisible(true);
            menu.findItem(R.id.showGroupProfileMenu).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored. The location sent with the photo is whatever
        // the fields hold when the camera returns.
        if (resultCode == RESULT_OK) {
            // CAMERA_REQUEST is the request code used by the take-a-photo button. The camera writes to
            // photoPictureFile through EXTRA_OUTPUT, so the result intent's data is not read.
            if (requestCode == MapyouAndroidConstants.CAMERA_REQUEST) {
                new SendImageWithLocationAsyncTask(
                        MessageHistoryListActivity.this,
                        isGroupMessaging,
                        lat,
                        lng,
                        radius,
                        address,
                        enumLocationType,
                        groupMemberId,
                        MapyouAndroidCommonUtils.getBitmapFromImageFile(photoPictureFile)
                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Read-only accessors for recipient and input state held by this activity.
     */
    public String getReceiverPhoneNumber() {
        return receiverPhoneNumber;
    }

    public Long getGroupMemberId() {
        return groupMemberId;
    }

    public EditText getMessageEditText() {
        return messageEditText;
    }

    public Boolean getIsGroupMessaging() {
        return isGroupMessaging;
    }

    public View getAdditionalMessageTypeContainer() {
        return additionalMessageTypeContainer;
    }

    /**
     * Shows the long-press overlay for one message. Listeners are bound again on every call so
     * they capture this message's id and text.
     */
    public void displayLongClickOptions(final Long groupMemberLocationId, final String text) {
        longClickOptionsContainer.setVisibility(View.VISIBLE);
        deleteOptionContainer.setVisibility(View.VISIBLE);
        deleteOptionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // Removal and the preference write run on a background thread. commit()
                        // writes synchronously on that thread.
                        groupLocationService.removeAndClearGroupMemberLocation(getApplicationContext(), groupMemberLocationId);
                        editor.putBoolean("GROUP_LOCATION_DATA_CHANGE_AND_REVIEWED", false);
                        editor.commit();
                        return null;
                    }
                }.execute();

                // The overlay closes at once without waiting for the removal to finish.
                restoreLongClickOptions();
            }
        });
        // Copy is offered only for non-null, non-empty text. Otherwise its listener is removed and
        // its visibility is left as restoreLongClickOptions set it.
        if(text != null && !text.equals("")) {
            copyOptionContainer.setVisibility(View.VISIBLE);
            copyOptionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Puts the text on the clipboard as plain text with the label "Copied text".
                    ClipData clip = ClipData.newPlainText("Copied text", text);
                    clipboardManager.setPrimaryClip(clip);

                    Toast.makeText(getApplicationContext(), getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();

                    restoreLongClickOptions();
                }
            });
        } else {
            copyOptionContainer.setOnClickListener(null);
        }
    }

    /**
     * Hides the overlay and both options. Tapping the overlay background also calls this, through
     * the listener set in onCreate.
     */
    protected void restoreLongClickOptions() {
        longClickOptionsContainer.setVisibility(View.GONE);
        deleteOptionContainer.setVisibility(View.GONE);
        copyOptionContainer.setVisibility(View.GONE);
    }
}
