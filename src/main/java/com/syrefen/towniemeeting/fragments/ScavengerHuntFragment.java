/*
 * Lets a user scan QR codes with the camera to earn scavenger-hunt entries, and shows today's and
 * all-time entry counts. Tapping scan first checks that the entry details in SharedPreferences are
 * filled in and that camera permission is granted, then shows the camera view. Its surface
 * callback starts a CameraSource feeding a QR-only BarcodeDetector, whose processor passes the
 * first detected value to handleScanResults on the UI thread. A new code is stored in the local
 * QRCodesDatabase, queued to Parse as one Entry object per entry earned, and added to the counters
 * with an animation. The today and total fields are rebuilt from the database on each resume and
 * bumped by animateEntries after a scan.
 */
package com.syrefen.towniemeeting.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrefen.towniemeeting.R;
import com.syrefen.towniemeeting.database.CoursesDatabase;
import com.syrefen.towniemeeting.database.ExhibitorsDatabase;
import com.syrefen.towniemeeting.database.QRCodesDatabase;
import com.syrefen.towniemeeting.models.Course;
import com.syrefen.towniemeeting.models.Exhibitor;
import com.syrefen.towniemeeting.models.QRCode;
import com.syrefen.towniemeeting.models.User;
import com.syrefen.towniemeeting.utils.DateUtility;
import com.syrefen.towniemeeting.utils.URLParser;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.parse.ParseObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ScavengerHuntFragment extends Fragment {
    /**
     * Request code used by both permission requests and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 1;

    /**
     * Local record of every code already redeemed; it is both the duplicate check and the source
     * for the entry counts.
     */
    private QRCodesDatabase qrCodesDatabase;

    private TextView entriesToday;
    private TextView entriesTotal;
    /**
     * Counter values behind the two text views; updateEntries resets and recomputes them, and
     * animateEntries raises them after a scan.
     */
    private int today;
    private int total;

    private SurfaceView cameraView;
    private TextView barcodeInfo;
    private ImageView myImageView;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;

    public static ScavengerHuntFragment newInstance() {
        return new ScavengerHuntFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in onCreate so it exists before onResume calls updateEntries.
        qrCodesDatabase = new QRCodesDatabase(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scavenger_hunt, container, false);

        Button scanButton = (Button) rootView.findViewById(R.id.scanQRCode);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQRScanner();
            }
        });

        entriesToday = (TextView) rootView.findViewById(R.id.EntriesToday);
        entriesTotal = (TextView) rootView.findViewById(R.id.EntriesTotal);
        myImageView = (ImageView)rootView. findViewById(R.id.imgview);

        cameraView = (SurfaceView) rootView.findViewById(R.id.camera_view);
        barcodeInfo = (TextView) rootView.findViewById(R.id.code_info);

        TableLayout entriesTable = (TableLayout) rootView.findViewById(R.id.entriesTable);

        // Restricted to the QR format, so other barcode types never reach the processor below.
        barcodeDetector =
                new BarcodeDetector.Builder(getContext())
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();
        // The camera source pushes preview frames into barcodeDetector; 640x480 is only the
        // requested preview size.
        cameraSource = new CameraSource
                .Builder(getContext(), barcodeDetector)
                .setRequestedPreviewSize(640, 480)
                .build();


        // The camera follows the surface: making cameraView visible creates the surface and starts
        // capture, and setting it GONE after a scan destroys the surface, which stops capture.
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // From API 23 the permission is checked at run time; below that it was granted
                    // at install, so the camera starts directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                                Toast.makeText(getActivity(), "Show Rationale", Toast.LENGTH_LONG).show();
                            } else {
                                // This request goes through the activity rather than this
                                // fragment, and the camera is not started on this path.
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION_CAMERA);
                            }
                        } else {
                            cameraSource.start(cameraView.getHolder());
                        }
                    } else {
                        cameraSource.start(cameraView.getHolder());
                    }
                } catch (IOException ie) {
                    // A failed start is only logged; the view stays as it is.
                    Log.e("CAMERA SOURCE", ie.getMessage());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                cameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Frames with no QR code are ignored, so the detector keeps running until one is
                // found.
                if(barcodes.size() != 0){
                    barcodeInfo.post(new Runnable() {
                        @Override
                        public void run() {
                            // receiveDetections runs off the UI thread, so the result is posted to
                            // the main thread before touching views, Toasts or the database. Only
                            // the first detected barcode is used, and only the first frame's
                            // result before the view is hidden.
                            if (cameraView.getVisibility() != View.VISIBLE) {
                                return;
                            }
                            handleScanResults(barcodes.valueAt(0).displayValue);
                            cameraView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });

        // Long-pressing the entries table opens the winner picker for admins. If the user is not
        // logged in, isLoggedIn opens the login dialog, and && stops isAdmin from being read.
        entriesTable.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isLoggedIn() && User.getInstance().isAdmin) {
                    showWinnersDialog();
                }

                // The long click is reported as not consumed.
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the camera source and its detector; onCreateView makes new ones.
        cameraSource.release();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_scavenger_hunt, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; any other item goes to the superclass.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_edit_entry_info:
                showEntryInfoDialog();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The counts are rebuilt on every resume, so entries from earlier days drop out of today's
        // count.
        updateEntries();
    }

    /**
     * The camera view is shown only when the entry details are complete and camera permission is
     * held; otherwise a dialog or permission prompt appears and the user must tap scan again.
     */
    private void openQRScanner() {
        // check all entry info has been filled out
        if (!haveEntryInfo()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    Toast.makeText(getActivity(), "Show Rationale", Toast.LENGTH_LONG).show();
                }
                // Asked again after a denial too, and through this fragment, so that its
                // onRequestPermissionsResult gets the answer.
                requestPermissions(
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CODE_PERMISSION_CAMERA);
            }else{
                // Showing the view creates its surface, and surfaceCreated then starts the camera.
                cameraView.setVisibility(View.VISIBLE);
            }
        }else{
            cameraView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Called once the permission prompt is granted; surfaceCreated does the actual camera start.
     */
    private void startScanner() {
        cameraView.setVisibility(View.VISIBLE);
    }

    /**
     * Handles one decoded value. A URL that parses to an unseen code is stored, sent to Parse,
     * animated and announced, with a different sound. An invalid URL gets an error toast, and a
     * repeat gets a notice. For example a new code of type "s" earns 5 entries: five Parse objects
     * and the toast "You have received 5 entries". A QR URL that parses to null gets no toast but
     * still plays the beep.
     */
    public void handleScanResults(String scanUrl)
    {
        String soundFile = "ScannerBeep.mp3";
        if (URLParser.isUrlForQRCode(getActivity(), scanUrl)) {
            // parse QR Code from url
            QRCode qrcode = URLParser.qrCodeFromUrl(getActivity(), scanUrl);
            if (qrcode != null) {
                // try to find matching qrcode in database
                QRCode previouslyScannedCode = qrCodesDatabase.getQRCode(qrcode.code, qrcode.type);
                if (previouslyScannedCode != null) {
                    // user has already scanned this code
                    Toast toast = Toast.makeText(getActivity(), "You have already received your entries for scanning this code. Find another QR Code to scan!", Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    // user has not scanned this code before
                    qrCodesDatabase.addQRCode(qrcode);

                    addParseEntries(qrcode);

                    // show info and animate entries update
                    soundFile = "oneup.wav";
                    // Type "v" gives 10 entries; an unknown type gives 0, yet the code is still
                    // stored and the toast reports "0 entries".
                    int entries = entriesForQRType(qrcode.type);
                    animateEntries(entries);

                    Toast.makeText(getActivity(), "You have received " + entries + " " + (entries == 1 ? "entry" : "entries") + " for the mobile scavenger hunt!", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // invalid QR code
            Toast.makeText(getActivity(), "Invalid QR Code. Try again.", Toast.LENGTH_LONG).show();
        }
        MediaPlayer mp = new MediaPlayer();
        if (mp.isPlaying()) {
            mp.stop();
        }
        try {
            mp.reset();
            AssetFileDescriptor afd;
            // The sound is read from the app's assets; openFd works only on assets stored
            // uncompressed in the package.
            afd = getActivity().getAssets().openFd(soundFile);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // prepare runs synchronously, so start below has a ready player.
            mp.prepare();
            // The player is released once the sound has played.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            // Playback runs on; the completion listener releases the player when the sound ends.
            mp.start();
        }  catch (IOException e) {
            e.printStackTrace();
            // The completion listener never fires after a failed load, so the player is released
            // here.
            mp.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_CAMERA: {
                // An empty result array, as from an interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScanner();
                } else {
                    Toast.makeText(getActivity(), "Unable to access camera to scan QR Code. Permission required.", Toast.LENGTH_LONG).show();
                }
            }
            break;

            default:
                // Request codes other than the camera one go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns whether a user is logged in, and as a side effect opens the login dialog when none
     * is.
     */
    private boolean isLoggedIn() {
        boolean success = true;

        if (!User.getInstance().isLoggedIn()) {
            // show login fragment
            LoginFragment fragment = new LoginFragment();
            fragment.show(getActivity().getSupportFragmentManager(), "login");

            success = false;
        }

        return success;
    }

    /**
     * Sums each stored code's entries into total, and into today when its scan date falls on the
     * current day per DateUtility. For example codes "e" and "v" scanned today and "c" yesterday
     * give today 1 + 10 = 11 and total 11 + 2 = 13.
     */
    private void updateEntries() {
        ArrayList<QRCode> scannedCodes = qrCodesDatabase.getAllQRCodes();

        today = 0;
        total = 0;

        Date dateToday = new Date();
        if (scannedCodes != null && scannedCodes.size() > 0) {
            for (QRCode qrCode : scannedCodes) {
                int entries = entriesForQRType(qrCode.type);

                if (DateUtility.isSameDay(qrCode.scanned, dateToday)) {
                    today += entries;
                }

                total += entries;
            }
        }

        // Locale.US keeps the digits Western whatever the device locale.
        entriesToday.setText(String.format(Locale.US, "%d", today));
        entriesTotal.setText(String.format(Locale.US, "%d", total));
    }

    /**
     * Counts both views up from the current values to current plus entries over three seconds,
     * showing integers that stay within the range because the start and end values are Integers.
     */
    private void animateEntries(int entries) {
        // entries today animation
        ValueAnimator todayAnimator = new ValueAnimator();
        todayAnimator.setObjectValues(today, today + entries);
        todayAnimator.setDuration(3000);
        todayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                entriesToday.setText(String.format(Locale.US, "%d", (int) animation.getAnimatedValue()));
            }
        });
        // While counting, the number is shown in yellow bold italic at 30sp, then goes back to
        // white normal text at 24sp when the animation ends.
        todayAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                entriesToday.setTextColor(Color.YELLOW);
                entriesToday.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                entriesToday.setTypeface(null, Typeface.BOLD_ITALIC);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                entriesToday.setTextColor(Color.WHITE);
                entriesToday.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                entriesToday.setTypeface(null, Typeface.NORMAL);
            }
        });
        todayAnimator.start();

        // entries total animation
        ValueAnimator totalAnimator = new ValueAnimator();
        totalAnimator.setObjectValues(total, total + entries);
        totalAnimator.setDuration(3000);
        totalAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                entriesTotal.setText(String.format(Locale.US, "%d", (int) animation.getAnimatedValue()));
            }
        });
        totalAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                entriesTotal.setTextColor(Color.YELLOW);
                entriesTotal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                entriesTotal.setTypeface(null, Typeface.BOLD_ITALIC);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                entriesTotal.setTextColor(Color.WHITE);
                entriesTotal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                entriesTotal.setTypeface(null, Typeface.NORMAL);
            }
        });
        totalAnimator.start();

        // The fields move to their final values at once rather than at the end of the animation. A
        // second scan during an animation therefore starts from the new totals.
        today += entries;
        total += entries;
    }

    /**
     * Maps a code type to the entries it earns: "e" 1, "c" 2, "s" 5, "v" 10, anything else 0. A
     * null type would throw at the switch.
     */
    private int entriesForQRType(@NonNull String type) {
        int entries = 0;

        switch (type) {
            case "e":
                entries = 1;
                break;

            case "c":
                entries = 2;
                break;

            case "s":
                entries = 5;
                break;

            case "v":
                entries = 10;
                break;
        }

        return entries;
    }

    /**
     * Queues one Parse "Entry" row per earned entry, each carrying the saved contact details, the
     * code, its type and whether the device is a tablet. saveEventually keeps the rows and sends
     * them once the network allows. The name is first name, a space, then last name.
     */
    private void addParseEntries(@NonNull QRCode qrCode) {
        // The same preference file and keys are read in haveEntryInfo.
        SharedPreferences settings = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        String name = settings.getString("entryFirstName", "") + " " + settings.getString("entryLastName", "");
        String email = settings.getString("entryEmail", "");
        String phone = settings.getString("entryPhone", "");
        String address = settings.getString("entryAddress", "");

        // The bound is recomputed on each pass; a zero-entry type creates no rows.
        for (int i = 0; i < entriesForQRType(qrCode.type); i++) {
            ParseObject entry = new ParseObject("Entry");
            entry.put("Name", name);
            entry.put("Email", email);
            entry.put("Address", address);
            entry.put("Phone", phone);
            entry.put("code", qrCode.code);
            entry.put("type", qrCode.type);
            entry.put("device", getActivity().getResources().getBoolean(R.bool.isTablet) ? "android tablet" : "android phone");
            entry.saveEventually();
        }
    }

    private void showWinnersDialog() {
        // show select random winner fragment
        SelectRandomWinnerFragment fragment = new SelectRandomWinnerFragment();
        // Opened through the activity's framework fragment manager, as showEntryInfoDialog does.
        fragment.show(getActivity().getFragmentManager(), "selectrandomwinner");
    }

    /**
     * True only when all five contact fields are non-empty; a field of spaces passes. When any
     * field is empty, the entry-info dialog is opened and false is returned.
     */
    private boolean haveEntryInfo() {
        boolean result = false;

        SharedPreferences settings = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

        String entryFirstName = settings.getString("entryFirstName", "");
        String entryLastName = settings.getString("entryLastName", "");
        String entryEmail = settings.getString("entryEmail", "");
        String entryAddress = settings.getString("entryAddress", "");
        String entryPhone = settings.getString("entryPhone", "");

        if (entryFirstName.isEmpty() || entryLastName.isEmpty() || entryEmail.isEmpty() || entryPhone.isEmpty() || entryAddress.isEmpty()) {
            // show edit entry info dialog
            showEntryInfoDialog();

            result = false;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Opened from the options menu and from haveEntryInfo when details are missing.
     */
    private void showEntryInfoDialog() {
        // show edit entry info fragment
        EntryInfoFragment fragment = new EntryInfoFragment();
        fragment.show(getActivity().getFragmentManager(), "entryinfo");
    }

    /**
     * Builds a line describing a code and shows it as a log line and a toast. Exhibitor and course
     * codes are looked up by code in their local databases, with a not-found message naming type
     * and code. Social and VIP codes just show the code, and an unknown type leaves the text
     * empty.
     */
    private void showScanInfo(QRCode qrCode) {
        String info = "";

        switch (qrCode.type) {
            case "e": {
                ExhibitorsDatabase exhibitorsDatabase = new ExhibitorsDatabase(getActivity());
                Exhibitor exhibitor = exhibitorsDatabase.getExhibitor(qrCode.code);
                if (exhibitor != null) {
                    info = "Exhibitor: " + exhibitor.name;
                } else {
                    info = "Exhibitor(" + qrCode.type + ") not found: " + qrCode.code;
                }
            }
            break;

            case "c": {
                CoursesDatabase coursesDatabase = new CoursesDatabase(getActivity());
                Course course = coursesDatabase.getCourse(qrCode.code);
                if (course != null) {
                    info = "Course: " + course.name;
                } else {
                    info = "Course(" + qrCode.type + ") not found: " + qrCode.code;
                }
            }
            break;

            case "s":
                info = "Social Event: " + qrCode.code;
                break;

            case "v":
                info = "VIP: " + qrCode.code;
                break;
        }

        Log.d("Townie", info);
        Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
    }
}
