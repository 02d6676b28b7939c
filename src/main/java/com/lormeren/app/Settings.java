/*
 * Lets the signed-in Parse user view and change their profile from one screen. Username, full
 * name, email and bio are edited through one shared overlay, the avatar is replaced from the
 * camera or gallery, and there are actions for password reset, support contact, notifications,
 * terms and logout. onCreate binds the views and wires the listeners, and showUserInfo fills the
 * screen from the current ParseUser. The overlay's save button reads optionIndex, set by whichever
 * edit button opened it, to pick the field to write. openCamera and openGallery start child
 * activities whose results return to onActivityResult, which decodes the picture, shows it and
 * saves it to the user.
 */
package com.lormeren.app;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Objects;

import static com.lormeren.app.Configurations.*;

public class Settings extends AppCompatActivity {

    /**
     * Held in a field so that anonymous listeners can still pass the activity as a Context for
     * dialogs, intents and alerts, since this inside a listener names the listener.
     */
    Context ctx = this;
    Button backButt, profilePhotoButt;
    CircleImageView avatarImg;
    Button usernameButt, fullnameButt, emailButt, bioButt, resetPasswordButt, notifButt, contactUsButt, tosButt;
    TextView usernameTxt, fullnameTxt, emailTxt;
    Switch notificationsSwitch;

    RelativeLayout optionsLayout;
    TextView ovTitleTxt;
    EditText ovEditText;
    Button ovSaveButt, ovCancelButt, logoutButt;
    /**
     * Selects which field the overlay saves: 0 username, 1 full name, 2 email, 3 bio. Each edit
     * button sets it before showing the overlay, and ovSaveButt reads it.
     */
    int optionIndex = 0;

    /**
     * Set by openCamera to the capture target and read back in onActivityResult, so the camera
     * result depends on this field still holding that path.
     */
    File file;
    Uri imageURI;
    /**
     * Request codes passed to startActivityForResult so that onActivityResult can tell a camera
     * capture (0) from a gallery pick (1).
     */
    int CAMERA = 0, GALLERY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requireNonNull makes a theme without an action bar fail here with an exception.
        Objects.requireNonNull(getSupportActionBar()).hide();


        backButt = (Button) findViewById(R.id.settBackButt);

        profilePhotoButt = (Button)findViewById(R.id.settProfilePhotoButt);
        profilePhotoButt.setTypeface(Configurations.osRegular);
        avatarImg = (CircleImageView) findViewById(R.id.settAvatarImg);

        usernameButt = (Button) findViewById(R.id.settUsernameButt);
        usernameButt.setTypeface(Configurations.osRegular);
        usernameTxt = (TextView) findViewById(R.id.settUsernameTxt);
        usernameTxt.setTypeface(Configurations.osRegular);

        fullnameButt = (Button)findViewById(R.id.settFullnameButt);
        fullnameButt.setTypeface(Configurations.osRegular);
        fullnameTxt = (TextView) findViewById(R.id.settFullnameTxt);
        fullnameTxt.setTypeface(Configurations.osRegular);

        emailButt = (Button) findViewById(R.id.settEmailButt);
        emailButt.setTypeface(Configurations.osRegular);
        emailTxt = (TextView) findViewById(R.id.settEmailTxt);
        emailTxt.setTypeface(Configurations.osRegular);

        bioButt = (Button) findViewById(R.id.settBioButt);
        bioButt.setTypeface(Configurations.osRegular);

        resetPasswordButt = (Button) findViewById(R.id.settResetPasswordButt);
        resetPasswordButt.setTypeface(Configurations.osRegular);

        notifButt = (Button)findViewById(R.id.settNotificationsButt);
        notifButt.setTypeface(Configurations.osRegular);
        notificationsSwitch = (Switch) findViewById(R.id.settNotificationsSwitch);

        contactUsButt = (Button) findViewById(R.id.settContactUsButt);
        contactUsButt.setTypeface(Configurations.osRegular);

        tosButt = (Button) findViewById(R.id.settTosButt);
        tosButt.setTypeface(Configurations.osRegular);

        logoutButt = (Button) findViewById(R.id.settLogoutButt);
        logoutButt.setTypeface(Configurations.osSemibold);

        optionsLayout = (RelativeLayout) findViewById(R.id.settOptionsLayout);
        ovTitleTxt = (TextView) findViewById(R.id.settOvTitleTxt);
        ovTitleTxt.setTypeface(Configurations.osBold);
        ovEditText = (EditText) findViewById(R.id.settOvEditText);
        ovEditText.setTypeface(Configurations.osRegular);
        ovSaveButt = (Button) findViewById(R.id.settOvSaveButt);
        ovSaveButt.setTypeface(Configurations.osSemibold);
        ovCancelButt = (Button) findViewById(R.id.settOvCancel);
        ovCancelButt.setTypeface(Configurations.osSemibold);

        // The edit overlay starts hidden. Only the four edit buttons show it, and save or cancel
        // hide it again.
        optionsLayout.setVisibility(View.GONE);

        // Fetched once and captured by the listeners below, so every edit made on this screen
        // writes to this same user object.
        final ParseUser currentUser = ParseUser.getCurrentUser();

        // Runs before the switch listener is attached, so the setChecked call inside it does not
        // fire onCheckedChanged and flip allowPush.
        showUserInfo();


        usernameButt.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onClick(View view) {
                // Open the edit overlay for changing username
                optionIndex = 0;
                optionsLayout.setVisibility(View.VISIBLE);
                ovTitleTxt.setText("Changer Nom d'utilisateur");
                // Prefills the overlay with the stored value, so the user edits it rather than
                // retyping it.
                ovEditText.setText(currentUser.getString(USER_USERNAME));
            }
        });

        fullnameButt.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onClick(View v) {
                // Open the edit overlay for changing fullname
                optionIndex = 1;
                optionsLayout.setVisibility(View.VISIBLE);
                ovTitleTxt.setText("Changer Nom complet");
                ovEditText.setText(currentUser.getString(USER_FULLNAME));
            }
        });

        emailButt.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onClick(View v) {
                // Open the edit overlay for changing email
                optionIndex = 2;
                optionsLayout.setVisibility(View.VISIBLE);
                ovTitleTxt.setText("Changer votre e-mail");
                ovEditText.setText(currentUser.getString(USER_EMAIL));
            }
        });

        bioButt.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onClick(View v) {
                // Open the edit overlay for changing bio
                optionIndex = 3;
                optionsLayout.setVisibility(View.VISIBLE);
                ovTitleTxt.setText("Changer biographie");
                // A user with no bio yet gets an empty field instead of whatever text the overlay
                // held last.
                if (currentUser.getString(USER_BIO) != null) {
                    ovEditText.setText(currentUser.getString(USER_BIO));
                } else {ovEditText.setText("");}
            }
        });

        ovSaveButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty entry is refused with an alert and the overlay stays open. Any other
                // text is saved to the field chosen by optionIndex.
                if (!ovEditText.getText().toString().matches("")) {
                    // Save based on option index
                    switch (optionIndex) {
                        case 0:
                            // Save username
                            usernameTxt.setText(ovEditText.getText().toString());
                            // The label changes at once and the record is saved in the background
                            // without a callback, so the screen neither waits for nor reports the
                            // server result.
                            currentUser.put(USER_USERNAME, ovEditText.getText().toString());
                            currentUser.saveInBackground();
                            break;
                        case 1:
                            // Save fullname
                            fullnameTxt.setText(ovEditText.getText().toString());
                            currentUser.put(USER_FULLNAME, ovEditText.getText().toString());
                            currentUser.saveInBackground();
                            break;
                        case 2:
                            // Save email
                            emailTxt.setText(ovEditText.getText().toString());
                            currentUser.put(USER_EMAIL, ovEditText.getText().toString());
                            currentUser.saveInBackground();
                            break;
                        // Bio has no label on this screen, so only the user record is updated.
                        case 3:
                            // Save bio
                            currentUser.put(USER_BIO, ovEditText.getText().toString());
                            currentUser.saveInBackground();
                            break;
                    }

                    // Close the edit overlay
                    optionsLayout.setVisibility(View.GONE);

                    // Close the keyboard
                    dismissKeyboard();

                } else {
                    simpleAlert("Vous devez saisir quelque chose!", ctx);
                }
            }
        });

        // Hiding the overlay drops the typed text. The next edit button overwrites the field with
        // the stored value anyway.
        ovCancelButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close the edit overlay
                optionsLayout.setVisibility(View.GONE);
            }
        });

        resetPasswordButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(R.string.app_name);
                builder.setMessage("Saisissez l'adresse e-mail que vous avez utilisée pour vous inscrire.\n(Veuillez noter que si vous vous êtes connecté avec Facebook, vous ne pourrez pas réinitialiser votre mot de passe.)");
                final EditText editTxt = new EditText(ctx);
                // Combining the text class with the email-address variation gives an email
                // keyboard layout.
                editTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                builder.setView(editTxt)
                        .setNegativeButton("Annuler", null)
                        .setPositiveButton("Réinitialiser", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The typed address, not the current user's stored email, is sent
                                // with the reset request. Success or the server's error message is
                                // then shown in an alert.
                                ParseUser.requestPasswordResetInBackground(editTxt.getText().toString(), new RequestPasswordResetCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            simpleAlert("Merci, vous allez bientôt recevoir un email avec un lien pour réinitialiser votre mot de passe.!", ctx);
                                        } else {
                                            simpleAlert(e.getMessage(), ctx);
                                        }
                                    }
                                });
                            }
                        });
                builder.show();
            }
        });

        contactUsButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copy email to clipboard
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies SUPPORT_EMAIL_ADDRESS as plain text labelled "Copied Text" instead of
                // opening a mail app. The alert below tells the user to paste it into their own
                // client.
                ClipData clipData = ClipData.newPlainText("Copied Text", SUPPORT_EMAIL_ADDRESS);
                clipboardManager.setPrimaryClip(clipData);

                // Notify
                simpleAlert("Notre adresse e-mail a été copiée.\nOuvrez votre client de messagerie préféré et envoyez-nous un message, nous vous répondrons dès que possible.!", ctx);
            }
        });


        // Notifications listener
        notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Save settings
                allowPush = !allowPush;
                // allowPush is flipped on each change rather than set from the new checked state
                // b, and showUserInfo checks the switch when allowPush is false. Together, checked
                // means allowPush is false: for example, a stored false shows checked, and
                // unchecking stores true. The value is written under "allowPush", the key
                // showUserInfo reads from the default shared preferences.
                prefs.edit().putBoolean("allowPush", allowPush).apply();
                Log.i(TAG, "ALLOW PUSH: " + prefs.getBoolean("allowPush", allowPush));
            }
        });

        tosButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, TermsOfUse.class));
            }
        });


        logoutButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout
                final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                // setCancelable(false) means the dialog closes only through its two buttons, not
                // through back or an outside tap.
                builder.setMessage("Vous êtes sûr de vouloir vous déconnecter?")
                        .setTitle(R.string.app_name)
                        .setPositiveButton("Déconnexion", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Call Log Out
                                showHUD(ctx);
                                // The HUD shown before the call is hidden in the callback. Intro
                                // is started whether or not logout reported an error, and this
                                // activity is not finished.
                                ParseUser.logOutInBackground(new LogOutCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        // Call Intro Activity
                                        hideHUD();
                                        startActivity(new Intent(ctx, Intro.class));
                                    }
                                });
                            }
                        })
                        .setNegativeButton("Annuler", null)
                        .setCancelable(false)
                        .setIcon(R.drawable.logo);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        profilePhotoButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle("Choisir une source")
                        .setIcon(R.drawable.logo)
                        .setItems(new CharSequence[]{"Appareil photo", "Photothèque"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index into the items array: 0 is the camera and 1
                                // is the gallery.
                                switch (which) {
                                    case 0:
                                        // Camera
                                        openCamera();
                                        break;
                                    case 1:
                                        // Gallery
                                        openGallery();
                                        break;
                                }
                            }
                        })
                        .setNegativeButton("Annuler", null);
                builder.create().show();
            }
        });


        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Fills the labels, avatar and notification switch from the current user and the preferences.
     * With no connection it only alerts, leaving every view, the switch included, at its layout
     * default.
     */
    void showUserInfo() {
        if (!isInternetConnectionAvailable(ctx)) {
            simpleAlert("Votre connexion Internet semble être déconnectée, vérifiez et connectez-vous soit via WiFi, soit via les données mobiles.", ctx);
        } else {
            // Show current user's info
            ParseUser currentUser = ParseUser.getCurrentUser();
            usernameTxt.setText(currentUser.getString(USER_USERNAME));
            fullnameTxt.setText(currentUser.getString(USER_FULLNAME));
            emailTxt.setText(currentUser.getString(USER_EMAIL));
            getParseImage(avatarImg, currentUser, USER_AVATAR);

            // Init Notifications switch
            allowPush = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("allowPush", false);
            Log.i(TAG, "ALLOW PUSH: " + allowPush);
            // The switch shows the inverse of allowPush: a stored false checks it and a stored
            // true unchecks it, which matches the flip in the switch listener.
            if (!allowPush) {
                notificationsSwitch.setChecked(true);
            } else {
                notificationsSwitch.setChecked(false);
            }
        }
    }

    /**
     * Asks a camera app to write the full-size photo into a fixed file named image.jpg in external
     * storage, so each capture replaces the last. onActivityResult reads that file back.
     */
    public void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        // The authority must match the FileProvider declared in the manifest, or getUriForFile
        // throws. For example, a package "com.lormeren.app" gives "com.lormeren.app.provider".
        imageURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);

        // With EXTRA_OUTPUT set, the picture goes to the file, so the result data is not used for
        // camera captures.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
        startActivityForResult(intent, CAMERA);
    }

    public void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Choisir une photo"), GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the avatar unchanged and shows nothing.
        if (resultCode == RESULT_OK) {
            Bitmap thumbnail = null;
            if (requestCode == CAMERA) {
                // An IOException, or an OutOfMemoryError on a large photo, is only logged and
                // leaves thumbnail null, so the alert below fires.
                try {
                    // The camera may store pixels unrotated and record the needed turn in EXIF, so
                    // the bitmap is rotated by that angle to stand upright. Any other orientation
                    // value, flips included, gets angle 0.
                    ExifInterface ei = new ExifInterface(file.getPath());
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    int rotationAngle = 0;
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

                    Log.i(TAG, "ORIENTATION: " + orientation);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotationAngle);

                    FileInputStream inStream = new FileInputStream(file);
                    Bitmap bitmap = BitmapFactory.decodeStream(inStream, null, null);
                    inStream.close();

                    // For example, ORIENTATION_ROTATE_90 on a 4000x3000 decode gives a 3000x4000
                    // bitmap, and filter true smooths the resampling. A null decode leaves
                    // thumbnail null.
                    if (bitmap != null) thumbnail = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            matrix, true);
                } catch (IOException | OutOfMemoryError e) {Log.i(TAG, String.valueOf(e.getMessage()));}
            }
            else if (requestCode == GALLERY) {
                try {
                    // The gallery picture is loaded as stored through the content resolver from
                    // the returned URI, and no EXIF rotation is applied.
                    thumbnail = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A picture that could not be read leaves the avatar as it is.
            if (thumbnail == null) {
                simpleAlert("Impossible de lire cette photo.", ctx);
                return;
            }
            // Set image
            avatarImg.setImageBitmap(scaleBitmapToMaxSize(300, thumbnail));
            final ParseUser currentUser = ParseUser.getCurrentUser();
            // The view is handed to saveParseImage after setImageBitmap, so it already holds the
            // new scaled picture. The user is then saved with a callback that reports success or
            // the server error.
            saveParseImage(avatarImg, currentUser, USER_AVATAR);
            // Save
            currentUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Toast.makeText(ctx, "Photo enregistrée!", Toast.LENGTH_SHORT).show();
                    } else {
                        simpleAlert(e.getMessage(), ctx);
                    }
                }
            });
        }
    }



    /**
     * Hides the soft keyboard opened for the overlay, using ovEditText's window token to identify
     * the window that owns it. It is called only after a successful save.
     */
    void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ovEditText.getWindowToken(), 0);
    }
}
