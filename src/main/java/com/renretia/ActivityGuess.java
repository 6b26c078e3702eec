/*
 * Runs one guessing round on a map and then replays its outcome as a chain of timed animations,
 * for a single-player game or for a versus match picked by the "param" extra. onCreate builds the
 * picture panel and buttons, onMapReady wires the taps that place the guess pin, and the submit
 * button calls BackgroundSubmitGuess before continueWithMapAnimations starts the reveal. Each
 * continueWith… step schedules the next one from a callback or a delay, and first checks
 * resultIsAborted or rankUpIsAborted, so a tap can jump to the final state. The map, markers and
 * coordinates are static so the static AsyncTask classes can update them.
 */
package com.renretia;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.plattysoft.leonids.ParticleSystem;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the flags that pace the guess, the result reveal and the rank-up or match splash; the tap
 * handlers read them to decide whether a tap skips the running animations or moves on. Versus mode
 * is signalled by versusGameID greater than zero, and only then are currentVersusGame and its
 * getters used.
 */
public class ActivityGuess extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Game whose picture, answer and guessed coordinates the round uses; in versus mode it holds
     * what Player.getCurrentVersusGame returned in onCreate, otherwise Player's single-player game
     * at that time. BackgroundGetVersusGame later replaces only currentVersusGame, so the two
     * fields can then refer to different objects, and currentGame stays assigned even after
     * continueWithMapAnimations clears Player's single-player game.
     */
    private Game currentGame = null;
    private VersusGame currentVersusGame = null;
    private ActivityGuess thisActivity;
    /**
     * Set once the result screen has been started, either by the 3800 ms runnable posted in
     * continueWithMapAnimations or by a map tap, so continueWithResultScreen runs only once per
     * round.
     */
    private Boolean flightIsAborted = false;
    /**
     * True once the result reveal has been skipped by a tap or has played to its end; every
     * delayed reveal step returns early when it is set, and the location listeners pan the camera
     * only while it is set, forwarding taps to the result layout otherwise.
     */
    private Boolean resultIsAborted = false;
    /**
     * rankUpIsStarted marks that a tap after the reveal already moved on to the rank-up screen,
     * the match splash or the next game; rankUpIsAborted is then set by a skip tap or by the
     * splash's own last step, after which the next tap calls continueWithNextGame.
     */
    private Boolean rankUpIsStarted = false;
    private Boolean rankUpIsAborted = false;
    /**
     * awaitHintConfirmation records that the confirmation text was shown, so the next hint tap
     * sends the request; hintShown blocks further hint taps until resetHintButton clears both
     * after a failed request.
     */
    private Boolean awaitHintConfirmation = false;
    private Boolean hintShown = false;
    private Boolean guessIsSubmitted = false;
    private Boolean tutorialWasShown = false;
    /**
     * Fields rather than locals because the timer callbacks in the distance animations lower them
     * in place, by 160 per 20 ms tick starting from 20050.
     */
    private int count_down_distance;
    private int opponent_count_down_distance;
    /**
     * Handles to running YoYo animations, kept so resetHintButton can stop the endless hint pulse
     * and a new turn selection can stop the endless flash on the previously chosen cell.
     */
    private YoYo.YoYoString pulseHintIcon = null;
    private YoYo.YoYoString lastFlashingTurn = null;
    /**
     * Static so the static AsyncTask classes can reach the map and markers without holding the
     * activity; a newer ActivityGuess instance overwrites whatever an older one left in these
     * fields.
     */
    private static GoogleMap googleMap;
    private static LatLng correctLatLng;
    private static LatLng ownLatLng;
    private static LatLng opponentLatLng;
    private static Marker correctMarker;
    private static Marker guessMarker;
    private static Marker opponentMarker;
    /**
     * Hint pins added by BackgroundGetHint; null until the first successful hint request, and the
     * marker and map click handlers make all of them visible again whenever the guess pin moves.
     */
    private static ArrayList<Marker> hintMarker;
    private static Bitmap guessMarkerBitmap;
    private static Bitmap hintMarkerBitmap;
    private static Bitmap correctMarkerBitmap;
    private static Bitmap opponentMarkerBitmap;
    private static final int hintMessageDuration = 2000;
    /**
     * Turn number whose details were requested last; BackgroundGetVersusGameTurn drops any reply
     * for a different turn, so only the most recent tap updates the card. Zero means no turn has
     * been requested yet.
     */
    private static int awaitingResponseForTurnID = 0;
    /**
     * Zero in single-player mode; otherwise the versus game id parsed from the "param" extra, and
     * every versus branch below tests it for being greater than zero.
     */
    private int versusGameID = 0;
    /**
     * Reveal timings in milliseconds. The delays named delayBetweenPictureAndX are all counted
     * from the start of the picture fade-in, because continueWithLocationAnimation schedules them
     * together from that moment; for example the city starts 400 ms and the country 500 ms after
     * the picture begins to fade in.
     */
    private final int durationResultScreenFadeIn = 500;
    private final int durationPictureFadeIn = 500;
    private final int delayBetweenPictureAndCity = 400;
    private final int durationCityFadeIn = 500;
    private final int delayBetweenPictureAndCountry = 500;
    private final int durationCountryFadeIn = 500;
    private final int delayBetweenPictureAndDistance = 1000;
    private final int durationRatingText = 1000;
    private final int delayBetweenRatingAndScore = 1000;
    private final int durationScoreText = 1000;
    private final int delayBetweenScoreAndBonusHintIcon = 1;
    private final int durationBonusHintIcon = 1000;
    private final int delayBetweenHintIconAndFirstBonusText = 500;
    private final int durationFirstBonusText = 1000;
    private final int delayBetweenHintIconAndSecondBonusText = 900;
    private final int durationSecondBonusText = 1000;
    /**
     * Rank-up and match splash timings: the heading animates over 1000 ms, the new rank text
     * starts 2500 ms after the splash begins, and the fireworks start at 1000 ms and repeat at
     * 1200 and 1400 ms.
     */
    private final int durationRankUp = 1000;
    private final int delayBetweenRankUpAndNewRank = 2500;
    private final int durationNewRank = 1000;
    private final int delayBetweenRankUpAndFirework = 1000;
    /**
     * Versus reveal timings: both names slide in 1000 ms after the picture starts, the two
     * distance countdowns begin 1500 ms after it, and the last played turn cell flashes for 1000
     * ms.
     */
    private final int durationNameText = 500;
    private final int delayBetweenPictureAndName = 1000;
    private final int delayBetweenNameAndDistance = 1500;
    private final int durationDistanceBounce = 800;
    private final int durationScoreAndHintFade = 1000;
    private final int durationGamesFade = 1000;
    private final int durationFlashGame = 1000;

    /**
     * Sets up the screen before the map exists: picks single-player or versus mode, starts the
     * asynchronous map load and, unless a versus match only needs its results shown, sizes the
     * picture panel and wires the hint, submit and tutorial views. Anything that needs the map
     * waits for onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Perform general initialisation
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guess);

        //Reset last focused activity
        thisActivity = this;

        //Initialize Action Bar
        AppControl.applyActionBarSettings(this);

        //Check whether we should load a singleplayer or a versus game
        Bundle extras = getIntent().getExtras();
        // Without the "param" extra the activity runs in single-player mode and currentVersusGame
        // stays null, so each use of it below sits behind a versusGameID > 0 test.
        if (extras != null && extras.getString("param")!=null) {
            // Integer.valueOf throws NumberFormatException if the extra is not a number; a value
            // of zero or below leaves the activity in single-player mode.
            versusGameID = Integer.valueOf(extras.getString("param"));
            currentVersusGame = Player.getCurrentVersusGame();
        }
        // Assigning the versus game to a Game field requires VersusGame to be a Game subtype;
        // whatever Player returns at this moment stays in currentGame for the whole round.
        currentGame = (versusGameID>0?Player.getCurrentVersusGame():Player.getCurrentSinglePlayerGame()); //works for singleplayer as well: will get single-player game assigned

        //Activate back button
        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                onBackPressed();
            }
        });
        backButton.setVisibility(View.VISIBLE);
        Animation.onTapAlpha(backButton);

        //Load Fragment map and instigate init of map
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called back later on the main thread; until then this instance has not
        // assigned googleMap.
        mapFragment.getMapAsync(this);

        //Initialize markers
        guessMarkerBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.pin)).getBitmap(), 64, 92, false);
        correctMarkerBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.pin_green)).getBitmap(), 64, 92, false);
        hintMarkerBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.pin_yellow)).getBitmap(), 64, 92, false);
        opponentMarkerBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.pin_gray)).getBitmap(), 64, 92, false);

        //Only show the results if the game is finished or it is the opponent's turn
        if (versusGameID>0 && (currentVersusGame.getWinner()>VersusGame.NO_WINNER || !currentVersusGame.isOwnTurn())) {
            SlidingUpPanelLayout mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            // No panel listener is added in this branch, so the map keeps the disabled gestures
            // that onMapReady sets.
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            //Measure available display
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            float screenDensity = getResources().getDisplayMetrics().density;

            //Measure actionBar dimensions
            TypedArray styledAttributes = getTheme().obtainStyledAttributes(
                    new int[]{android.R.attr.actionBarSize});
            // getDimension returns the fallback 0 when the theme defines no action bar size.
            int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
            styledAttributes.recycle();

            //Set panel height
            SlidingUpPanelLayout mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            // The collapsed panel takes the height left after the square picture (screenWidth
            // tall), the action bar and 29 dp. Example: 1920 px height, 1080 px width, 168 px bar
            // and density 3 give 1920 - 1080 - 168 - 87 = 585 px.
            mLayout.setPanelHeight((int) (screenHeight - screenWidth - actionBarHeight - 29 * screenDensity));
            mLayout.requestLayout();

            //Define dragbar
            final RelativeLayout dragbar = (RelativeLayout) findViewById(R.id.dragbar);

            //Set slide listener to allow map interactions when collapsed
            mLayout.addPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                }

                @Override
                public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                    // On expanding, the arrows swap, the dragbar shrinks to the arrow's height,
                    // and map gestures are switched on as a whole before rotate and tilt are
                    // turned off again, leaving pan and pinch zoom; zoom buttons, compass and
                    // toolbar stay hidden.
                    if (newState == SlidingUpPanelLayout.PanelState.EXPANDED && previousState != SlidingUpPanelLayout.PanelState.EXPANDED) {
                        ImageView arrow_up = (ImageView) findViewById(R.id.arrow_up);
                        arrow_up.setVisibility(View.GONE);
                        ImageView arrow_down = (ImageView) findViewById(R.id.arrow_down);
                        arrow_down.setVisibility(View.VISIBLE);
                        dragbar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, arrow_up.getHeight()));
                        googleMap.getUiSettings().setAllGesturesEnabled(true);
                        googleMap.getUiSettings().setZoomControlsEnabled(false);
                        googleMap.getUiSettings().setCompassEnabled(false);
                        googleMap.getUiSettings().setRotateGesturesEnabled(false);
                        googleMap.getUiSettings().setTiltGesturesEnabled(false);
                        googleMap.getUiSettings().setMapToolbarEnabled(false);

                        //Show tutorial when user panel slid without any interaction
                        if (!Player.introductionIsCompleted() && !tutorialWasShown) {
                            tutorialWasShown = true;
                            findViewById(R.id.toolTips).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    findViewById(R.id.toolTips).setOnClickListener(null);
                                    YoYo.with(Techniques.FadeOut).duration(400).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            findViewById(R.id.toolTips).setVisibility(View.GONE);
                                            findViewById(R.id.toolTips).clearAnimation();
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    }).playOn(findViewById(R.id.toolTips));
                                }
                            });
                            findViewById(R.id.toolTipOne).setVisibility(View.GONE);
                            findViewById(R.id.toolTipTwo).setVisibility(View.GONE);
                            findViewById(R.id.toolTipArrowOne).setVisibility(View.GONE);
                            findViewById(R.id.toolTipThree).setVisibility(View.VISIBLE);
                            findViewById(R.id.toolTipFour).setVisibility(View.VISIBLE);
                            findViewById(R.id.toolTipArrowTwo).setVisibility(View.VISIBLE);
                            YoYo.with(Techniques.FadeIn).duration(400).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    findViewById(R.id.toolTips).setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    findViewById(R.id.toolTips).clearAnimation();
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            }).playOn(findViewById(R.id.toolTips));
                        }
                    }

                    // On collapsing, the arrows swap back, all map gestures are switched off and
                    // the dragbar grows to 10000 by 10000 px, a size not bounded by any real
                    // screen dimension.
                    if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED && previousState != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        ImageView arrow_down = (ImageView) findViewById(R.id.arrow_down);
                        arrow_down.setVisibility(View.GONE);
                        ImageView arrow_up = (ImageView) findViewById(R.id.arrow_up);
                        arrow_up.setVisibility(View.VISIBLE);
                        dragbar.setLayoutParams(new RelativeLayout.LayoutParams(10000, 10000));
                        googleMap.getUiSettings().setAllGesturesEnabled(false);
                    }
                }
            });

            //Re-initialize returned pictures
            ImageView picture = (ImageView) findViewById(R.id.picture);
            ImageView miniature_picture = (ImageView) findViewById(R.id.miniature_picture);

            //Assign retrieved picture
            picture.setImageBitmap(currentGame.getPicWithWindow());
            picture.getLayoutParams().width = screenWidth;
            picture.getLayoutParams().height = screenWidth;
            miniature_picture.setImageBitmap(currentGame.getPicWithoutWindow());
            miniature_picture.getLayoutParams().width = (int) (80 * screenDensity);
            miniature_picture.getLayoutParams().height = (int) (80 * screenDensity);
            picture.requestLayout();
            miniature_picture.requestLayout();

            //Set hint with number of available hints for singleplayer
            final TextView hint_text = (TextView) findViewById(R.id.hint_text);
            // Shows the long hint label with the count in brackets, taken from the versus game's
            // own hints or from Player; showSubmitButton and resetHintButton later switch it to
            // the bare count.
            hint_text.setText(Language.get(R.string.guess_hint_large) + " (" + String.valueOf(versusGameID>0?currentVersusGame.getOwnHints():Player.getHints()) + ")");

            //Collapse the panel to show the map
            miniature_picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingUpPanelLayout mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            });

            //Also link the buttons to the playful animations
            final LinearLayout hintButton = (LinearLayout) findViewById(R.id.hint_button);
            final ImageView pinItButton = (ImageView) findViewById(R.id.pin_it_button);
            Animation.onClick(hintButton);
            Animation.onClick(pinItButton);

            //Hint button handling: first click prompts for confirmation unless the submit button is shown, next click requests the hinted locations
            hintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // hintShown stays true after a successful request, so hints can be fetched
                    // only once per round; only resetHintButton, called when a request fails,
                    // clears it.
                    if (hintShown == true) return;
                    TextView hint_text = (TextView) findViewById(R.id.hint_text);
                    // The request needs either a previous confirmation tap or a placed pin, which
                    // is what makes the submit button visible; without either, the else branch
                    // only asks for confirmation.
                    if (pinItButton.getVisibility() == View.VISIBLE || awaitHintConfirmation == true) {
                        awaitHintConfirmation = true;
                        hintShown = true;
                        hint_text.setVisibility(View.GONE);
                        // The pulse repeats without end; in this class only resetHintButton stops
                        // it.
                        pulseHintIcon = YoYo.with(Techniques.Pulse).duration(1000).repeat(android.view.animation.Animation.INFINITE).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).playOn(findViewById(R.id.hint_icon));
                        // Single-player passes two empty strings, since String.valueOf("") is
                        // empty; versus passes the current game id and the versus game id.
                        new BackgroundGetHint(ActivityGuess.this).execute(
                                String.valueOf(versusGameID>0?currentVersusGame.getCurrentGameID():""),
                                String.valueOf(versusGameID>0?versusGameID:"")
                        );
                    } else {
                        // No request yet: only the label changes to ask for confirmation, and the
                        // next tap sends it.
                        awaitHintConfirmation = true;
                        hint_text.setText(Language.get(R.string.guess_hint_confirmation));
                    }
                }
            });

            //Submit guess button handling
            pinItButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a placed pin only an error dialog appears and nothing is sent.
                    if (guessMarker == null) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(thisActivity, R.style.AlertDialogTheme);
                        dialog.setTitle("Error")
                                .setMessage(Language.get(R.string.guess_marker_missing))
                                .setIcon(android.R.drawable.ic_delete)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                                .show();
                    } else {
                        //Show spinner on the submit button
                        ImageView pinItButton = (ImageView) findViewById(R.id.pin_it_button);
                        // Clearing the image to resource 0 leaves room for the spinner; the error
                        // branches of BackgroundSubmitGuess and BackgroundGetVersusGame put
                        // answer_button back.
                        pinItButton.setImageResource(0);
                        ProgressBar pinItButtonSpinner = (ProgressBar) findViewById(R.id.pin_it_button_spinner);
                        pinItButtonSpinner.setVisibility(View.VISIBLE);

                        //Ignore touch events while server checks on guess
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                        //Extract new lat/long values and submit them to server for validation
                        double longitude = guessMarker.getPosition().longitude;
                        double latitude = guessMarker.getPosition().latitude;

                        //Also buffer the provided guess coordinates for later use
                        currentGame.setGuessedLongitude(longitude);
                        currentGame.setGuessedLatitude(latitude);

                        // Same argument scheme as the hint request: two empty strings in
                        // single-player mode, game id and versus id in versus mode.
                        new BackgroundSubmitGuess(ActivityGuess.this).execute(
                                String.valueOf(versusGameID>0?currentVersusGame.getCurrentGameID():""),
                                String.valueOf(versusGameID>0?versusGameID:"")
                        );
                    }
                }
            });

            //Show tutorial
            if (!Player.introductionIsCompleted()) {
                findViewById(R.id.toolTips).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        findViewById(R.id.toolTips).setOnClickListener(null);

                        YoYo.with(Techniques.FadeOut).duration(400).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                findViewById(R.id.toolTips).setVisibility(View.GONE);
                                findViewById(R.id.toolTips).clearAnimation();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).playOn(findViewById(R.id.toolTips));

                    }
                });
                // This page uses tool tips one and two with arrow one; the second page hides them
                // and shows three, four and arrow two.
                findViewById(R.id.toolTipOne).setVisibility(View.VISIBLE);
                findViewById(R.id.toolTipTwo).setVisibility(View.VISIBLE);
                findViewById(R.id.toolTipArrowOne).setVisibility(View.VISIBLE);
                findViewById(R.id.toolTips).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts the reveal once the server accepted the guess: freezes the map, lifts the touch
     * block, hides the guessing controls and hint pins, flies the camera to the answer and drops
     * the correct pin and, in versus mode when the opponent has guessed, the opponent pin. After
     * 3800 ms, or at the first map tap, continueWithResultScreen takes over.
     */
    private void continueWithMapAnimations() {
        // From here on, marker and map taps no longer move the guess pin.
        guessIsSubmitted = true;

        googleMap.getUiSettings().setAllGesturesEnabled(false);

        //Reallow user interactions
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        //Preload a new singleplayer game
        if (versusGameID == 0) {
            Player.setCurrentSinglePlayerGame(null);
            BackgroundPreloadNextGame preloadGame = new BackgroundPreloadNextGame(thisActivity);
            preloadGame.execute();
        }

        //Remove all buttons and hintmarkers
        findViewById(R.id.button_bar).setVisibility(View.GONE);
        findViewById(R.id.marginDragbarMap).setVisibility(View.GONE);
        findViewById(R.id.dragbar).setVisibility(View.GONE);
        if (hintMarker!=null){
            for (int i=0; i<hintMarker.size(); i++) {
                hintMarker.get(i).setVisible(false);
            }
        }

        //Animate camera and add appropriate markers to the map
        correctLatLng = new LatLng(currentGame.getLatitude(), currentGame.getLongitude());
        // The camera flies over 2000 ms to zoom level 5, centred on the answer with north up.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(correctLatLng)
                .bearing(0)
                .zoom(5)
                .build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
        ownLatLng = new LatLng(currentGame.getGuessedLatitude(), currentGame.getGuessedLongitude());
        opponentLatLng = new LatLng(currentGame.getOpponentGuessedLatitude(), currentGame.getOpponentGuessedLongitude());
        // Added invisible and handed to Animation.dropPinEffect together with the map.
        correctMarker = googleMap.addMarker(new MarkerOptions()
                .position(correctLatLng)
                .flat(true)
                .visible(false)
                .icon(BitmapDescriptorFactory.fromBitmap(correctMarkerBitmap))
        );
        Animation.dropPinEffect(correctMarker, googleMap);

        // Coordinates of exactly 0 on both axes stand throughout this class for an opponent who
        // has not guessed this turn, so no gray pin is added then.
        if (versusGameID>0 && (currentGame.getOpponentGuessedLongitude()!=0 || currentGame.getOpponentGuessedLatitude() != 0)) {
            opponentMarker = googleMap.addMarker(new MarkerOptions()
                    .position(opponentLatLng)
                    .flat(true)
                    .visible(false)
                    .icon(BitmapDescriptorFactory.fromBitmap(opponentMarkerBitmap))
            );
            Animation.dropPinEffect(opponentMarker, googleMap);
        }

        //Break off flight and show result screen as soon the user taps any empty square or after 3.8 sec
        Runnable r = new Runnable() {
            public void run() {
                if (flightIsAborted != true) {
                    flightIsAborted = true;
                    continueWithResultScreen();
                }
            }
        };
        Handler h = new Handler();
        h.postDelayed(r, 3800);
    }

    /**
     * Fills the picture, city and country of the result card, wires the location listeners, makes
     * a background tap act like a tap on the result layout while the reveal runs, and then
     * branches into the versus or single-player reveal with only that mode's box made visible.
     */
    private void continueWithResultScreen() {
        ((ImageView) findViewById(R.id.rotatedPicture)).setImageBitmap(currentGame.getPicWithWindow());
        ((TextView) findViewById(R.id.city)).setText(currentGame.getCity());
        ((TextView) findViewById(R.id.country)).setText(currentGame.getCountry());

        //Register location changers
        registerLocationChanger();

        //Register default on tap action = results continue
        findViewById(R.id.games_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the reveal, background taps are ignored; before it, callOnClick runs the
                // result layout's listener, which skips to the final state.
                if (resultIsAborted != true) {
                    View rl = findViewById(R.id.result_layout);
                    rl.callOnClick();
                    return;
                }
            }
        });

        //Continue with appropriate results screen
        if (versusGameID > 0) {
            findViewById(R.id.versus_box).setVisibility(View.VISIBLE);
            continueWithResultScreenVersus();
        } else {
            findViewById(R.id.rating_box).setVisibility(View.VISIBLE);
            findViewById(R.id.bonus_hint_box).setVisibility(View.VISIBLE);
            continueWithResultScreenSinglePlayer();
        }
    }

    /**
     * Gives parts of the result card camera targets: picture and correct background fly to the
     * answer, own background and distance to the player's guess, opponent background to the
     * opponent's guess. Each listener first forwards to the result layout while the reveal is
     * running, so the first tap skips animations rather than moving the camera. The targets are
     * static fields, so once a turn is loaded they point at that turn.
     */
    private void registerLocationChanger() {
        //Change location to correct coordinates
        View.OnClickListener correctLocationRedirect = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultIsAborted != true) { //default on click action = showResult
                    View rl = findViewById(R.id.result_layout);
                    rl.callOnClick();
                    return;
                }
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(correctLatLng)
                        .bearing(0)
                        .zoom(5)
                        .build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
            }
        };
        findViewById(R.id.rotatedPicture).setOnClickListener(correctLocationRedirect);
        findViewById(R.id.correct_background).setOnClickListener(correctLocationRedirect);

        //Change location to own coordinates
        View.OnClickListener ownLocationRedirect = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultIsAborted != true) { //default on click action = showResult
                    View rl = findViewById(R.id.result_layout);
                    rl.callOnClick();
                    return;
                }
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(ownLatLng)
                        .bearing(0)
                        .zoom(5)
                        .build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
            }
        };
        findViewById(R.id.own_background).setOnClickListener(ownLocationRedirect);
        findViewById(R.id.distance).setOnClickListener(ownLocationRedirect);

        //Change location to opponent coordinates
        findViewById(R.id.opponent_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultIsAborted != true) { //default on click action = showResult
                    View rl = findViewById(R.id.result_layout);
                    rl.callOnClick();
                    return;
                }
                // Does nothing when currentGame has no opponent guess and no loaded turn gave an
                // opponent position; BackgroundGetVersusGameTurn sets opponentLatLng to null for a
                // turn the opponent has not played.
                if (currentGame.getOpponentGuessedLongitude() == 0 && currentGame.getOpponentGuessedLatitude() == 0 && (awaitingResponseForTurnID<=0 || opponentLatLng==null)) return;
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(opponentLatLng)
                        .bearing(0)
                        .zoom(5)
                        .build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
            }
        });
    }

    /**
     * Prepares the single-player card texts, installs the tap handler that steps through skip,
     * rank-up and next-game states, and fades in the result layout, whose end starts
     * continueWithPictureAnimation.
     */
    private void continueWithResultScreenSinglePlayer() {
        //Calculate differential distance
        int distance = (int) GeoMath.distance(currentGame.getGuessedLatitude(), currentGame.getGuessedLongitude(), currentGame.getLatitude(), currentGame.getLongitude(), "K");
        ((TextView) findViewById(R.id.distance)).setText(GeoMath.getConvertedDistance(distance, Player.getDistanceUnit()) + " away");
        TextView rating_text = (TextView) findViewById(R.id.rating_text);

        int scoreChange = currentGame.getScoreChange();

        // Later checks overwrite earlier ones, so the highest threshold reached wins: below 2
        // keeps text 1, 2 to 3 gives text 2, 4 gives 3, 5 gives 4, 6 to 7 gives 5, 8 gives 6, 9
        // gives 7 and 10 or more gives 8. Example: a score change of 7 ends on text 5.
        // continueWithRatingAnimation picks its animation by the same thresholds.
        rating_text.setText(Language.get(R.string.guess_rating_text_1));
        if (scoreChange >= 2) rating_text.setText(Language.get(R.string.guess_rating_text_2));
        if (scoreChange >= 4) rating_text.setText(Language.get(R.string.guess_rating_text_3));
        if (scoreChange >= 5) rating_text.setText(Language.get(R.string.guess_rating_text_4));
        if (scoreChange >= 6) rating_text.setText(Language.get(R.string.guess_rating_text_5));
        if (scoreChange >= 8) rating_text.setText(Language.get(R.string.guess_rating_text_6));
        if (scoreChange >= 9) rating_text.setText(Language.get(R.string.guess_rating_text_7));
        if (scoreChange >= 10) rating_text.setText(Language.get(R.string.guess_rating_text_8));

        ((TextView) findViewById(R.id.score_change_text)).setText(Language.get(R.string.guess_score_text) + String.valueOf(scoreChange));
        ((TextView) findViewById(R.id.new_rank_text)).setText("NEW RANK: " + Player.getRank());

        //Register default on tap action = results continue
        findViewById(R.id.result_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultIsAborted != true) {
                    resultIsAborted = true;

                    //Clear all animation in queue
                    findViewById(R.id.result_layout).clearAnimation();
                    findViewById(R.id.rotatedPicture).clearAnimation();
                    findViewById(R.id.city).clearAnimation();
                    findViewById(R.id.country).clearAnimation();
                    findViewById(R.id.distance).clearAnimation();
                    findViewById(R.id.rating_text).clearAnimation();
                    findViewById(R.id.score_change_text).clearAnimation();
                    findViewById(R.id.bonus_hint_icon).clearAnimation();
                    findViewById(R.id.bonus_hint_text_1).clearAnimation();
                    findViewById(R.id.bonus_hint_text_2).clearAnimation();

                    //Force-show all elements
                    findViewById(R.id.result_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.rotatedPicture).setVisibility(View.VISIBLE);
                    findViewById(R.id.city).setVisibility(View.VISIBLE);
                    findViewById(R.id.country).setVisibility(View.VISIBLE);
                    findViewById(R.id.distance).setVisibility(View.VISIBLE);
                    findViewById(R.id.rating_text).setVisibility(View.VISIBLE);
                    findViewById(R.id.score_change_text).setVisibility(View.VISIBLE);
                    // The bonus hint views are forced visible only when the round earned at least
                    // one hint, the same test continueWithBonusHint uses.
                    if (currentGame.getHintChange() >= 1) {
                        findViewById(R.id.bonus_hint_icon).setVisibility(View.VISIBLE);
                        findViewById(R.id.bonus_hint_text_1).setVisibility(View.VISIBLE);
                        findViewById(R.id.bonus_hint_text_2).setVisibility(View.VISIBLE);
                    }
                    return;
                }

                if (rankUpIsStarted != true) {
                    rankUpIsStarted = true;
                    if (currentGame.getRankChange() == 1) {
                        continueWithRankUpScreen();
                        return;
                    } else {
                        continueWithNextGame();
                        return;
                    }
                }

                if (rankUpIsAborted==true){
                    continueWithNextGame();
                    return;
                }

                // Skip during rank-up: the fireworks view is hidden and both texts appear at once;
                // the flag makes the remaining delayed steps return and sends the next tap to
                // continueWithNextGame.
                rankUpIsAborted = true;

                //Clear animations
                findViewById(R.id.fireworks).clearAnimation();
                findViewById(R.id.rank_up_text).clearAnimation();
                findViewById(R.id.new_rank_text).clearAnimation();

                //Force-clear elements
                findViewById(R.id.fireworks).setVisibility(View.GONE);
                findViewById(R.id.rank_up_text).setVisibility(View.VISIBLE);
                findViewById(R.id.new_rank_text).setVisibility(View.VISIBLE);
            }
        });

        // A tap may already have ended the reveal before this point, in which case no fade is
        // started.
        if (resultIsAborted == true) return;
        // Fades from 10% to full opacity over 500 ms and keeps the end state; the chain continues
        // only from onAnimationEnd, so the picture waits for the card to finish fading in.
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.1f, 1.0f);
        fadeInAnimation.setDuration(durationResultScreenFadeIn);
        fadeInAnimation.setStartOffset(0);
        fadeInAnimation.setFillAfter(true);

        // Set a listener to the animation and configure onAnimationEnd
        fadeInAnimation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
            @Override
            public void onAnimationStart(android.view.animation.Animation animation) {
            }

            @Override
            public void onAnimationEnd(android.view.animation.Animation animation) {
                continueWithPictureAnimation();
            }

            @Override
            public void onAnimationRepeat(android.view.animation.Animation animation) {

            }
        });

        View rel = findViewById(R.id.result_layout);
        rel.startAnimation(fadeInAnimation);
        rel.setVisibility(View.VISIBLE);
    }

    /**
     * Versus counterpart of the single-player result: fills names, hints, scores, distances and
     * the turn grid, installs the tap handler and fades the card in. The first tap ends the
     * reveal; the second opens the next turn when the player is to move again and the match splash
     * otherwise; further taps skip the splash and then leave.
     */
    private void continueWithResultScreenVersus() {
        final ActivityGuess activity = this;
        setVersusGameDetails();

        //Register default on tap action = results continue
        findViewById(R.id.result_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View s) {
                if (resultIsAborted != true) {
                    resultIsAborted = true;
                    //Clear all animation in queue
                    findViewById(R.id.result_layout).clearAnimation();
                    findViewById(R.id.rotatedPicture).clearAnimation();
                    findViewById(R.id.city).clearAnimation();
                    findViewById(R.id.country).clearAnimation();
                    findViewById(R.id.own_name).clearAnimation();
                    findViewById(R.id.opponent_name).clearAnimation();
                    findViewById(R.id.own_distance).clearAnimation();
                    findViewById(R.id.opponent_distance).clearAnimation();
                    findViewById(R.id.both_scores).clearAnimation();
                    findViewById(R.id.own_hint_icon).clearAnimation();
                    findViewById(R.id.own_hints).clearAnimation();
                    findViewById(R.id.opponent_hint_icon).clearAnimation();
                    findViewById(R.id.opponent_hints).clearAnimation();

                    // Turn cells and their containers are looked up by name, so the layout must
                    // define own_game_1 to own_game_15 and opponent_game_1 to opponent_game_15
                    // with matching _container ids; getIdentifier returns 0 for an unknown name.
                    for (int g = 1; g <= 15; g++) {

                        int game = activity.getResources().getIdentifier("own_game_" + String.valueOf(g), "id", activity.getPackageName());
                        findViewById(game).clearAnimation();
                        findViewById(game).setVisibility(View.VISIBLE);
                        int game_container = activity.getResources().getIdentifier("own_game_" + String.valueOf(g) + "_container", "id", activity.getPackageName());
                        findViewById(game_container).clearAnimation();
                        findViewById(game_container).setVisibility(View.VISIBLE);

                        game = activity.getResources().getIdentifier("opponent_game_" + String.valueOf(g), "id", activity.getPackageName());
                        findViewById(game).clearAnimation();
                        findViewById(game).setVisibility(View.VISIBLE);
                        game_container = activity.getResources().getIdentifier("opponent_game_" + String.valueOf(g) + "_container", "id", activity.getPackageName());
                        findViewById(game_container).clearAnimation();
                        findViewById(game_container).setVisibility(View.VISIBLE);
                    }

                    //Force-show all elements
                    findViewById(R.id.result_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.rotatedPicture).setVisibility(View.VISIBLE);
                    findViewById(R.id.city).setVisibility(View.VISIBLE);
                    findViewById(R.id.country).setVisibility(View.VISIBLE);
                    findViewById(R.id.own_name).setVisibility(View.VISIBLE);
                    findViewById(R.id.opponent_name).setVisibility(View.VISIBLE);
                    findViewById(R.id.own_distance).setVisibility(View.VISIBLE);
                    findViewById(R.id.opponent_distance).setVisibility(View.VISIBLE);
                    findViewById(R.id.both_scores).setVisibility(View.VISIBLE);
                    findViewById(R.id.own_hint_icon).setVisibility(View.VISIBLE);
                    findViewById(R.id.own_hints).setVisibility(View.VISIBLE);
                    findViewById(R.id.opponent_hint_icon).setVisibility(View.VISIBLE);
                    findViewById(R.id.opponent_hints).setVisibility(View.VISIBLE);

                    // After a skip, the own cell one before getCurrentOwnTurnNr flashes once, as
                    // at the end of the full reveal. Example: turn number 4 flashes own_game_3.
                    // The listener can capture this local because it is never reassigned.
                    int game = activity.getResources().getIdentifier("own_game_" + String.valueOf(currentVersusGame.getCurrentOwnTurnNr() - 1), "id", activity.getPackageName());
                    YoYo.with(Techniques.Flash).duration(durationFlashGame).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            findViewById(game).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    }).playOn(findViewById(game));

                    return;
                }

                if (rankUpIsStarted != true) {
                    rankUpIsStarted = true;
                    // With the player to move again the next turn opens directly; otherwise the
                    // match splash shows the round or match outcome.
                    if (currentVersusGame.isOwnTurn()) continueWithNextGame();
                    else continueWithMatchSplash();
                    return;
                }

                if (rankUpIsAborted==true){
                    continueWithNextGame();
                    return;
                }

                rankUpIsAborted = true;

                //Clear animations
                findViewById(R.id.fireworks).clearAnimation();
                findViewById(R.id.rank_up_text).clearAnimation();
                findViewById(R.id.new_rank_text).clearAnimation();

                //Force-clear elements
                findViewById(R.id.fireworks).setVisibility(View.GONE);
                findViewById(R.id.rank_up_text).setVisibility(View.VISIBLE);
                findViewById(R.id.new_rank_text).setVisibility(View.VISIBLE);
            }
        });

        if (resultIsAborted == true) return;
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.1f, 1.0f);
        fadeInAnimation.setDuration(durationResultScreenFadeIn);
        fadeInAnimation.setStartOffset(0);
        fadeInAnimation.setFillAfter(true);

        // Set a listener to the animation and configure onAnimationEnd
        fadeInAnimation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
            @Override
            public void onAnimationStart(android.view.animation.Animation animation) {
            }

            @Override
            public void onAnimationEnd(android.view.animation.Animation animation) {
                continueWithPictureAnimation();
            }

            @Override
            public void onAnimationRepeat(android.view.animation.Animation animation) {
            }
        });
        View rel = findViewById(R.id.result_layout);
        rel.startAnimation(fadeInAnimation);
        rel.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the versus card's data and colours the 15 own and 15 opponent turn cells from
     * getOwnTurns and getOpponentTurns, one character per turn; both strings need at least 15
     * characters or charAt throws. Called from the versus reveal and from showMatchResults.
     */
    private void setVersusGameDetails() {
        //Set names, hints, scores and distance
        ((TextView) findViewById(R.id.own_name)).setText(Player.getName());
        ((TextView) findViewById(R.id.opponent_name)).setText(currentVersusGame.getOpponentName());
        ((TextView) findViewById(R.id.own_hints)).setText(String.valueOf(currentVersusGame.getOwnHints()));
        ((TextView) findViewById(R.id.opponent_hints)).setText(String.valueOf(currentVersusGame.getOpponentHints()));
        ((TextView) findViewById(R.id.both_scores)).setText(String.valueOf(currentVersusGame.getOwnScore()) + ":" + String.valueOf(currentVersusGame.getOpponentScore()));

        //Calculate differential distance
        TextView ownDistance = ((TextView) findViewById(R.id.own_distance));
        int own_distance_in_km = (int) GeoMath.distance(currentGame.getGuessedLatitude(), currentGame.getGuessedLongitude(), currentGame.getLatitude(), currentGame.getLongitude(), "K");
        ownDistance.setText(String.format(Language.get(R.string.guess_result_away), GeoMath.getConvertedDistance(own_distance_in_km, Player.getDistanceUnit())));
        TextView opponentDistance = ((TextView) findViewById(R.id.opponent_distance));
        // An opponent guess of exactly 0,0 is shown as not played rather than as a distance
        // measured from that point.
        if (currentGame.getOpponentGuessedLongitude() == 0 && currentGame.getOpponentGuessedLatitude() == 0) {
            opponentDistance.setText("Not played yet");
        } else {
            int opponent_distance_in_km = (int) GeoMath.distance(currentGame.getOpponentGuessedLatitude(), currentGame.getOpponentGuessedLongitude(), currentGame.getLatitude(), currentGame.getLongitude(), "K");
            opponentDistance.setText(String.format(Language.get(R.string.guess_result_away), GeoMath.getConvertedDistance(opponent_distance_in_km, Player.getDistanceUnit())));
        }

        String ownTurns = currentVersusGame.getOwnTurns();
        String opponentTurns = currentVersusGame.getOpponentTurns();

        //Color each turn by its state; only played turns can be opened
        for (int g=1; g<=15; g++) {
            final int id = thisActivity.getResources().getIdentifier("own_game_" + String.valueOf(g), "id", thisActivity.getPackageName());
            LinearLayout rl = (LinearLayout) findViewById(id);
            switch (ownTurns.charAt(g-1)) {
                case 'd':
                    rl.setBackgroundResource(R.color.blue);
                    setOnClickTurnDetails(rl, g);
                    break;
                case 'w':
                    rl.setBackgroundResource(R.color.black_60p);
                    setOnClickTurnDetails(rl, g);
                    break;
                case 's':
                    rl.setBackgroundResource(R.color.green);
                    setOnClickTurnDetails(rl, g);
                    break;
                case 'u':
                    rl.setBackgroundResource(R.color.black_40p);
                    break;
                case 'o':
                    rl.setBackgroundResource(R.color.red);
                    setOnClickTurnDetails(rl, g);
                    break;
            }

            final int opponent_id = thisActivity.getResources().getIdentifier("opponent_game_"+String.valueOf(g), "id", thisActivity.getPackageName());
            LinearLayout opponent_rl = (LinearLayout) findViewById(opponent_id);
            switch (opponentTurns.charAt(g-1)) {
                case 'd':
                    opponent_rl.setBackgroundResource(R.color.blue);
                    setOnClickTurnDetails(opponent_rl, g);
                    break;
                case 'w':
                    opponent_rl.setBackgroundResource(R.color.black_60p);
                    break;
                case 's':
                    opponent_rl.setBackgroundResource(R.color.green);
                    setOnClickTurnDetails(opponent_rl, g);
                    break;
                case 'u':
                    opponent_rl.setBackgroundResource(R.color.black_40p);
                    break;
                case 'o':
                    opponent_rl.setBackgroundResource(R.color.red);
                    setOnClickTurnDetails(opponent_rl, g);
                    break;
            }

        }

    }

    /**
     * Makes a turn cell load that turn: the tap records g as the awaited turn, hides the card
     * details behind the spinner, moves the endless 3000 ms flash from the previously chosen cell
     * to this one and starts BackgroundGetVersusGameTurn. An own cell and an opponent cell with
     * the same g request the same turn.
     */
    private void setOnClickTurnDetails(LinearLayout rl, final int g) {
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the request, so a reply to an earlier tap that arrives later is
                // dropped in onPostExecute.
                awaitingResponseForTurnID = g;

                findViewById(R.id.rotatedPicture).clearAnimation();
                findViewById(R.id.rotatedPicture).setVisibility(View.GONE);
                findViewById(R.id.city).setVisibility(View.GONE);
                findViewById(R.id.country).setVisibility(View.GONE);
                findViewById(R.id.own_distance).setVisibility(View.INVISIBLE);
                findViewById(R.id.opponent_distance).setVisibility(View.INVISIBLE);
                findViewById(R.id.load_turn_spinner).setVisibility(View.VISIBLE);
                if (lastFlashingTurn!=null){
                    lastFlashingTurn.stop();
                }
                lastFlashingTurn = YoYo.with(Techniques.Flash).duration(durationFlashGame*3).repeat(android.view.animation.Animation.INFINITE).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).playOn(v);

                // Versus id and turn number are sent as strings; doInBackground parses the turn
                // number back from the second one.
                BackgroundGetVersusGameTurn backgroundGetVersusGameTurn = new BackgroundGetVersusGameTurn(thisActivity);
                backgroundGetVersusGameTurn.execute(
                        String.valueOf(versusGameID),
                        String.valueOf(g)
                );
            }
        });
    }

    /**
     * Fades the rotated picture from 10% to full over 500 ms; continueWithLocationAnimation runs
     * from onAnimationStart, so all later delays count from the start of this fade, not its end.
     */
    private void continueWithPictureAnimation() {
        if (resultIsAborted == true) return;
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.1f, 1.0f);
        fadeInAnimation.setDuration(durationPictureFadeIn);
        fadeInAnimation.setStartOffset(0);
        fadeInAnimation.setFillAfter(true);

        // Set a listener to the animation and configure onAnimationStart
        fadeInAnimation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
            @Override
            public void onAnimationStart(android.view.animation.Animation animation) {
                continueWithLocationAnimation();
            }

            @Override
            public void onAnimationEnd(android.view.animation.Animation animation) {
            }

            @Override
            public void onAnimationRepeat(android.view.animation.Animation animation) {
            }
        });

        findViewById(R.id.rotatedPicture).startAnimation(fadeInAnimation);
        findViewById(R.id.rotatedPicture).setVisibility(View.VISIBLE);
    }

    /**
     * Schedules the city fade at 400 ms and the country fade at 500 ms, then hands over to the
     * distance step of the current mode. Each runnable checks resultIsAborted again when it fires,
     * because a tap may arrive during its delay.
     */
    private void continueWithLocationAnimation() {
        Runnable cityRunnable = new Runnable() {
            public void run() {
                if (resultIsAborted == true) return;
                TextView city = (TextView) findViewById(R.id.city);
                YoYo.with(Techniques.FadeInRight).duration(durationCityFadeIn).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The view is made visible only when its animation starts, so it stays
                        // hidden for the whole delay.
                        findViewById(R.id.city).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(city);
            }
        };
        if (resultIsAborted == true) return;
        Animation.delayed(delayBetweenPictureAndCity, cityRunnable);

        Runnable countryRunnable = new Runnable() {
            public void run() {
                if (resultIsAborted == true) return;
                TextView country = (TextView) findViewById(R.id.country);
                YoYo.with(Techniques.FadeInRight).duration(durationCountryFadeIn).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        findViewById(R.id.country).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(country);
            }
        };
        if (resultIsAborted == true) return;
        Animation.delayed(delayBetweenPictureAndCountry, countryRunnable);

        // Single-player goes on with one distance countdown and the rating, versus with the names
        // and two countdowns; both are timed from the picture fade start like the city and
        // country.
        if (versusGameID > 0) {
            continueWithDistanceAnimationVersus();
        } else {
            continueWithDistanceAnimationSinglePlayer();
        }
    }

    /**
     * After 1000 ms, counts the distance text down from 20050 by 160 per 20 ms tick until it
     * reaches the real distance, then shows the exact value and starts the rating. Example: for
     * 1234 the count passes it on tick ceil((20050 - 1234) / 160) = 118, about 2.3 s after the
     * start, and the text then jumps to 1234.
     */
    private void continueWithDistanceAnimationSinglePlayer() {
        Runnable r2 = new Runnable() {
            public void run() {
                if (resultIsAborted == true) return;
                count_down_distance = 20050;
                final int distance_in_km = (int) GeoMath.distance(currentGame.getGuessedLatitude(), currentGame.getGuessedLongitude(), currentGame.getLatitude(), currentGame.getLongitude(), "K");
                final TextView distance_field = (TextView) findViewById(R.id.distance);
                distance_field.setText(String.format(Language.get(R.string.guess_result_away), GeoMath.getConvertedDistance(count_down_distance, Player.getDistanceUnit())));
                distance_field.setVisibility(View.VISIBLE);
                // java.util.Timer runs its task on its own thread, so each tick posts the text
                // change to the UI thread with runOnUiThread.
                final Timer timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                count_down_distance = count_down_distance - 160;
                                distance_field.setText(String.format(Language.get(R.string.guess_result_away), GeoMath.getConvertedDistance(count_down_distance, Player.getDistanceUnit())));
                                // A distance of 19890 or more ends the count on the very first
                                // tick. A skip tap also ends it here and still calls
                                // continueWithRatingAnimation, which returns before animating
                                // because resultIsAborted is set.
                                if (count_down_distance <= distance_in_km || resultIsAborted == true) {
                                    timer.cancel();
                                    distance_field.setText(String.format(Language.get(R.string.guess_result_away), GeoMath.getConvertedDistance(distance_in_km, Player.getDistanceUnit())));
                                    continueWithRatingAnimation();
                                }
                            }
                        });
                    }
                }, 0, 20);
            }
        };
        if (resultIsAborted == true) return;
        Animation.delayed(delayBetweenPictureAndDistance, r2);
    }

    /**
     * Slides both names in after 1000 ms and, after 1500 ms, runs two countdowns from 20050 like
     * the single-player one, one per player. When the opponent has not guessed, the opponent side
     * shows the not-played text and the own countdown goes straight on to the scores; otherwise
     * the end checks compare the final distances so that exactly one of them calls
     * continueWithDistanceBouncing.
     */
    private void continueWithDistanceAnimationVersus() {
        Runnable showOwnName = new Runnable() {
            public void run() {
                if (resultIsAborted == true) return;
                TextView ownName = (TextView) findViewById(R.id.own_name);
                YoYo.with(Techniques.SlideInLeft).duration(durationNameText).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        findViewById(R.id.own_name).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(ownName);
            }
        };
        if (resultIsAborted == true) return;
        Animation.delayed(delayBetweenPictureAndName, showOwnName);

        Runnable showOpponentName = new Runnable() {
            public void run() {
                if (resultIsAborted == true) return;
                TextView opponentName = (TextView) findViewById(R.id.opponent_name);
                YoYo.with(Techniques.SlideInRight).duration(durationNameText).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        findViewById(R.id.opponent_name).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(opponentName);
            }
        };
        if (resultIsAborted == true) return;
        Animation.delayed(delayBetweenPictureAndName, showOpponentName);

        Runnable r2 = new Runnable() {
            public void run() {
                if (resultIsAborted == true) return;
                // Reset on every run so the countdown always starts from 20050, whatever an
                // earlier countdown left in the field.
                count_down_distance = 20050;
                final int own_distance_in_km = (int) GeoMath.distance(currentGame.getGuessedLatitude(), currentGame.getGuessedLongitude(), currentGame.getLatitude(), currentGame.getLongitude(), "K");
                int opponent_distance_in_km;
                if (currentGame.getOpponentGuessedLongitude() == 0 && currentGame.getOpponentGuessedLatitude() == 0) {
                    // A large value keeps the opponent out of the comparisons when there is no
                    // opponent guess; it is never displayed, because that case shows the
                    // not-played text.
                    opponent_distance_in_km = 10000000;
                } else {
                    opponent_distance_in_km = (int) GeoMath.distance(currentGame.getOpponentGuessedLatitude(), currentGame.getOpponentGuessedLongitude(), currentGame.getLatitude(), currentGame.getLongitude(), "K");
                }
                final TextView distance_field = (TextView) findViewById(R.id.own_distance);
                distance_field.setText(String.format(Language.get(R.string.guess_result_away), GeoMath.getConvertedDistance(count_down_distance, Player.getDistanceUnit())));
                distance_field.setVisibility(View.VISIBLE);
                final Timer timer = new Timer();
                // Copied into a final local so the timer callbacks can capture it.
                final int final_opponent_distance_in_km = opponent_distance_in_km;
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                count_down_distance = count_down_distance - 160;
                                distance_field.setText(String.format(Language.get(R.string.guess_result_away), GeoMath.getConvertedDistance(count_down_distance, Player.getDistanceUnit())));
                                if (count_down_distance <= own_distance_in_km || resultIsAborted == true) {
                                    timer.cancel();
                                    distance_field.setText(String.format(Language.get(R.string.guess_result_away), GeoMath.getConvertedDistance(own_distance_in_km, Player.getDistanceUnit())));
                                    if (currentGame.getOpponentGuessedLongitude() == 0 && currentGame.getOpponentGuessedLatitude() == 0) {
                                        continueWithScoreAndHintAnimation();
                                    } else {
                                        // The own timer covers the outcomes where the player was
                                        // at least as close: farther opponent pulses "self", a tie
                                        // pulses "both". The opponent timer below covers a closer
                                        // opponent. Example: own 300, opponent 500 gives "self".
                                        if (final_opponent_distance_in_km > own_distance_in_km) {
                                            continueWithDistanceBouncing("self");
                                        }
                                        if (final_opponent_distance_in_km == own_distance_in_km) {
                                            continueWithDistanceBouncing("both");
                                        }
                                    }
                                }
                            }
                        });
                    }
                }, 0, 20);

                // The opponent runs its own timer alongside, from the same start and step, so the
                // player farther away finishes first. Example: own 300 and opponent 5000 stop
                // after ceil(15050 / 160) = 95 opponent ticks and ceil(19750 / 160) = 124 own
                // ticks.
                final TextView distance_field_opponent = (TextView) findViewById(R.id.opponent_distance);
                if (currentGame.getOpponentGuessedLongitude() == 0 && currentGame.getOpponentGuessedLatitude() == 0) {
                    distance_field_opponent.setText("Not played yet");
                    distance_field_opponent.setVisibility(View.VISIBLE);
                } else {
                    opponent_count_down_distance = 20050;
                    distance_field_opponent.setText(String.format(Language.get(R.string.guess_result_away), GeoMath.getConvertedDistance(opponent_count_down_distance, Player.getDistanceUnit())));
                    distance_field_opponent.setVisibility(View.VISIBLE);
                    final Timer timer_opponent = new Timer();
                    timer_opponent.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    opponent_count_down_distance = opponent_count_down_distance - 160;
                                    distance_field_opponent.setText(String.format(Language.get(R.string.guess_result_away), GeoMath.getConvertedDistance(opponent_count_down_distance, Player.getDistanceUnit())));
                                    // Ends the same way as the own countdown; a skip tap ends both
                                    // timers at their next tick.
                                    if (opponent_count_down_distance <= final_opponent_distance_in_km || resultIsAborted == true) {
                                        timer_opponent.cancel();
                                        distance_field_opponent.setText(String.format(Language.get(R.string.guess_result_away), GeoMath.getConvertedDistance(final_opponent_distance_in_km, Player.getDistanceUnit())));
                                        if (final_opponent_distance_in_km < own_distance_in_km) {
                                            continueWithDistanceBouncing("opponent");
                                        }
                                    }
                                }
                            });
                        }
                    }, 0, 20);
                }
            }
        };
        if (resultIsAborted == true) return;
        Animation.delayed(delayBetweenNameAndDistance, r2);
    }

    /**
     * Pulses the distance of the closer player, or both on a tie, for 800 ms, and after the same
     * 800 ms moves on to the scores and turn grid. who is compared with equals, so only "self",
     * "opponent" and "both" animate anything, yet the scores follow in every case.
     */
    private void continueWithDistanceBouncing(String who) {
        if (resultIsAborted == true) return;
        if (who.equals("self") || who.equals("both")) {
            YoYo.with(Techniques.Pulse).duration(durationDistanceBounce).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).playOn(findViewById(R.id.own_distance));
        }
        if (who.equals("opponent") || who.equals("both")) {
            YoYo.with(Techniques.Pulse).duration(durationDistanceBounce).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).playOn(findViewById(R.id.opponent_distance));
        }

        Runnable r = new Runnable() {
            public void run() {
                continueWithScoreAndHintAnimation();
            }
        };
        if (resultIsAborted == true) return;
        Animation.delayed(durationDistanceBounce, r);
    }

    /**
     * Bounces the score text in over 1000 ms; when that ends, shows both hint counts, fades in all
     * 30 turn cells with their containers over 1000 ms, and from each loop pass schedules a 1000
     * ms flash of the own cell before getCurrentOwnTurnNr. The flash's end sets resultIsAborted,
     * marking the versus reveal complete so the next tap moves on.
     */
    private void continueWithScoreAndHintAnimation() {
        if (resultIsAborted == true) return;
        TextView scoreText = (TextView) findViewById(R.id.both_scores);
        YoYo.with(Techniques.BounceInUp).duration(durationScoreAndHintFade).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                findViewById(R.id.both_scores).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (resultIsAborted == true) return;
                //Show small games and hints
                findViewById(R.id.own_hint_icon).setVisibility(View.VISIBLE);
                findViewById(R.id.own_hints).setVisibility(View.VISIBLE);
                findViewById(R.id.opponent_hint_icon).setVisibility(View.VISIBLE);
                findViewById(R.id.opponent_hints).setVisibility(View.VISIBLE);
                // All 15 turns of both players fade in together; there is no stagger between
                // cells.
                for (int g = 1; g <= 15; g++) {
                    if (resultIsAborted == true) return;
                    final int own_game = thisActivity.getResources().getIdentifier("own_game_" + String.valueOf(g), "id", thisActivity.getPackageName());
                    YoYo.with(Techniques.FadeIn).duration(durationGamesFade).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            findViewById(own_game).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(findViewById(own_game));

                    final int own_game_container = thisActivity.getResources().getIdentifier("own_game_" + String.valueOf(g) + "_container", "id", thisActivity.getPackageName());
                    YoYo.with(Techniques.FadeIn).duration(durationGamesFade).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            findViewById(own_game_container).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(findViewById(own_game_container));

                    final int opponent_game = thisActivity.getResources().getIdentifier("opponent_game_" + String.valueOf(g), "id", thisActivity.getPackageName());
                    YoYo.with(Techniques.FadeIn).duration(durationGamesFade).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            findViewById(opponent_game).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(findViewById(opponent_game));

                    final int opponent_game_container = thisActivity.getResources().getIdentifier("opponent_game_" + String.valueOf(g) + "_container", "id", thisActivity.getPackageName());
                    YoYo.with(Techniques.FadeIn).duration(durationGamesFade).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            findViewById(opponent_game_container).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(findViewById(opponent_game_container));

                    Runnable r3 = new Runnable() {
                        public void run() {
                            if (resultIsAborted == true) return;
                            int game = thisActivity.getResources().getIdentifier("own_game_" + String.valueOf(currentVersusGame.getCurrentOwnTurnNr() - 1), "id", thisActivity.getPackageName());
                            YoYo.with(Techniques.Flash).duration(durationFlashGame).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    findViewById(game).setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    resultIsAborted = true;
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            }).playOn(findViewById(game));
                        }
                    };
                    if (resultIsAborted == true) return;
                    Animation.delayed(durationFlashGame, r3);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).playOn(scoreText);

    }

    private void continueWithRatingAnimation() {
        TextView rating_text = (TextView) findViewById(R.id.rating_text);
        int scoreChange = currentGame.getScoreChange();
        Techniques myTechnique = Techniques.Pulse;
        if (scoreChange >= 2) myTechnique = Techniques.Landing;
        if (scoreChange >= 4) myTechnique = Techniques.Bounce;
        if (scoreChange >= 5) myTechnique = Techniques.Swing;
        if (scoreChange >= 6) myTechnique = Techniques.Shake;
        if (scoreChange >= 8) myTechnique = Techniques.RubberBand;
        if (scoreChange >= 9) myTechnique = Techniques.BounceIn;
        if (scoreChange >= 10) myTechnique = Techniques.Tada;
        if (resultIsAborted == true) return;
        YoYo.with(myTechnique).duration(durationRatingText).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                rating_text.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(rating_text);

        Runnable r2 = new Runnable() {
            public void run() {
                if (resultIsAborted == true) return;
                YoYo.with(Techniques.FadeIn).duration(durationScoreText).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        findViewById(R.id.score_change_text).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        continueWithBonusHint();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(findViewById(R.id.score_change_text));
            }
        };
        if (resultIsAborted == true) return;
        Animation.delayed(delayBetweenRatingAndScore, r2);
    }

    /**
     * When the round earned a hint, the icon bounces in after 1 ms, bonus_hint_text_2 fades in at
     * 500 ms and bonus_hint_text_1 at 900 ms; the last step sets resultIsAborted to mark the
     * single-player reveal as done. Without a bonus the flag is set at once.
     */
    private void continueWithBonusHint() {
        if (currentGame.getHintChange() >= 1) {
            Runnable r3 = new Runnable() {
                public void run() {
                    if (resultIsAborted == true) return;
                    YoYo.with(Techniques.BounceInUp).duration(durationBonusHintIcon).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            findViewById(R.id.bonus_hint_icon).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(findViewById(R.id.bonus_hint_icon));
                }
            };
            if (resultIsAborted == true) return;
            Animation.delayed(delayBetweenScoreAndBonusHintIcon, r3);

            Runnable r4 = new Runnable() {
                public void run() {
                    if (resultIsAborted == true) return;
                    YoYo.with(Techniques.FadeIn).duration(durationFirstBonusText).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            findViewById(R.id.bonus_hint_text_2).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(findViewById(R.id.bonus_hint_text_2));
                }
            };
            if (resultIsAborted == true) return;
            Animation.delayed(delayBetweenHintIconAndFirstBonusText, r4);

            Runnable r5 = new Runnable() {
                public void run() {
                    if (resultIsAborted == true) return;
                    YoYo.with(Techniques.FadeIn).duration(durationSecondBonusText).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            findViewById(R.id.bonus_hint_text_1).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(findViewById(R.id.bonus_hint_text_1));
                    // Set right after the final fade starts, so the following tap goes on to
                    // rank-up or the next game instead of skipping.
                    resultIsAborted = true;
                }
            };
            if (resultIsAborted == true) return;
            Animation.delayed(delayBetweenHintIconAndSecondBonusText, r5);
        }
        else {
            resultIsAborted = true;
        }
    }

    /**
     * Rank-up screen: hides the result card, drops the heading in over 1000 ms, fades in the new
     * rank after 2500 ms and fires three rounds of fireworks at 1000, 1200 and 1400 ms. The new
     * rank step sets rankUpIsAborted, so the tap after it opens the next game.
     */
    private void continueWithRankUpScreen() {
        //Clear normal screen
        findViewById(R.id.rotatedPicture).clearAnimation();
        findViewById(R.id.rotatedPicture).setVisibility(View.GONE);
        findViewById(R.id.city).setVisibility(View.GONE);
        findViewById(R.id.country).setVisibility(View.GONE);
        findViewById(R.id.distance).setVisibility(View.GONE);
        findViewById(R.id.rating_text).setVisibility(View.GONE);
        findViewById(R.id.score_change_text).setVisibility(View.GONE);
        findViewById(R.id.bonus_hint_icon).setVisibility(View.GONE);
        findViewById(R.id.bonus_hint_text_1).setVisibility(View.GONE);
        findViewById(R.id.bonus_hint_text_2).setVisibility(View.GONE);

        // A skip tap that came before this point leaves only the cleared card; the skip handler
        // shows the two texts itself.
        if (rankUpIsAborted == true) return;

        YoYo.with(Techniques.DropOut).duration(durationRankUp).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                findViewById(R.id.rank_up_text).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(findViewById(R.id.rank_up_text));

        Runnable r6 = new Runnable() {
            public void run() {
                if (rankUpIsAborted == true) return;
                YoYo.with(Techniques.FadeIn).duration(durationNewRank).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        findViewById(R.id.new_rank_text).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(findViewById(R.id.new_rank_text));
                rankUpIsAborted = true;
            }
        };

        if (rankUpIsAborted == true) return;
        Animation.delayed(delayBetweenRankUpAndNewRank, r6);

        Runnable r7 = new Runnable() {
            public void run() {
                if (rankUpIsAborted == true) return;

                TextView rank_up_text = (TextView) findViewById(R.id.rank_up_text);

                // ParticleSystem takes the activity, the maximum particle count, the drawable, the
                // particle lifetime in ms and the id of the view to draw into; oneShot then emits
                // 50 particles from the rank-up text, once in green and once in white.
                ParticleSystem firework = new ParticleSystem(thisActivity, 100, R.drawable.star_green, 1500, R.id.fireworks);
                firework.setScaleRange(0.7f, 1.3f);
                firework.setSpeedRange(0.08f, 0.2f);
                firework.setRotationSpeedRange(90, 180);
                firework.setFadeOut(500, new AccelerateInterpolator());
                firework.oneShot(rank_up_text, 50);

                ParticleSystem secondFirework = new ParticleSystem(thisActivity, 100, R.drawable.star_white, 1500, R.id.fireworks);
                secondFirework.setScaleRange(0.7f, 1.3f);
                secondFirework.setSpeedRange(0.08f, 0.2f);
                secondFirework.setRotationSpeedRange(90, 180);
                secondFirework.setFadeOut(500, new AccelerateInterpolator());
                secondFirework.oneShot(rank_up_text, 50);
            }
        };
        if (rankUpIsAborted == true) return;
        // The same runnable is queued three times, 200 ms apart, and each run checks
        // rankUpIsAborted, so a skip tap cancels the rounds not yet fired.
        Animation.delayed(delayBetweenRankUpAndFirework, r7);
        Animation.delayed(delayBetweenRankUpAndFirework + 200, r7);
        Animation.delayed(delayBetweenRankUpAndFirework + 400, r7);
    }

    /**
     * Versus counterpart of the rank-up screen, reusing its two text views: a finished round shows
     * a waiting message in smaller type with a 95 dp bottom margin, while a win, loss or draw
     * shows the score against the opponent's name. The heading animation depends on the outcome;
     * the second line follows after 2500 ms on a win and 1000 ms otherwise, and only a win gets
     * fireworks.
     */
    private void continueWithMatchSplash() {
        //Clear normal screen
        findViewById(R.id.rotatedPicture).clearAnimation();
        findViewById(R.id.rotatedPicture).setVisibility(View.GONE);
        findViewById(R.id.city).setVisibility(View.GONE);
        findViewById(R.id.country).setVisibility(View.GONE);
        findViewById(R.id.versus_box).setVisibility(View.GONE);

        TextView rank_up_text = (TextView) findViewById(R.id.rank_up_text);
        TextView new_rank_text = (TextView) findViewById(R.id.new_rank_text);

        Techniques myTechnique = Techniques.FadeIn;
        // A winner value outside the four cases keeps FadeIn and the texts already in the layout.
        switch (currentVersusGame.getWinner()) {
            case VersusGame.NO_WINNER: //round
                rank_up_text.setText("ROUND DONE");
                new_rank_text.setText("Wait for opponent");
                myTechnique = Techniques.BounceIn;
                rank_up_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
                new_rank_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                final float scale = getResources().getDisplayMetrics().density;
                // The margins are copied from the current params and wrapped into new
                // RelativeLayout params; 95 dp is converted with the density, e.g. 285 px at
                // density 3.
                ViewGroup.MarginLayoutParams defaultMargins = new ViewGroup.MarginLayoutParams(rank_up_text.getLayoutParams());
                defaultMargins.setMargins(0, 0, 0, (int)(95 * scale));
                RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(defaultMargins);
                rank_up_text.setLayoutParams(relParams);
                break;
            case VersusGame.OWN_WIN: //own win
                rank_up_text.setText("YOU WON");
                new_rank_text.setText(String.valueOf(currentVersusGame.getOwnScore()) + ":" + String.valueOf(currentVersusGame.getOpponentScore()) + " against " + currentVersusGame.getOpponentName());
                myTechnique = Techniques.Tada;
                rank_up_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
                new_rank_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                break;
            case VersusGame.OPPONENT_WIN: //opponent win
                rank_up_text.setText("YOU LOST");
                new_rank_text.setText(String.valueOf(currentVersusGame.getOwnScore()) + ":" + String.valueOf(currentVersusGame.getOpponentScore()) + " against " + currentVersusGame.getOpponentName());
                myTechnique = Techniques.SlideInDown;
                rank_up_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
                new_rank_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                break;
            case VersusGame.DRAW: //draw
                rank_up_text.setText("DRAW");
                new_rank_text.setText(String.valueOf(currentVersusGame.getOwnScore()) + ":" + String.valueOf(currentVersusGame.getOpponentScore()) + " against " + currentVersusGame.getOpponentName());
                myTechnique = Techniques.ZoomInUp;
                rank_up_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
                new_rank_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                break;
        }

        if (rankUpIsAborted == true) return;

        YoYo.with(myTechnique).duration(durationRankUp).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                findViewById(R.id.rank_up_text).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(findViewById(R.id.rank_up_text));

        Runnable r6 = new Runnable() {
            public void run() {
                if (rankUpIsAborted == true) return;
                YoYo.with(Techniques.FadeIn).duration(durationNewRank).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        findViewById(R.id.new_rank_text).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(findViewById(R.id.new_rank_text));
                rankUpIsAborted = true;
            }
        };

        if (rankUpIsAborted == true) return;
        Animation.delayed(currentVersusGame.getWinner()==VersusGame.OWN_WIN?delayBetweenRankUpAndNewRank:delayBetweenRankUpAndFirework, r6);

        Runnable r7 = new Runnable() {
            public void run() {
                if (rankUpIsAborted == true) return;

                TextView rank_up_text = (TextView) findViewById(R.id.rank_up_text);

                ParticleSystem firework = new ParticleSystem(thisActivity, 100, R.drawable.star_green, 1500, R.id.fireworks);
                firework.setScaleRange(0.7f, 1.3f);
                firework.setSpeedRange(0.08f, 0.2f);
                firework.setRotationSpeedRange(90, 180);
                firework.setFadeOut(500, new AccelerateInterpolator());
                firework.oneShot(rank_up_text, 50);

                ParticleSystem secondFirework = new ParticleSystem(thisActivity, 100, R.drawable.star_white, 1500, R.id.fireworks);
                secondFirework.setScaleRange(0.7f, 1.3f);
                secondFirework.setSpeedRange(0.08f, 0.2f);
                secondFirework.setRotationSpeedRange(90, 180);
                secondFirework.setFadeOut(500, new AccelerateInterpolator());
                secondFirework.oneShot(rank_up_text, 50);
            }
        };
        if (currentVersusGame.getWinner()==VersusGame.OWN_WIN) {
            if (rankUpIsAborted == true) return;
            Animation.delayed(delayBetweenRankUpAndFirework, r7);
            Animation.delayed(delayBetweenRankUpAndFirework + 200, r7);
            Animation.delayed(delayBetweenRankUpAndFirework + 400, r7);
        }
    }

    /**
     * Leaves the round: players without a completed introduction go to registration step 1; in
     * versus mode the activity restarts for the same match only when it is the player's turn and
     * finishes in every case; in single-player mode a preloaded game opens at once, otherwise a
     * non-cancelable progress dialog stays up while BackgroundNewGame fetches one.
     */
    private void continueWithNextGame(){
        //Switch screens
        if (Player.introductionIsCompleted()==false) {
            AppControl.switchToActivity(thisActivity,ActivityRegistrationStep1.class,true,2,null);
            finish();
        }
        else {
            if (versusGameID > 0) {
                // When it is not the player's turn the match view just closes, without opening
                // another screen.
                if (currentVersusGame.isOwnTurn())
                    AppControl.switchToActivity(thisActivity, ActivityGuess.class, false, 2, String.valueOf(versusGameID));
                finish();
            } else {
                if (Player.isSingleplayerGameAvailable()) {
                    AppControl.switchToActivity(thisActivity, ActivityGuess.class, false, 2, null);
                    finish();
                } else {
                    final ProgressDialog progress;
                    progress = new ProgressDialog(thisActivity, R.style.ProgressDialogTheme);
                    progress.setCancelable(false);
                    progress.setTitle(Language.get(R.string.tab_main_load_new_game_title));
                    progress.setMessage(Language.get(R.string.tab_main_load_new_game));
                    progress.show();
                    BackgroundNewGame backgroundNewGame = new BackgroundNewGame(thisActivity);
                    backgroundNewGame.execute(progress);
                }
            }
        }
    }

    /**
     * Shows a finished or waiting versus match without a guessing step: hides the controls,
     * disables taps on the result layout, fills and shows the versus card, and loads turn 1 unless
     * its own state is 'u'. Called from onMapReady because a loaded turn places markers on the
     * map.
     */
    private void showMatchResults() {
        //Clear buttons
        findViewById(R.id.button_bar).setVisibility(View.GONE);
        findViewById(R.id.marginDragbarMap).setVisibility(View.GONE);
        findViewById(R.id.dragbar).setVisibility(View.GONE);

        findViewById(R.id.result_layout).setVisibility(View.VISIBLE);

        // Marks the reveal as done so the location listeners move the camera instead of forwarding
        // taps.
        resultIsAborted = true;

        //Ignore taps on the result layout
        findViewById(R.id.result_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        setVersusGameDetails();
        findViewById(R.id.own_name).setVisibility(View.VISIBLE);
        findViewById(R.id.opponent_name).setVisibility(View.VISIBLE);
        findViewById(R.id.both_scores).setVisibility(View.VISIBLE);
        findViewById(R.id.own_hint_icon).setVisibility(View.VISIBLE);
        findViewById(R.id.own_hints).setVisibility(View.VISIBLE);
        findViewById(R.id.opponent_hint_icon).setVisibility(View.VISIBLE);
        findViewById(R.id.opponent_hints).setVisibility(View.VISIBLE);

        for (int g = 1; g <= 15; g++) {

            int game = thisActivity.getResources().getIdentifier("own_game_" + String.valueOf(g), "id", thisActivity.getPackageName());
            findViewById(game).setVisibility(View.VISIBLE);
            int game_container = thisActivity.getResources().getIdentifier("own_game_" + String.valueOf(g) + "_container", "id", thisActivity.getPackageName());
            findViewById(game_container).setVisibility(View.VISIBLE);

            game = thisActivity.getResources().getIdentifier("opponent_game_" + String.valueOf(g), "id", thisActivity.getPackageName());
            findViewById(game).setVisibility(View.VISIBLE);
            game_container = thisActivity.getResources().getIdentifier("opponent_game_" + String.valueOf(g) + "_container", "id", thisActivity.getPackageName());
            findViewById(game_container).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.versus_box).setVisibility(View.VISIBLE);

        //Load the first turn by default unless it is still unused
        if (currentVersusGame.getOwnTurns().substring(0,1).equals("u")==false) {
            findViewById(R.id.load_turn_spinner).setVisibility(View.VISIBLE);
            registerLocationChanger();
            lastFlashingTurn = YoYo.with(Techniques.Flash).duration(durationFlashGame*3).repeat(android.view.animation.Animation.INFINITE).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).playOn(findViewById(R.id.own_game_1));
            // Set before the request, just like a tap on a cell, so the turn-1 reply is accepted
            // unless the player taps another turn first.
            awaitingResponseForTurnID = 1;
            BackgroundGetVersusGameTurn backgroundGetVersusGameTurn = new BackgroundGetVersusGameTurn(thisActivity);
            backgroundGetVersusGameTurn.execute(
                    String.valueOf(versusGameID),
                    String.valueOf(1)
            );
        }
    }

    /**
     * Stores the map and, for results-only versus matches, goes to showMatchResults; otherwise
     * installs the marker and map tap handlers that place the guess pin. Map gestures start
     * disabled; in the guessing case the panel listener turns them on when the panel expands.
     */
    @Override
    public void onMapReady(GoogleMap myGoogleMap) {
        googleMap = myGoogleMap;

        googleMap.getUiSettings().setAllGesturesEnabled(false);

        if (versusGameID > 0 && (currentVersusGame.getWinner()>VersusGame.NO_WINNER || currentVersusGame.isOwnTurn()==false)) {
            showMatchResults();
        } else {
            //Add listener to each marker
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                // Tapping a hint pin makes it the guess: all hint pins reappear, the tapped one
                // hides and a guess pin is placed at its position. Returning true suppresses the
                // map's default info window and camera move.
                public boolean onMarkerClick(Marker clickedMarker) {
                    if (guessIsSubmitted != true) {
                        if (hintMarker != null) {
                            for (int i = 0; i < hintMarker.size(); i++) {
                                hintMarker.get(i).setVisible(true);
                            }
                            clickedMarker.setVisible(false);
                            if (guessMarker != null) {
                                guessMarker.remove();
                            }
                            guessMarker = googleMap.addMarker(new MarkerOptions()
                                    .position(clickedMarker.getPosition())
                                    .flat(true)
                                    .visible(true)
                                    .icon(BitmapDescriptorFactory.fromBitmap(guessMarkerBitmap))
                            );
                        }
                        showSubmitButton();
                    }
                    // Consume the event so the default marker behaviour does not occur
                    return true;
                }
            });

            //onMapClick, move guessMarker
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    LinearLayout buttonBar = (LinearLayout) findViewById(R.id.button_bar);
                    // continueWithMapAnimations hides the button bar, so after a submit a map tap
                    // during the camera flight opens the result screen early; flightIsAborted
                    // keeps that to one call.
                    if (flightIsAborted != true && buttonBar.getVisibility() == View.GONE) {
                        flightIsAborted = true;
                        continueWithResultScreen();
                    } else {
                        SlidingUpPanelLayout mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
                        if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                        } else {
                            if (guessIsSubmitted != true) {
                                if (guessMarker != null) {
                                    guessMarker.remove();
                                }
                                if (hintMarker != null) {
                                    for (int i = 0; i < hintMarker.size(); i++) {
                                        hintMarker.get(i).setVisible(true);
                                    }
                                }
                                // The old pin is removed before the new one is added, so at most
                                // one guess pin is on the map.
                                guessMarker = googleMap.addMarker(new MarkerOptions()
                                        .position(point)
                                        .flat(true)
                                        .visible(false)
                                        .icon(BitmapDescriptorFactory.fromBitmap(guessMarkerBitmap))
                                );
                                Animation.dropPinEffect(guessMarker, googleMap);
                                showSubmitButton();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Splits the button bar when the first pin is placed: the submit button starts at width 0 and,
     * over 500 ms, the hint button resizes to a third of its current width and the submit button
     * to two thirds, using integer division. Example: a 900 px hint button becomes 300 px and the
     * submit button 600 px; 1000 px gives 333 and 666. Runs only while the submit button is GONE.
     */
    private void showSubmitButton() {
        final LinearLayout hintButton = (LinearLayout) findViewById(R.id.hint_button);
        final ImageView pinItButton = (ImageView) findViewById(R.id.pin_it_button);
        if (pinItButton.getVisibility() == View.GONE) {
            pinItButton.getLayoutParams().width = 0;
            pinItButton.requestLayout();
            final TextView hint_text = (TextView) findViewById(R.id.hint_text);
            hint_text.setTypeface(hint_text.getTypeface(), Typeface.BOLD);
            hint_text.setText("");

            AnimationSet s = new AnimationSet( true );
            s.setFillEnabled(true);
            long duration = 500;

            AnimationResize a = new AnimationResize(hintButton,
                    hintButton.getWidth() / 3, false);
            a.setDuration(duration);

            AnimationResize b = new AnimationResize(pinItButton,
                    hintButton.getWidth() / 3 * 2, false);
            b.setDuration(duration);

            s.addAnimation(a);
            s.addAnimation(b);

            findViewById(R.id.button_bar).startAnimation(s);

            // The count appears once the 500 ms resize is over; until then the label stays empty.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    hint_text.setText(String.valueOf(versusGameID>0?currentVersusGame.getOwnHints():Player.getHints()));
                }
            }, duration);
        }
    }

    /**
     * Undoes a hint request that failed: clears both hint flags, stops the pulse and restores the
     * label, showing the bare count when the submit button is visible and the long label
     * otherwise.
     */
    private void resetHintButton() {
        awaitHintConfirmation = false;
        hintShown = false;
        if (pulseHintIcon != null) pulseHintIcon.stop(true);
        final ImageView hint_icon = (ImageView) findViewById(R.id.hint_icon);
        hint_icon.clearAnimation();
        final ImageView pinItButton = (ImageView) findViewById(R.id.pin_it_button);
        final TextView hint_text = (TextView) findViewById(R.id.hint_text);
        if (pinItButton.getVisibility() == View.VISIBLE) {
            hint_text.setText(String.valueOf(versusGameID>0?currentVersusGame.getOwnHints():Player.getHints()));
        } else {
            hint_text.setText(Language.get(R.string.guess_hint_large) + " (" + String.valueOf(versusGameID>0?currentVersusGame.getOwnHints():Player.getHints()) + ")");
        }
        hint_text.setVisibility(View.VISIBLE);
    }

    /**
     * Runs the default back handling first, then either sends players without a completed
     * introduction to the splash screen or finishes with a slide-right transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (Player.introductionIsCompleted() == false) {
            AppControl.switchToActivity(thisActivity, ActivitySplash.class, true, 3, null);
            finish();
        } else {
            thisActivity.finish();
            thisActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    //BACKGROUND TASKS

    private static class BackgroundGetVersusGameTurn extends AsyncTask<String, Void, String> {
        // Weak references will still allow the Activity to be garbage-collected
        private int turnNr;
        private final WeakReference<ActivityGuess> activityReference;
        private Game game = null;

        /**
         * Loads one versus turn for the detail card; the activity is held only weakly, so the task
         * neither keeps it alive nor touches it once it is gone.
         */
        BackgroundGetVersusGameTurn(ActivityGuess context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... args) {
            String error = "";
            // turnNr is recorded before the call so onPostExecute can compare it with
            // awaitingResponseForTurnID even when the request fails.
            turnNr = Integer.valueOf(args[1]);
            try {
                game = API.getVersusGameTurn(args[0],args[1]);
            } catch (APIException e) {
                error = e.getMessage();
            } catch (NotLoggedInException e) {
                ActivityGuess activity = activityReference.get();
                if (activity != null) {
                    AppControl.switchToLogin(activity);
                    activity.finish();
                }
            }
            return error;
        }

        @Override
        protected void onPostExecute(final String errorMsg) {
            ActivityGuess activity = activityReference.get();
            // The activity may have been collected, be finishing or be destroyed by the time the
            // reply arrives; in each case nothing on screen is touched.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            } else {
                // A reply for any turn other than the one tapped last is dropped, because the
                // spinner and the flash now belong to the newer request.
                if (awaitingResponseForTurnID != turnNr) return;
                if (errorMsg.isEmpty()) {
                    ((ImageView) activity.findViewById(R.id.rotatedPicture)).setImageBitmap(game.getPicWithWindow());
                    ((TextView) activity.findViewById(R.id.city)).setText(game.getCity());
                    ((TextView) activity.findViewById(R.id.country)).setText(game.getCountry());

                    //Calculate differential distance
                    TextView ownDistance = ((TextView) activity.findViewById(R.id.own_distance));
                    int own_distance_in_km = (int) GeoMath.distance(game.getGuessedLatitude(), game.getGuessedLongitude(), game.getLatitude(), game.getLongitude(), "K");
                    ownDistance.setText(String.format(Language.get(R.string.guess_result_away), GeoMath.getConvertedDistance(own_distance_in_km, Player.getDistanceUnit())));
                    TextView opponentDistance = ((TextView) activity.findViewById(R.id.opponent_distance));
                    if (game.getOpponentGuessedLongitude() == 0 && game.getOpponentGuessedLatitude() == 0) {
                        opponentDistance.setText("Not played yet");
                    } else {
                        int opponent_distance_in_km = (int) GeoMath.distance(game.getOpponentGuessedLatitude(), game.getOpponentGuessedLongitude(), game.getLatitude(), game.getLongitude(), "K");
                        opponentDistance.setText(String.format(Language.get(R.string.guess_result_away), GeoMath.getConvertedDistance(opponent_distance_in_km, Player.getDistanceUnit())));
                    }

                    // Updates the static camera targets used by the listeners from
                    // registerLocationChanger.
                    correctLatLng = new LatLng(game.getLatitude(), game.getLongitude());
                    ownLatLng = new LatLng(game.getGuessedLatitude(), game.getGuessedLongitude());
                    opponentLatLng = new LatLng(game.getOpponentGuessedLatitude(), game.getOpponentGuessedLongitude());

                    activity.findViewById(R.id.load_turn_spinner).setVisibility(View.GONE);
                    activity.findViewById(R.id.rotatedPicture).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.city).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.country).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.own_distance).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.opponent_distance).setVisibility(View.VISIBLE);

                    // Replaces the previous pins so only the loaded turn's markers are on the map;
                    // with no opponent guess no gray pin is added and opponentLatLng is cleared.
                    if (correctMarker != null) correctMarker.remove();
                    if (guessMarker != null) guessMarker.remove();
                    if (opponentMarker != null) opponentMarker.remove();
                    correctMarker = googleMap.addMarker(new MarkerOptions()
                            .position(correctLatLng)
                            .flat(true)
                            .visible(true)
                            .icon(BitmapDescriptorFactory.fromBitmap(correctMarkerBitmap))
                    );
                    guessMarker = googleMap.addMarker(new MarkerOptions()
                            .position(ownLatLng)
                            .flat(true)
                            .visible(true)
                            .icon(BitmapDescriptorFactory.fromBitmap(guessMarkerBitmap))
                    );
                    if (game.getOpponentGuessedLongitude() == 0 && game.getOpponentGuessedLatitude() == 0) {
                        opponentLatLng = null;
                    } else {
                        opponentMarker = googleMap.addMarker(new MarkerOptions()
                                .position(opponentLatLng)
                                .flat(true)
                                .visible(true)
                                .icon(BitmapDescriptorFactory.fromBitmap(opponentMarkerBitmap))
                        );
                    }

                    // The camera flies to the loaded turn's answer with the same 2000 ms, zoom 5
                    // move used after a submit.
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(correctLatLng)
                            .bearing(0)
                            .zoom(5)
                            .build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
                } else {
                    // On failure the endless flash on the tapped cell stops and the spinner hides;
                    // the card details stay hidden until another turn loads.
                    if (activity.lastFlashingTurn!=null){
                        activity.lastFlashingTurn.stop();
                    }
                    activity.findViewById(R.id.load_turn_spinner).setVisibility(View.GONE);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                    dialog.setTitle("Error")
                            .setMessage(errorMsg)
                            .setIcon(android.R.drawable.ic_delete)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Requests hints for the current round and draws them as yellow pins. The activity is held
     * only weakly, and failures come back as the returned string, with "noHintsLeftException"
     * standing for an empty hint balance.
     */
    private static class BackgroundGetHint extends AsyncTask<String, Void, String> {
        private final WeakReference<ActivityGuess> activityReference;

        BackgroundGetHint(ActivityGuess context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... args) {
            String error = "";
            try {
                API.getHint(args[0], args[1]);
            } catch (APIException e) {
                error = e.getMessage();
            } catch (NotLoggedInException e) {
                ActivityGuess activity = activityReference.get();
                if (activity != null) {
                    AppControl.switchToLogin(activity);
                    activity.finish();
                }
            } catch (NoHintsLeftException e) {
                // A fixed marker string lets onPostExecute tell an empty hint balance apart from a
                // server message.
                error = "noHintsLeftException";
            }
            return error;
        }

        @Override
        protected void onPostExecute(final String errorMsg) {
            final ActivityGuess activity = activityReference.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            } else {
                if (errorMsg.isEmpty()) {
                    // The hint message fades in over 500 ms, a quarter of 2000; the runnable
                    // queued 2000 ms after this call fades it out over another 500 ms and then
                    // hides it.
                    YoYo.with(Techniques.FadeIn).duration(hintMessageDuration/4).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            activity.findViewById(R.id.hint_layout).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(activity.findViewById(R.id.hint_layout));

                    Animation.delayed(hintMessageDuration, new Runnable() {
                        public void run() {
                            YoYo.with(Techniques.FadeOut).duration(hintMessageDuration/4).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    activity.findViewById(R.id.hint_layout).setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            }).playOn(activity.findViewById(R.id.hint_layout));
                        }
                    });

                    // Hint positions come from the game Player holds now rather than from
                    // currentGame, as two lists matched by index, so the latitude list needs at
                    // least as many entries as the longitude list. Each pin is added invisible and
                    // dropped 200 ms after the previous one. Example: three hints drop at 0, 200
                    // and 400 ms.
                    hintMarker = new ArrayList<>();
                    ArrayList<Double> hintLongitude;
                    ArrayList<Double> hintLatitude;
                    if (activity.versusGameID>0) {
                        hintLongitude = Player.getCurrentVersusGame().getHintLongitudes();
                        hintLatitude = Player.getCurrentVersusGame().getHintLatitudes();
                    } else {
                        hintLongitude = Player.getCurrentSinglePlayerGame().getHintLongitudes();
                        hintLatitude = Player.getCurrentSinglePlayerGame().getHintLatitudes();
                    }
                    int delay = 0;
                    for (int i = 0; i < hintLongitude.size(); i++) {
                        LatLng currentHintLatLng = new LatLng(hintLatitude.get(i), hintLongitude.get(i));
                        final Marker currentHintMarker = googleMap.addMarker(new MarkerOptions()
                                .position(currentHintLatLng)
                                .flat(true)
                                .visible(false)
                                .icon(BitmapDescriptorFactory.fromBitmap(hintMarkerBitmap))
                        );
                        hintMarker.add(currentHintMarker);
                        Animation.delayed(delay, new Runnable() {
                            public void run() {
                                Animation.dropPinEffect(currentHintMarker, googleMap);
                            }
                        });
                        delay += 200;
                    }
                } else {
                    // Both branches reset the hint button first, so it works again; versus mode
                    // only explains the missing hints, while single-player offers a refill dialog.
                    if (errorMsg.equals("noHintsLeftException")) {
                        activity.resetHintButton();
                        if (activity.versusGameID > 0) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                            dialog.setTitle("Error")
                                    .setMessage(Language.get(R.string.guess_no_hints_versus))
                                    .setIcon(android.R.drawable.ic_delete)
                                    .setCancelable(true)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    })
                                    .show();
                        } else {
                            //Ask user for a quick refill
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                            builder.setTitle(Language.get(R.string.guess_title_info));
                            builder.setMessage(Language.get(R.string.guess_no_hints));
                            builder.setIcon(R.drawable.lifesaver);
                            builder.setCancelable(true);
                            builder.setPositiveButton("Sure!",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            // The shop tab of the home screen is opened for the refill.
                                            AppControl.setNextTab(TabController.TAB_SHOP);
                                            AppControl.switchToActivity(activity, ActivityHome.class, true, 1, null);
                                            activity.finish();
                                        }
                                    });

                            builder.setNegativeButton("I'm okay",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } else {
                        activity.resetHintButton();
                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                        dialog.setTitle("Error")
                                .setMessage(errorMsg)
                                .setIcon(android.R.drawable.ic_delete)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                                .show();
                    }
                }
            }
        }
    }

    /**
     * Fetches a new single-player game when none was preloaded and opens it in a fresh
     * ActivityGuess. The progress dialog passed in is dismissed at the end of doInBackground,
     * after both success and failure.
     */
    private static class BackgroundNewGame extends AsyncTask<ProgressDialog, Void, String> {
        // Weak references will still allow the Activity to be garbage-collected
        private final WeakReference<ActivityGuess> activityReference;

        BackgroundNewGame(ActivityGuess context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(ProgressDialog... args) {
            String error = "";
            try {
                API.newSinglePlayerGame();
            } catch (APIException e) {
                error = e.getMessage();
            } catch (NotLoggedInException e) {
                args[0].dismiss();
                ActivityGuess activity = activityReference.get();
                if (activity != null) {
                    AppControl.switchToLogin(activity);
                    activity.finish();
                }
            }
            args[0].dismiss();
            return error;
        }

        @Override
        protected void onPostExecute(final String errorMsg) {
            ActivityGuess activity = activityReference.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            } else {
                if (errorMsg.isEmpty()) {
                    // The new game is shown by a fresh instance of this activity, and this
                    // instance finishes.
                    AppControl.switchToActivity(activity,ActivityGuess.class,false,2,null);
                    activity.finish();
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                    dialog.setTitle("Error")
                            .setMessage(errorMsg)
                            .setIcon(android.R.drawable.ic_delete)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The dialog cannot be cancelled, and its only button ends the
                                    // process with System.exit(0).
                                    System.exit(0);
                                }
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Second step of a versus submit: reloads the match by id after BackgroundSubmitGuess
     * succeeded, then takes the refreshed game from Player into currentVersusGame and starts
     * continueWithMapAnimations. The submit spinner, left visible by BackgroundSubmitGuess in
     * versus mode, is hidden here on both outcomes.
     */
    private static class BackgroundGetVersusGame extends AsyncTask<String, Void, String> {
        // Weak references will still allow the Activity to be garbage-collected
        private final WeakReference<ActivityGuess> activityReference;

        BackgroundGetVersusGame(ActivityGuess context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... args) {
            String error = "";
            try {
                API.getVersusGame(args[0]);
            } catch (APIException e) {
                error = e.getMessage();
            } catch (NotLoggedInException e) {
                ActivityGuess activity = activityReference.get();
                if (activity != null) {
                    AppControl.switchToLogin(activity);
                    activity.finish();
                }
            }
            return error;
        }

        @Override
        protected void onPostExecute(final String errorMsg) {
            ActivityGuess activity = activityReference.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            } else {
                ProgressBar pinItButtonSpinner = (ProgressBar) activity.findViewById(R.id.pin_it_button_spinner);
                pinItButtonSpinner.setVisibility(View.GONE);
                if (errorMsg.isEmpty()) {
                    //Load new versus game stats
                    activity.currentVersusGame = Player.getCurrentVersusGame();

                    //Continue with standard flow
                    activity.continueWithMapAnimations();

                } else {
                    //Reallow user interactions
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    ImageView pinItButton = (ImageView) activity.findViewById(R.id.pin_it_button);
                    pinItButton.setImageResource(R.drawable.answer_button);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                    dialog.setTitle("Error")
                            .setMessage(errorMsg)
                            .setIcon(android.R.drawable.ic_delete)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Sends the guess and routes the result: single-player goes straight to
     * continueWithMapAnimations, versus first reloads the match with BackgroundGetVersusGame. The
     * arguments are the current game id and versus id in versus mode, empty strings otherwise.
     */
    private static class BackgroundSubmitGuess extends AsyncTask<String, Void, String> {
        // Weak references will still allow the Activity to be garbage-collected
        private final WeakReference<ActivityGuess> activityReference;

        BackgroundSubmitGuess(ActivityGuess context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... args) {
            //Send new guess to server
            String error = "";
            try {
                API.submitGuess(args[0], args[1]);
            } catch (APIException e) {
                error = e.getMessage();
            } catch (NotLoggedInException e) {
                ActivityGuess activity = activityReference.get();
                if (activity != null) {
                    AppControl.switchToLogin(activity);
                    activity.finish();
                }
            }
            return error;
        }

        @Override
        protected void onPostExecute(final String errorMsg) {
            ActivityGuess activity = activityReference.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            } else {
                // In versus mode the spinner stays until BackgroundGetVersusGame finishes, so the
                // button shows progress through both requests.
                if (activity.versusGameID == 0) {
                    ProgressBar pinItButtonSpinner = (ProgressBar) activity.findViewById(R.id.pin_it_button_spinner);
                    pinItButtonSpinner.setVisibility(View.GONE);
                }
                if (errorMsg.isEmpty()) {
                    if (activity.versusGameID > 0) {
                        //Request the updated versus game
                        BackgroundGetVersusGame backgroundGetVersusGame = new BackgroundGetVersusGame(activity);
                        backgroundGetVersusGame.execute(
                                String.valueOf(activity.versusGameID)
                        );
                    } else {
                        activity.continueWithMapAnimations();
                    }
                } else {
                    // Any error restores the button and touch input so the guess can be submitted
                    // again; the pin stays where it was placed.
                    ProgressBar pinItButtonSpinner = (ProgressBar) activity.findViewById(R.id.pin_it_button_spinner);
                    pinItButtonSpinner.setVisibility(View.GONE);
                    //Reallow user interactions
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    ImageView pinItButton = (ImageView) activity.findViewById(R.id.pin_it_button);
                    pinItButton.setImageResource(R.drawable.answer_button);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                    dialog.setTitle("Error")
                            .setMessage(errorMsg)
                            .setIcon(android.R.drawable.ic_delete)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Fetches the next single-player game while the current result is shown. Errors, including a
     * missing login, are dropped and onPostExecute does nothing, so continueWithNextGame checks
     * Player.isSingleplayerGameAvailable and falls back to BackgroundNewGame when needed.
     */
    private static class BackgroundPreloadNextGame extends AsyncTask<Void, Void, String> {
        // Weak references will still allow the Activity to be garbage-collected
        private final WeakReference<ActivityGuess> activityReference;

        BackgroundPreloadNextGame(ActivityGuess context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... args) {
            String error = "";
            try {
                API.newSinglePlayerGame();
            } catch (APIException e) {
                error = e.getMessage();
            } catch (NotLoggedInException e) {
                //Ignored while preloading
            }
            return error;
        }

        @Override
        protected void onPostExecute(final String errorMsg) {
            //Do nothing
        }
    }

}
