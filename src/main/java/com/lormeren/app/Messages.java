/*
 * Shows the conversation between the signed-in user and one other user about one ad, using Parse
 * message rows and chat rows. onCreate fetches the ad and the other user from the intent ids,
 * loads the messages through queryMessages, and reloads them every 20 seconds. Each load replaces
 * messagesArray and rebuilds the list adapter from it. Sending goes through sendMessage, which
 * saves a message row and then has saveLastMessageInChats update or create the chat row that holds
 * the last message; a cloud push call may follow. Photos come from the camera or the gallery
 * through onActivityResult, which stores imageToSend and sends it at once, while the options
 * dialog reports the user, blocks or unblocks them, or hides the chat by adding the current user's
 * id to deleted-by lists that queryMessages filters on.
 */
package com.lormeren.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class Messages extends AppCompatActivity {

    /**
     * The activity context is kept in a field so the anonymous listeners and Parse callbacks can
     * build dialogs, intents and alerts with it.
     */
    Context ctx = this;

    CircleImageView avatarImg;
    Button backButt, optionsButt, sendPhotoButt, sendMessageButt;
    ListView messagesListView;
    EditText messageTxt;
    TextView fullnameTxt, adTitleTxt;
    ImageView imgPreview, adImage;

    /**
     * chatsArray holds the latest result of a chat-row query, and only its first entry is ever
     * used. messagesArray holds the conversation now on screen; the adapter reads it directly, and
     * a successful send appends to it.
     */
    List<ParseObject> chatsArray, messagesArray;
    /**
     * Holds the text recorded in the chat row and in the push text. sendMessage sets it to the
     * typed text, or to "[Photo]" when an image is attached, and later async callbacks read it.
     */
    String lastMessageStr = null;
    ParseObject adObj;
    ParseUser userObj;
    /**
     * Repeating refresh timer. It is scheduled in onCreate and again after each successful send,
     * and onDestroy cancels it and sets it to null.
     */
    Timer refreshTimer = new Timer();
    /**
     * Scaled bitmap waiting to be sent. When it is non-null, sendMessage attaches it as a JPEG
     * file, and a successful save resets it to null.
     */
    Bitmap imageToSend = null;
    /**
     * Request codes passed to startActivityForResult so that onActivityResult can tell a camera
     * capture from a gallery pick.
     */
    int CAMERA = 0, GALLERY = 1;
    /**
     * imageURI points the camera app at file through the FileProvider. file is kept so that
     * onActivityResult can read the captured picture back from the same path.
     */
    Uri imageURI;
    File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages);
        // Locks the screen to portrait.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // requireNonNull throws if the theme provides no support action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();

        adTitleTxt = (TextView) findViewById(R.id.messAdTitleTxt);
        adTitleTxt.setTypeface(Configurations.osRegular);

        adImage = (ImageView) findViewById(R.id.messAdImage);
        // Clips the drawn picture to the view's outline, so a shaped background also shapes the ad
        // image.
        adImage.setClipToOutline(true);

        avatarImg = (CircleImageView) findViewById(R.id.messAvatarImg);
        backButt = (Button) findViewById(R.id.messBackButt);

        fullnameTxt = (TextView) findViewById(R.id.messFullnameTxt);
        fullnameTxt.setTypeface(Configurations.osSemibold);

        optionsButt = (Button) findViewById(R.id.messOptionsButt);
        messagesListView = (ListView) findViewById(R.id.messMessagesListView);
        sendPhotoButt = (Button) findViewById(R.id.messUploadPicButt);
        messageTxt = (EditText) findViewById(R.id.messMessageTxt);
        messageTxt.setTypeface(Configurations.osRegular);
        imgPreview = (ImageView) findViewById(R.id.messImgPreview);
        sendMessageButt = (Button) findViewById(R.id.messSendButt);
        // Moves the full-size preview off-screen before anything else is shown; see
        // hideImagePreview.
        hideImagePreview();

        // The launching intent must carry "objectID" (the ad) and "userID" (the other party). Both
        // are turned into Parse pointers below.
        Bundle extras = getIntent().getExtras();
        String adId = extras.getString("objectID");
        String userId = extras.getString("userID");

        // createWithoutData makes an unfetched pointer, so its fields can only be read after the
        // fetch inside the try block.
        adObj = ParseObject.createWithoutData(Configurations.ADS_CLASS_NAME, adId);
        try {
            // Blocking fetches fill adObj and then userObj before their fields are read below. If
            // either throws, the error is shown, none of the listeners inside this block are
            // attached, and only the preview and back handlers are set up.
            adObj.fetchIfNeeded().getParseObject(Configurations.ADS_CLASS_NAME);
            userObj = (ParseUser) ParseObject.createWithoutData(Configurations.USER_CLASS_NAME, userId);
            try {
                userObj.fetchIfNeeded().getParseObject(Configurations.USER_CLASS_NAME);
                adTitleTxt.setText(adObj.getString(Configurations.ADS_TITLE));
                Configurations.getParseImage(adImage, adObj, Configurations.ADS_IMAGE1);
                fullnameTxt.setText(userObj.getString(Configurations.USER_FULLNAME));
                Configurations.getParseImage(avatarImg, userObj, Configurations.USER_AVATAR);

                // Loads the messages now and then every 20 seconds through startRefreshTimer. Both
                // steps build their queries from userObj and adObj, so they have to come after the
                // fetches.
                queryMessages();
                startRefreshTimer();

                // SHOW SEND BUTTON WHILE TYPING
                messageTxt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        sendMessageButt.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void afterTextChanged(Editable editable) { }
                });

                // OPEN USER PROFILE
                avatarImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The profile screen receives the other user's id under the same "userID"
                        // key that this screen reads.
                        Intent intent = new Intent(ctx, UserProfile.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("userID", userObj.getObjectId());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });

                // OPEN AD
                adImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // AdInfo is opened with the ad id under "objectID", the same key that was
                        // used to open this screen.
                        Intent intent = new Intent(ctx, AdInfo.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("objectID", adObj.getObjectId());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });

                // OPTIONS POP-UP
                optionsButt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The label of the second dialog item depends on whether the other user's
                        // id is in the current user's blocked list. Case 1 reads that label back
                        // later to decide between adding the id and removing it.
                        final ParseUser currentUser = ParseUser.getCurrentUser();
                        final List hasBlocked = currentUser.getList(Configurations.USER_HAS_BLOCKED);

                        String blockTitle;
                        if (hasBlocked.contains(userObj.getObjectId())) {
                            blockTitle = "Débloquer";
                        } else {
                            blockTitle = "Bloquer";
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        final String finalBlockTitle = blockTitle;
                        builder.setTitle("Choisir une option")
                                .setIcon(R.drawable.logo)
                                .setItems(new CharSequence[]{"Signalé l'utilisateur", blockTitle, "Supprimer le message"}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        switch (i) {
                                            // REPORT USER
                                            case 0:
                                                // The HUD stays up while the cloud call runs, and
                                                // both branches of the callback hide it.
                                                Configurations.showHUD(ctx);

                                                HashMap<String, Object> params = new HashMap<>();
                                                params.put("userId", userObj.getObjectId());
                                                params.put("reportMessage", "Inappropriate User");

                                                // The "reportUser" cloud function receives the other
                                                // user's id and a fixed reason text.
                                                ParseCloud.callFunctionInBackground("reportUser", params, new FunctionCallback<Object>() {
                                                    @Override
                                                    public void done(Object object, ParseException e) {
                                                        if (e == null) {
                                                            Configurations.hideHUD();
                                                            Configurations.simpleAlert("Merci pour votre signalement, nous prendrons les mesures nécessaires dans les 24h.", ctx);

                                                            // Once the report succeeds, every ad whose seller
                                                            // pointer is this user is flagged as reported. Each
                                                            // ad is saved on its own with no callback, so a
                                                            // failed save of one ad shows nothing.
                                                            ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.ADS_CLASS_NAME);
                                                            query.whereEqualTo(Configurations.ADS_SELLER_POINTER, userObj);
                                                            query.findInBackground(new FindCallback<ParseObject>() {
                                                                @Override
                                                                public void done(List<ParseObject> list, ParseException e) {
                                                                    if (e == null) {
                                                                        for (int i = 0; i< list.size(); i++) {
                                                                            ParseObject obj = list.get(i);
                                                                            obj.put(Configurations.ADS_IS_REPORTED, true);
                                                                            obj.saveInBackground();
                                                                        }
                                                                    } else {
                                                                        Configurations.simpleAlert(e.getMessage(), ctx);
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            Configurations.hideHUD();
                                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                                        }
                                                    }
                                                });
                                                break;

                                            // BLOCK USER
                                            case 1:
                                                // "Bloquer" contains no regex metacharacters, so
                                                // matches is an exact comparison with the label
                                                // chosen above; "Débloquer" goes to the else branch.
                                                if (finalBlockTitle.matches("Bloquer")) {
                                                    // The list is changed in place, written back with
                                                    // put and then saved; the alert reports how the save
                                                    // turned out.
                                                    hasBlocked.add(userObj.getObjectId());
                                                    currentUser.put(Configurations.USER_HAS_BLOCKED, hasBlocked);
                                                    currentUser.saveInBackground(new SaveCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            if (e == null) {
                                                                    Configurations.simpleAlert("Vous avez bloqué " + userObj.getString(Configurations.USER_FULLNAME), ctx);
                                                            } else {
                                                                Configurations.simpleAlert(e.getMessage(), ctx);
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    // The id is a String, so this call is
                                                    // remove(Object), which drops the first matching
                                                    // entry.
                                                    hasBlocked.remove(userObj.getObjectId());
                                                    currentUser.put(Configurations.USER_HAS_BLOCKED, hasBlocked);
                                                    currentUser.saveInBackground(new SaveCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            if (e == null) {
                                                                Configurations.simpleAlert("Vous avez débloqué " + userObj.getString(Configurations.USER_FULLNAME), ctx);
                                                            } else {
                                                                Configurations.simpleAlert(e.getMessage(), ctx);
                                                            }
                                                        }
                                                    });
                                                }
                                                break;

                                            // DELETE CHAT
                                            case 2:
                                                // A second dialog asks for confirmation. It cannot
                                                // be cancelled, so only its two buttons close it.
                                                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                                builder.setMessage("Vous êtes sûr de vouloir effacer cette discussion? ").setTitle(R.string.app_name)
                                                        .setPositiveButton("Supprimer", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                // Each message now loaded in messagesArray gets the
                                                                // current user's id added to its deleted-by list.
                                                                // queryMessages then leaves these messages out for
                                                                // this user only, and the other user still sees
                                                                // them. The saves run without callbacks.
                                                                for (int i = 0; i < messagesArray.size(); i++) {
                                                                    ParseObject obj = messagesArray.get(i);
                                                                    List deletedBy = obj.getList(Configurations.MESSAGES_DELETED_BY);
                                                                    deletedBy.add(currentUser.getObjectId());
                                                                    obj.put(Configurations.MESSAGES_DELETED_BY, deletedBy);
                                                                    obj.saveInBackground();
                                                                }

                                                                // A chat id is the two user ids joined in either
                                                                // order; for example, users "abc" and "xyz" give
                                                                // "abcxyz" and "xyzabc". The query therefore finds
                                                                // the chat row whichever user wrote it first.
                                                                String chatID1 = currentUser.getObjectId() + userObj.getObjectId();
                                                                String chatID2 = userObj.getObjectId() + currentUser.getObjectId();

                                                                ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.CHATS_CLASS_NAME);
                                                                String[] chatsArr = {chatID1, chatID2};
                                                                query.whereContainedIn(Configurations.CHATS_ID, Arrays.asList(chatsArr));
                                                                // The query is also limited to this ad, so the same
                                                                // two users have a separate chat for each ad.
                                                                query.whereEqualTo(Configurations.CHATS_AD_POINTER, adObj);
                                                                query.findInBackground(new FindCallback<ParseObject>() {
                                                                    @Override
                                                                    public void done(List<ParseObject> list, ParseException e) {
                                                                        if (e == null) {
                                                                            chatsArray = list;
                                                                            // No message was ever sent, so there is no chat row to mark.
                                                                            if (chatsArray.isEmpty()) {
                                                                                finish();
                                                                                return;
                                                                            }

                                                                            // Only the first matching chat row is marked, and
                                                                            // the screen closes once that save succeeds.
                                                                            ParseObject chatObj = chatsArray.get(0);
                                                                            List deletedBy = chatObj.getList(Configurations.CHATS_DELETED_BY);
                                                                            deletedBy.add(currentUser.getObjectId());
                                                                            chatObj.put(Configurations.CHATS_DELETED_BY, deletedBy);
                                                                            chatObj.saveInBackground(new SaveCallback() {
                                                                                @Override
                                                                                public void done(ParseException e) {
                                                                                    if (e == null) {
                                                                                        finish();
                                                                                    } else {
                                                                                        Configurations.simpleAlert(e.getMessage(), ctx);
                                                                                    }
                                                                                }
                                                                            });
                                                                        } else {
                                                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        })
                                                        .setNegativeButton("Annuler", null)
                                                        .setCancelable(false)
                                                        .setIcon(R.drawable.logo);
                                                AlertDialog dialog = builder.create();
                                                dialog.show();
                                                break;
                                        }
                                    }
                                })
                                .setNegativeButton("Annuler", null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });

                // SEND PHOTO
                sendPhotoButt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle("Choisir une source")
                                .setIcon(R.drawable.logo)
                                .setItems(new CharSequence[]{"Appareil photo", "Photothèque"}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        switch (i) {
                                            case 0:
                                                openCamera();
                                                break;
                                            case 1:
                                                openGallery();
                                                break;
                                        }
                                    }
                                })
                                .setNegativeButton("Annuler", null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });

                // SEND MESSAGE
                sendMessageButt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // matches("") is true only for the empty string, so text made only of
                        // spaces passes this check and is sent.
                        if (messageTxt.getText().toString().matches("")) {
                            Configurations.simpleAlert("Vous devez saisir quelque chose ou envoyer une photo!", ctx);
                        } else {
                            sendMessage();
                        }
                    }
                });

            } catch (ParseException e) {
                e.printStackTrace();
                Configurations.simpleAlert(e.getMessage(), ctx);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Configurations.simpleAlert(e.getMessage(), ctx);
        }

        // CLOSE PREVIEW
        imgPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideImagePreview();
            }
        });

        // Closing the screen leads to onDestroy, which stops the refresh timer.
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Loads this conversation's messages, oldest first, into messagesArray and rebuilds the
     * adapter. It runs at start-up and on each refresh tick.
     */
    void queryMessages() {

        // With no connection, only the alert is shown and messagesArray keeps its previous value,
        // which is null before the first successful load.
        if (!Configurations.isInternetConnectionAvailable(ctx)) {
            Configurations.simpleAlert("Votre connexion Internet semble être déconnectée, vérifiez et connectez-vous soit via WiFi, soit via les données mobiles.", ctx);
        } else {
            final ParseUser currentUser = ParseUser.getCurrentUser();

            String chatID1 = currentUser.getObjectId() + userObj.getObjectId();
            String chatID2 = userObj.getObjectId() + currentUser.getObjectId();

            ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.MESSAGES_CLASS_NAME);
            String[] idsArr = {chatID1, chatID2};
            // A message matches when its message id is either joined form of the two user ids.
            // Each sender writes its own id first (see sendMessage), so both sides' messages load
            // together.
            query.whereContainedIn(Configurations.MESSAGES_MESSAGE_ID, Arrays.asList(idsArr));
            query.whereEqualTo(Configurations.MESSAGES_AD_POINTER, adObj);

            // On an array field, whereNotContainedIn drops each message whose deleted-by list
            // holds the current user's id, which the delete-chat option adds.
            List notContainIds = new ArrayList<>();
            notContainIds.add(currentUser.getObjectId());
            query.whereNotContainedIn(Configurations.MESSAGES_DELETED_BY, notContainIds);

            // Ascending order puts the newest message in the last row.
            query.orderByAscending(Configurations.MESSAGES_CREATED_AT);
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {
                    if (e == null) {
                        // Each load replaces the list and sets a new adapter, so every refresh
                        // redraws the whole list.
                        messagesArray = list;

                        showDataInListView();

                        if (list.size() != 0) {
                            // TimerTask runs off the UI thread, so the scroll is posted with
                            // runOnUiThread. It runs once, 1.5 s after the load, and then ends the
                            // timer's thread.
                            Timer timer = new Timer();
                            TimerTask timerTask = new TimerTask() {
                                public void run() {
                                    timer.cancel();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            scrollListViewToBottom();
                                        }
                                    });
                                }
                            };
                            timer.schedule(timerTask, 1500);
                        }
                    } else {
                        Configurations.simpleAlert(e.getMessage(), ctx);
                    }
                }
            });
        }
    }

    /**
     * Builds a local BaseAdapter over messagesArray and sets it on the list view. getCount,
     * getItem and getView all read the field itself.
     */
    void showDataInListView() {
        class ListAdapter extends BaseAdapter {
            private Context context;

            ListAdapter(Context context, List<ParseObject> list) {
                this.context = context;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused: a recycled convertView is filled again instead of inflating
                // cell_message a second time.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.cell_message, null);
                }

                final RelativeLayout senderCell = (RelativeLayout) convertView.findViewById(R.id.senderCell);
                final RelativeLayout receiverCell = (RelativeLayout) convertView.findViewById(R.id.receiverCell);

                final ParseObject mObj = messagesArray.get(position);
                final ParseUser currentUser = ParseUser.getCurrentUser();
                final View finalCell = convertView;

                // The sender pointer is fetched in the background and the row is filled in the
                // callback, so its text and image appear after getView has already returned.
                mObj.getParseObject(Configurations.MESSAGES_SENDER).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject parseObject, ParseException e) {
                        // A row sent by the current user fills the sender half and hides the
                        // receiver half; any other row does the opposite. INVISIBLE keeps the
                        // hidden half's space in the layout.
                        if (parseObject.getObjectId().matches(currentUser.getObjectId())) {
                            senderCell.setVisibility(View.VISIBLE);
                            receiverCell.setVisibility(View.INVISIBLE);

                            TextView sMessTxt = (TextView) finalCell.findViewById(R.id.sMessTxt);
                            sMessTxt.setTypeface(Configurations.osRegular);
                            sMessTxt.setText(mObj.getString(Configurations.MESSAGES_MESSAGE));

                            TextView sDateTxt = (TextView) finalCell.findViewById(R.id.sDateTxt);
                            sDateTxt.setTypeface(Configurations.osRegular);
                            sDateTxt.setText(Configurations.timeAgoSinceDate(mObj.getCreatedAt()));

                            ImageView sImage = (ImageView) finalCell.findViewById(R.id.sImage);
                            // A message with an image shows the picture in place of its text,
                            // which is "[Photo]" for images sent from here. Clicking the picture
                            // opens the full-size preview.
                            if (mObj.get(Configurations.MESSAGES_IMAGE) != null) {
                                sImage.setClipToOutline(true);
                                sImage.setVisibility(View.VISIBLE);
                                sMessTxt.setVisibility(View.INVISIBLE);
                                Configurations.getParseImage(sImage, mObj, Configurations.MESSAGES_IMAGE);

                                sImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // showImagePreview brings the preview back on-screen
                                        // before the image is loaded into it.
                                        showImagePreview();
                                        Configurations.getParseImage(imgPreview, mObj, Configurations.MESSAGES_IMAGE);

                                        Toast.makeText(ctx, "Tap to close", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                // GONE removes the image slot from the layout, so a reused row
                                // from an image message does not keep the picture's space.
                                sImage.setVisibility(View.GONE);
                                sMessTxt.setVisibility(View.VISIBLE);
                            }
                        } else {
                            senderCell.setVisibility(View.INVISIBLE);
                            receiverCell.setVisibility(View.VISIBLE);

                            TextView rMessTxt = (TextView) finalCell.findViewById(R.id.rMessTxt);
                            rMessTxt.setTypeface(Configurations.osRegular);
                            rMessTxt.setText(mObj.getString(Configurations.MESSAGES_MESSAGE));

                            TextView rDateTxt = (TextView) finalCell.findViewById(R.id.rDateTxt);
                            rDateTxt.setTypeface(Configurations.osRegular);
                            rDateTxt.setText(Configurations.timeAgoSinceDate(mObj.getCreatedAt()));

                            ImageView rImage = (ImageView) finalCell.findViewById(R.id.rImage);
                            if (mObj.get(Configurations.MESSAGES_IMAGE) != null) {
                                rImage.setClipToOutline(true);
                                rImage.setVisibility(View.VISIBLE);
                                rMessTxt.setVisibility(View.INVISIBLE);
                                Configurations.getParseImage(rImage, mObj, Configurations.MESSAGES_IMAGE);

                                rImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showImagePreview();
                                        Configurations.getParseImage(imgPreview, mObj, Configurations.MESSAGES_IMAGE);

                                        Toast.makeText(ctx, "Tap the picture to close", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                rImage.setVisibility(View.GONE);
                                rMessTxt.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                return convertView;
            }

            public int getCount() {
                return messagesArray.size();
            }

            public Object getItem(int position) {
                return messagesArray.get(position);
            }

            /**
             * Rows have no numeric id, so the position is used.
             */
            public long getItemId(int position) {
                return position;
            }
        }
        messagesListView.setAdapter(new ListAdapter(ctx, messagesArray));
    }

    /**
     * With ALWAYS_SCROLL, the list jumps to the last row whenever its data changes, and stacking
     * from the bottom keeps short conversations next to the input. Both settings stay in place for
     * later loads.
     */
    void scrollListViewToBottom() {
        messagesListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        messagesListView.setStackFromBottom(true);
    }

    /**
     * Runs queryMessages every 20 seconds after a first 20-second delay, posting it to the UI
     * thread because it reads views and sets the adapter. Each call adds one more repeating task
     * to refreshTimer, and onDestroy stops them all by cancelling the timer.
     */
    void startRefreshTimer() {
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        queryMessages();
                        Log.i(Configurations.TAG, "REFRESH MESSAGES!");
                    }
                });
            }
        }, 20000, 20000);
    }

    /**
     *
     * SEND MESSAGE
     *
    **/
    void sendMessage() {
        // Builds one message row from the text field and any pending image and saves it. On
        // success it updates the chat row, appends the message on screen and may send a push.
        final ParseObject mObj = new ParseObject(Configurations.MESSAGES_CLASS_NAME);
        final ParseUser currentUser = ParseUser.getCurrentUser();

        mObj.put(Configurations.MESSAGES_SENDER, currentUser);
        mObj.put(Configurations.MESSAGES_RECEIVER, userObj);
        mObj.put(Configurations.MESSAGES_AD_POINTER, adObj);

        // The message id always puts the sender's id first; for example, "abc" writing to "xyz"
        // gives "abcxyz".
        String msgID = currentUser.getObjectId() + userObj.getObjectId();

        mObj.put(Configurations.MESSAGES_MESSAGE_ID, msgID);
        mObj.put(Configurations.MESSAGES_MESSAGE, messageTxt.getText().toString());
        lastMessageStr = messageTxt.getText().toString();
        // The list starts empty so that the delete option's getList and add have a list to extend.
        mObj.put(Configurations.MESSAGES_DELETED_BY, new ArrayList<>());

        // ADD IMAGE
        if (imageToSend != null) {
            // The HUD is shown only for image uploads, and the save callback hides it on both
            // branches.
            Configurations.showHUD(ctx);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG at quality 100, taken from imageToSend, which was already scaled.
            imageToSend.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            ParseFile parseFile = new ParseFile("image.jpg", byteArray);
            mObj.put(Configurations.MESSAGES_IMAGE, parseFile);

            // The typed text is replaced by "[Photo]", so the chat row's last message and the push
            // both carry that marker.
            mObj.put(Configurations.MESSAGES_MESSAGE, "[Photo]");
            lastMessageStr = "[Photo]";
        }

        mObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Configurations.hideHUD();
                    // dismissKeyboard also clears the text field and hides the send button.
                    dismissKeyboard();
                    saveLastMessageInChats();

                    // The adapter reads messagesArray directly, so appending the saved object
                    // shows the message without waiting for the next refresh.
                    messagesArray.add(mObj);
                    messagesListView.invalidateViews();
                    messagesListView.refreshDrawableState();
                    scrollListViewToBottom();

                    // Clearing imageToSend stops the next text message from carrying the same
                    // picture.
                    imageToSend = null;
                    startRefreshTimer();

                    // Example: full name X, ad title Bike and text Hi give "X | 'Bike':\nHi'".
                    String pushMessage = currentUser.getString(Configurations.USER_FULLNAME) + " | '" + adObj.getString(Configurations.ADS_TITLE) + "':\n" + lastMessageStr + "'";
                    // The push goes through the "pushAndroid" cloud function, addressed by the
                    // receiver's object id, and is called here when Configurations.allowPush is
                    // false. A failure only shows an alert, since the message is already saved.
                    if (!Configurations.allowPush) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("userObjectID", userObj.getObjectId());
                        params.put("data", pushMessage);

                        ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                if (e == null) {
                                    Log.i(Configurations.TAG, "PUSH SENT TO: " + userObj.getString(Configurations.USER_USERNAME) + "\nMESSAGE: " + pushMessage);
                                } else {
                                    Configurations.simpleAlert(e.getMessage(), ctx);
                                }
                            }
                        });
                    }
                } else {
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    /**
     * Finds the chat row for this pair of users and this ad in either id order, or creates one. It
     * then writes the last message, the sender, the receiver and the ad.
     */
    void saveLastMessageInChats() {
        final ParseUser currentUser = ParseUser.getCurrentUser();

        String chatID1 = currentUser.getObjectId() + userObj.getObjectId();
        String chatID2 = userObj.getObjectId() + currentUser.getObjectId();

        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.CHATS_CLASS_NAME);
        String[] idsArr = {chatID1, chatID2};
        query.whereContainedIn(Configurations.CHATS_ID, Arrays.asList(idsArr));
        query.whereEqualTo(Configurations.CHATS_AD_POINTER, adObj);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    chatsArray = list;

                    ParseObject chatObj = new ParseObject(Configurations.CHATS_CLASS_NAME);
                    // With no existing row a new one is created; otherwise the first match is
                    // updated in place.
                    if (chatsArray.size() != 0) {
                        chatObj = chatsArray.get(0);
                    }

                    chatObj.put(Configurations.CHATS_LAST_MESSAGE, lastMessageStr);
                    chatObj.put(Configurations.CHATS_SENDER, currentUser);
                    chatObj.put(Configurations.CHATS_RECEIVER, userObj);

                    // Each time, the chat id is written again with the current sender first. The
                    // query above matches either order, so the same row keeps being found.
                    String chatID = currentUser.getObjectId() + userObj.getObjectId();
                    chatObj.put(Configurations.CHATS_ID, chatID);
                    chatObj.put(Configurations.CHATS_AD_POINTER, adObj);
                    // Resetting deleted-by to empty makes a chat that either user had deleted
                    // appear again after any new message.
                    chatObj.put(Configurations.CHATS_DELETED_BY, new ArrayList<>());

                    chatObj.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                Log.i(Configurations.TAG, "LAST MESS SAVED: " + lastMessageStr);
                            } else {
                                Configurations.simpleAlert(e.getMessage(), ctx);
                            }
                        }
                    });
                } else {
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    /**
     *
     * SELECT IMAGE
     *
    **/
    public void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to "image.jpg" at the root of external storage, replacing the previous
        // capture. The FileProvider authority is the package name plus ".provider".
        file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        imageURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
        startActivityForResult(intent, CAMERA);
    }

    public void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Image"), GALLERY);
    }

    /**
     * Only RESULT_OK is handled, so a cancelled capture or pick leaves imageToSend unchanged and
     * sends nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Bitmap bitmap = null;
            if (requestCode == CAMERA) {
                try {
                    // The captured file's EXIF orientation is mapped to a rotation angle. Any
                    // value other than the three rotations, including a missing tag, gives 0.
                    final ExifInterface ei = new ExifInterface(file.getPath());
                    final int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);

                    int angle = 0;
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        angle = 90;
                    }
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        angle = 180;
                    }
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        angle = 270;
                    }

                    Log.i(Configurations.TAG, "ORIENTATION: " + orientation);

                    Matrix matrix = new Matrix();
                    // Example: ROTATE_90 with a 4000×3000 decode gives angle 90, and createBitmap
                    // returns a 3000×4000 bitmap; its last argument turns on filtering.
                    matrix.postRotate(angle);

                    FileInputStream inStream = new FileInputStream(file);
                    Bitmap imagePh = BitmapFactory.decodeStream(inStream, null, null);
                    inStream.close();
                    if (imagePh != null) bitmap = Bitmap.createBitmap(imagePh, 0, 0, imagePh.getWidth(), imagePh.getHeight(), matrix, true);
                } catch (IOException | OutOfMemoryError e) {
                    Log.i(Configurations.TAG, String.valueOf(e.getMessage()));
                }
            }

            else if (requestCode == GALLERY) {
                try {
                    // A gallery result is decoded from the content URI it returns.
                    bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A picture that could not be read is not sent.
            if (bitmap == null) {
                Configurations.simpleAlert("Impossible de lire cette photo.", ctx);
                return;
            }
            // The bitmap goes through Configurations.scaleBitmapToMaxSize with 600 before it is
            // stored. sendMessage then runs at once, so picking a photo sends it with no further
            // tap.
            imageToSend = Configurations.scaleBitmapToMaxSize(600, bitmap);
            sendMessage();
        }
    }

    /**
     * The preview is hidden by pushing it off-screen with a 10000-pixel top margin rather than by
     * changing its visibility; showImagePreview sets all margins to zero to bring it back.
     */
    void hideImagePreview() {
        ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(imgPreview.getLayoutParams());
        mlp.setMargins(0, 10000, 0 , 0);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mlp);
        imgPreview.setLayoutParams(rlp);
    }

    void showImagePreview() {
        ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(imgPreview.getLayoutParams());
        mlp.setMargins(0, 0, 0 , 0);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mlp);
        imgPreview.setLayoutParams(rlp);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageToSend = null;

        // Cancelling stops every refresh task scheduled on the timer, so queryMessages does not
        // run after the screen is gone. Setting the field to null makes a later pass skip the
        // cancel.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     *
     * OTHERS
     *
     **/
    public void dismissKeyboard() {
        // Hides the soft keyboard for the message field, empties the field and hides the send
        // button until the next edit. It is called after a successful send.
        InputMethodManager imm =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageTxt.getWindowToken(), 0);
        messageTxt.setText("");
        messageTxt.clearFocus();
        sendMessageButt.setVisibility(View.INVISIBLE);
    }

}
