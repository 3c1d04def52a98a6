/*
 * Shows the repeater list as the main screen and rebuilds its adapter from local Repeaters data
 * when the location moves more than 300 metres, the search text changes, the request toggle is
 * tapped or a child screen reports changes. The refresh item starts a network synchronization
 * chained through data-object handlers, where each success starts the next step and any failure
 * re-enables the reload item and shows an alert. When the chain ends it posts notifications for
 * small batches of new repeaters and QSOs. Location comes from the network and GPS providers
 * through one shared listener, or from coordinates or a locator typed into the QTH dialog, which
 * unregisters that listener. Tapping a row opens the repeater view, and a row's button opens a
 * quick QSO dialog that inserts a QSO record.
 */
package com.calteto.reps;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calteto.reps.data.Countries;
import com.calteto.reps.data.DataHandlerInterface;
import com.calteto.reps.data.QSOLists;
import com.calteto.reps.data.QSOListsItem;
import com.calteto.reps.data.QSOs;
import com.calteto.reps.data.Repeaters;
import com.calteto.reps.data.RepeatersItem;
import com.calteto.reps.data.RepeatersItemAdapter;
import com.calteto.reps.data.RequestList;
import com.calteto.reps.data.Requests;
import com.calteto.reps.data.UserDB;
import com.calteto.reps.jham.RepsLocation;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Local user record; a non-empty PIN from it is required to add a repeater, and it decides
     * whether a sync begins by pushing local changes or by fetching repeaters.
     */
    UserDB userDB;
    TextView tvHeader;
    ListView lvView;
    /**
     * Next notification id, reset to 0 before each batch and post-incremented per notification; it
     * doubles as the PendingIntent request code.
     */
    int iIdNotify;
    /**
     * Whether the device has GPS hardware, read once in onCreate; when true, GPS being off
     * triggers the settings prompt even if network location is on.
     */
    boolean bIsGPSExist;


    /**
     * Request codes matched in onActivityResult; the repeater view and the repeater editor both
     * use 1, so both results go through the same isChanged and isChangedRequests checks.
     */
    int VIEWREP_FORM_REQUESTID = 1;
    int PRESET_FORM_REQUESTID = 2;
    int CHECKLOCATION_FORM_REQUESTID = 3;

    /**
     * Both are null until onCreateOptionsMenu assigns them; itemReload is disabled while a sync
     * runs and re-enabled by whichever step ends it.
     */
    MenuItem itemReload, itemRequest;

    /**
     * Replaced with a new instance on every rebuild, and each instance gets the current
     * orientation, screen layout and row-button listener before it is attached.
     */
    RepeatersItemAdapter adapter;
    TextView emptyText;
    NotificationCompat.Builder mBuilder;
    NotificationManagerCompat nm;

    private PackageManager packageManager;

    public ProgressDialog progressDialog;

    /**
     * Provider states from the last checkLocationProviderEnabled call; the QTH dialog reuses them
     * to decide which providers to re-register, so they can lag behind the live settings.
     */
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);


        userDB = new UserDB(getApplicationContext());

        nm = NotificationManagerCompat.from(this);

        // SG.Init comes before every other SG call in this activity, including the screen-view
        // call that follows.
        SG.Init(getApplicationContext());

        SG.sendScreenView(getApplicationContext(), this.getClass().getSimpleName());

        // mgr must be set before checkLocationProviderEnabled runs at the end of onCreate, which
        // dereferences it.
        mgr = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        packageManager = getPackageManager();

        // Whether GPS hardware is present doesn't change while the app runs, so a single check is
        // enough.
        bIsGPSExist = packageManager
                .hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);


        tvHeader = (TextView) findViewById(R.id.tvHeader_qso_activity);
        lvView = (ListView) findViewById(R.id.lvView);
        emptyText = (TextView) findViewById(R.id.tvEmptyMainMenu);
        // A ListView shows its empty view when the adapter is null or has no rows, so
        // fillRepeaters can report an empty store just by setting this view's text.
        lvView.setEmptyView(emptyText);
        // Fills the list from local data before any location is known; the location listener
        // refills it when a fix arrives.
        fillRepeaters();

        lvView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                SG.sendHitEvents(getApplicationContext(),getClass().getSimpleName(),"View","Click for View Repeater","by User");
                view.setSelected(true);

                Intent intent = new Intent(getApplicationContext(), RepeaterViewActivity.class);
                // The item is read from the list's current adapter at the clicked position, so the
                // extras match the row on screen even after the adapter was replaced; RepID,
                // Latitude and Longitude form the same trio the notifications send.
                intent.putExtra("RepID", ((RepeatersItem) lvView.getAdapter().getItem(position)).Id);
                intent.putExtra("Latitude", ((RepeatersItem) lvView.getAdapter().getItem(position)).sLatitude);
                intent.putExtra("Longitude", ((RepeatersItem) lvView.getAdapter().getItem(position)).sLongitude);
                // Started for a result so that onActivityResult can reload or rebuild when the
                // repeater or its requests changed.
                startActivityForResult(intent, VIEWREP_FORM_REQUESTID);

            }

        });


        // One listener is shared by every provider registration in this class, so a single
        // removeUpdates call stops network and GPS updates together.
        onLocationChange = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                // When SG.getLocation() is null, any fix is passed to SG.setLocation and refills
                // the list; otherwise only a fix more than 300 metres away does, since distanceTo
                // returns metres, so a move of 250 m keeps the current list.
                if (SG.getLocation() == null) {
                    SG.setLocation(location);
                    fillRepeaters();
                } else if (SG.getLocation().distanceTo(location) > 300) {
                    SG.setLocation(location);
                    fillRepeaters();
                }
            }

            // Provider on and off events are ignored; provider state is re-read only by
            // checkLocationProviderEnabled.
            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        // Runs last, after onLocationChange is assigned, because it may register that listener
        // straight away.
        checkLocationProviderEnabled();

    }

    /**
     * Rebuilds the list from the local Repeaters store, which is opened for the duration and
     * closed in finally even when an exception is thrown. An empty store only sets the empty-view
     * text and sets no adapter, and any exception is passed to SG.sendException instead of
     * propagating.
     */
    private void fillRepeaters() {

        Repeaters repeaters = new Repeaters(this);
        repeaters.open();
        try {

            if (repeaters.getCount() == 0) {
                emptyText.setText(getString(R.string.MainActivity_fillRepeaters_emptyText));
            } else {
                adapter = repeaters.getAllRepeatersItemAdapter(this);

                if (adapter != null) {
                    // Orientation and screen layout are copied into each new adapter, because the
                    // rebuild creates a fresh instance that has neither.
                    adapter.orientation = getOrientation();
                    adapter.screenlayout = getResolution();
                    // A row button reports its repeater id, which opens the quick QSO dialog for
                    // that repeater.
                    adapter.setHandlerListener(new BtnClickListener() {
                        @Override
                        public void onBtnClick(int iRepeaterID) {
                            qsoAlertDialog(iRepeaterID);
                        }
                    });
                    adapter.notifyDataSetChanged();
                    lvView.setAdapter(adapter);
                }
            }
        } catch (Exception e) {
            // The stack frame at index 2 supplies the method name and line number sent along with
            // the exception text.
            SG.sendException(this, this.getClass().getSimpleName(), this.getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() + "\n" + e.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()), true);
        } finally {
            repeaters.close();
        }
    }

    @Override
    public void onResume() {
        Logger.WriteLog("onResume called");
        // If the request toggle is on when the screen resumes, the flag is cleared, the list is
        // rebuilt and the request item's visibility is re-checked, so the toggle doesn't persist
        // across leaving the screen.
        if (SG.bFilteringNotFixRequestList) {
            SG.bFilteringNotFixRequestList = false;
            filterData();
            checkRequestsList();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }   //onStart

    @Override
    public void onStop() {
        super.onStop();
    }   //onStop

    @Override
    public void onPause() {
        super.onPause();
    }   //onPause

    @Override
    public void onDestroy() {

        // Unregisters the shared listener so the location service stops calling into this
        // activity, and clears mgr so a repeated call skips the block.
        if (mgr != null) {
            mgr.removeUpdates(onLocationChange);
            mgr = null;
        }

        // dismiss releases the dialog window along with the activity; hide runs first only while
        // it is showing.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.hide();
            }
            progressDialog.dismiss();
        }

        super.onDestroy();
    }   //onDestroy

    /**
     * Set in onCreate; every provider registration and removal in this class goes through it.
     */
    private LocationManager mgr = null;

    /**
     * Assigned in onCreate before any provider registration uses it.
     */
    private LocationListener onLocationChange = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu_form, menu);

        //***begin SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The action view of the search item is cast to the support SearchView, and
        // setSearchableInfo links it to this activity's searchable configuration through
        // getComponentName.
        final MenuItem searchItem = menu.findItem(R.id.main_action_search);
        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Each change of query text is written to SG.sFilteredRepeatersString before
            // filterData rebuilds the list; returning false in both callbacks leaves the
            // SearchView's default handling in place.
            public boolean onQueryTextChange(String query) {

                SG.sFilteredRepeatersString = query;

                filterData();

                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
        });
        //***end SearchView

        itemRequest = menu.findItem(R.id.main_action_request);
        // Toggles SG.bFilteringNotFixRequestList and swaps the icon to match, so one tap sets the
        // flag and shows the cancel icon and a second tap restores both; the list is then refilled
        // through fillRepeaters.
        itemRequest.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (!SG.bFilteringNotFixRequestList) {
                    itemRequest.setIcon(getResources().getDrawable(R.drawable.ic_action_request_cancel));
                    SG.bFilteringNotFixRequestList = true;
                } else {
                    itemRequest.setIcon(getResources().getDrawable(R.drawable.ic_action_request));
                    SG.bFilteringNotFixRequestList = false;
                }
                fillRepeaters();
                return false;
            }
        });
        // Runs only after itemRequest is assigned, because it sets that item's visibility.
        checkRequestsList();

        // Kept so reloadData can disable it during a sync and the sync handlers can re-enable it.
        itemReload = menu.findItem(R.id.main_action_refresh);

        return (true);
    }   //onCreateOptionsMenu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }   //onPrepareOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean bReturn = true;
        int id = item.getItemId();

        // Settings opens AuthenticationActivity without waiting for a result.
        if (id == R.id.main_action_settings) {
            Intent intent = new Intent(getApplicationContext(), AuthenticationActivity.class);
            startActivity(intent);
        } else if (id == R.id.main_action_add_repeater) {

            // A null PIN and an empty PIN are treated alike: adding a repeater then shows a
            // non-cancelable alert with one dismiss button, and no activity starts.
            if(userDB.getPin() != null && userDB.getPin().length() > 0){
                Intent intent = new Intent(getApplicationContext(), RepeaterEditActivity.class);
                // The editor reuses VIEWREP_FORM_REQUESTID, so its result goes through the same
                // isChanged handling as the repeater view.
                startActivityForResult(intent, VIEWREP_FORM_REQUESTID);
            }else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.MainActivity_lonOptionsItemSelected_AlertDialog_Title))
                        .setMessage(getString(R.string.MainActivity_lonOptionsItemSelected_AlertDialog_Message))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.MainActivity_lonOptionsItemSelected_AlertDialog_NegativeButton),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();


            }
        } else if (id == R.id.main_action_refresh) {

            SG.sendHitEvents(getApplicationContext(),getClass().getSimpleName(),"DataExchange","Full synchronize data","by User");

            // Starts the same synchronization chain that onClickRefresh starts.
            reloadData();

        } else if (id == R.id.main_presets) {
            Intent intent = new Intent(getApplicationContext(), PresetsActivity.class);
            startActivityForResult(intent, PRESET_FORM_REQUESTID);
        } else if (id == R.id.main_action_qth) {
            qthAlertDialog();


        } else {
            // Unknown items go to the superclass, and its result is returned.
            bReturn = super.onOptionsItemSelected(item);
        }


        return bReturn;
    }//onOptionsItemSelected

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The request code, RESULT_OK and non-null data are all checked before extras are read;
        // getBoolean returns false for a missing key, so a result without isChanged triggers no
        // reload.
        if (requestCode == VIEWREP_FORM_REQUESTID && resultCode == RESULT_OK && data != null) {
            boolean bIsChanged = data.getExtras().getBoolean("isChanged");
            if (bIsChanged) {
                // A changed repeater triggers a full network reload, not just a local rebuild.
                onClickRefresh(null);
            }

            boolean bIsChangedRequests = data.getExtras().getBoolean("isChangedRequests");
            if (bIsChangedRequests) {
                // Changed requests re-check the request item's visibility and rebuild the list
                // from local data without contacting the network.
                checkRequestsList();
                filterData();
            }

        }

        if (requestCode == PRESET_FORM_REQUESTID && resultCode == RESULT_OK && data != null) {
            // The presets screen reports isNeedRefresh, and only a true value rebuilds the list.
            boolean bIsChanged = data.getExtras().getBoolean("isNeedRefresh");

            if (bIsChanged) {
                filterData();
            }
        }

        if (requestCode == CHECKLOCATION_FORM_REQUESTID) {
            // Returning from the location settings screen re-reads the providers whatever the
            // result code, and may show the prompt again if the needed providers are still off.
            checkLocationProviderEnabled();
        }
    }    //onActivityResult


    /**
     * The View parameter lets this act as an XML click handler; it is ignored, and
     * onActivityResult passes null.
     */
    public void onClickRefresh(View v) {

        reloadData();

    }   //onClickRefresh

    /**
     * Sets the empty text first, so an empty result shows the filter message, then builds a new
     * adapter through getAllRepeatersItemAdapter with the application context. It is used after a
     * search change, a request change, a presets change and on resume.
     */
    private void filterData() {

        Repeaters repeaters = new Repeaters(getApplicationContext());

        emptyText.setText(getString(R.string.MainActivity_filterData_emptyText_text));

        adapter = repeaters.getAllRepeatersItemAdapter(getApplicationContext());
        if (adapter != null) {
            adapter.orientation = getOrientation();
            adapter.screenlayout = getResolution();
            adapter.setHandlerListener(new BtnClickListener() {
                @Override
                public void onBtnClick(int iRepeaterID) {
                    qsoAlertDialog(iRepeaterID);
                }
            });
            lvView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }//private void filterData

    /**
     * Sets up a handler for each of six data objects, then makes one starting call; from there
     * each success handler starts the next step. Without stored countries only the countries fetch
     * runs; with countries and a PIN the chain pushes the request list, QSOs and requests, then
     * fetches repeaters, the request list, QSO lists and countries. With countries and no PIN it
     * starts at the repeaters fetch. A failure stops the chain where it happens.
     */
    private void reloadData() {


        // Captured by the countries handler, which subtracts it from its own time to measure the
        // whole sync in milliseconds.
        final Date dtStart = new Date();

        // Clears the request toggle flag before syncing; the request-list success handler also
        // resets the icon to match.
        SG.bFilteringNotFixRequestList = false;

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.mainactivity_reloaddata_progressdialog_caption));
        progressDialog.setMessage(getString(R.string.mainactivity_reloaddata_progressdialog_message));
        progressDialog.setMax(1);
        progressDialog.setProgress(1);

        progressDialog.setCancelable(false);

        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Stays disabled until a step fails or the countries step runs, so the menu item can't
        // start a second chain while this one runs.
        itemReload.setEnabled(false);

        // All six are final so the anonymous handlers below can reach one another; each handler
        // calls the next object's getFromNet or pushToNet.
        final Repeaters repeaters = new Repeaters(getApplicationContext());
        final QSOs qsos = new QSOs(getApplicationContext());
        final QSOLists qsoLists = new QSOLists(getApplicationContext());
        final Requests requests = new Requests(getApplicationContext());
        final RequestList requestlist = new RequestList(getApplicationContext());
        final Countries countries = new Countries(getApplicationContext());

        // Each handler starts the next step of the synchronization when its step succeeds
        requestlist.setHandlerListener(new DataHandlerInterface() {
            @Override
            public void onHandleGetDATA(boolean bError, String sError) {
                // On success the request icon returns to its normal drawable, the item's
                // visibility is re-checked and QSO lists are fetched for every repeater id now
                // stored.
                if (bError) {
                    itemReload.setEnabled(true);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(getString(R.string.MainActivity_requestlist_setHandlerListener_onHandleGetDATA_AlertDialog_Title))
                            .setMessage(getString(R.string.MainActivity_requestlist_setHandlerListener_onHandleGetDATA_AlertDialog_Message) + sError)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.MainActivity_requestlist_setHandlerListener_onHandleGetDATA_AlertDialog_NegativeButton),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();


                } else {
                    itemRequest.setIcon(getResources().getDrawable(R.drawable.ic_action_request));
                    checkRequestsList();
                    // The ids are read after the repeaters fetch, so the QSO lists also cover
                    // repeaters that this sync just added.
                    qsoLists.setAllRepeaterIDs(repeaters.getAllRepeaterIDs());
                    qsoLists.getFromNet(MainActivity.this);
                }
            }

            @Override
            public void onHandlePushDATA(boolean bError, String sError) {
                // Pushing the request list is the first step when a PIN is set; on success local
                // QSOs are pushed next.
                if (bError) {
                    itemReload.setEnabled(true);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(getString(R.string.MainActivity_requestlist_setHandlerListener_onHandlePushDATA_AlertDialog_Title))
                            .setMessage(getString(R.string.MainActivity_requestlist_setHandlerListener_onHandlePushDATA_AlertDialog_Message) + sError)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.MainActivity_requestlist_setHandlerListener_onHandlePushDATA_AlertDialog_NegativeButton),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    qsos.pushToNet(MainActivity.this);
                }
            }
        });

        // Only push results move the chain forward for QSOs; a successful push hands over to
        // pushing requests.
        qsos.setHandlerListener(new DataHandlerInterface() {
            @Override
            public void onHandleGetDATA(boolean bError, String sError) {

            }

            @Override
            public void onHandlePushDATA(boolean bError, String sError) {
                if (bError) {
                    itemReload.setEnabled(true);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(getString(R.string.MainActivity_qsos_setHandlerListener_onHandlePushDATA_AlertDialog_Title))
                            .setMessage(getString(R.string.MainActivity_qsos_setHandlerListener_onHandlePushDATA_AlertDialog_Message) + sError)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.MainActivity_qsos_setHandlerListener_onHandlePushDATA_AlertDialog_NegativeButton),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    requests.pushToNet(MainActivity.this);
                }
            }
        });

        requests.setHandlerListener(new DataHandlerInterface() {
            @Override
            public void onHandleGetDATA(boolean bError, String sError) {

            }

            @Override
            public void onHandlePushDATA(boolean bError, String sError) {
                // Pushing requests is the last push step; on success the chain switches to
                // fetching, starting with repeaters.
                if (bError) {
                    itemReload.setEnabled(true);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(getString(R.string.MainActivity_requests_setHandlerListener_onHandlePushDATA_AlertDialog_Title))
                            .setMessage(getString(R.string.MainActivity_requests_setHandlerListener_onHandlePushDATA_AlertDialog_Message) + sError)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.MainActivity_requests_setHandlerListener_onHandlePushDATA_AlertDialog_Message_NegativeButton),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    repeaters.getFromNet(MainActivity.this);
                }
            }
        });

        repeaters.setHandlerListener(new DataHandlerInterface() {
            @Override
            public void onHandleGetDATA(boolean bError, String sError) {

                // After the repeaters fetch the list is rebuilt at once from the new data, before
                // the remaining steps run, and then the request list is fetched. If the rebuild
                // throws, the reload item is re-enabled, the progress dialog hidden, the exception
                // passed to SG.sendException, and the chain stops.
                try {
                    if (bError) {
                        itemReload.setEnabled(true);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(getString(R.string.MainActivity_repeaters_setHandlerListener_onHandleGetDATA_AlertDialog_Title))
                                .setMessage(getString(R.string.MainActivity_repeaters_setHandlerListener_onHandleGetDATA_AlertDialog_Message) + sError)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.MainActivity_repeaters_setHandlerListener_onHandleGetDATA_AlertDialog_NegativeButton),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        adapter = repeaters.getAllRepeatersItemAdapter(MainActivity.this.getApplicationContext());
                        if (adapter != null) {
                            adapter.orientation = getOrientation();
                            adapter.screenlayout = getResolution();
                            adapter.setHandlerListener(new BtnClickListener() {
                                @Override
                                public void onBtnClick(int iRepeaterID) {
                                    qsoAlertDialog(iRepeaterID);
                                }
                            });
                            lvView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();

                        }
                        requestlist.getFromNet(MainActivity.this);


                    }
                } catch (Exception e) {
                    itemReload.setEnabled(true);
                    progressDialog.hide();

                    SG.sendException(getApplicationContext(), this.getClass().getSimpleName(), this.getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() + "\n" + e.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()), true);

                }
            }

            @Override
            public void onHandlePushDATA(boolean bError, String sError) {

            }
        });


        qsoLists.setHandlerListener(new DataHandlerInterface() {
            @Override
            public void onHandleGetDATA(boolean bError, String sError) {
                // QSO lists are fetched for the ids set in the request-list handler; success moves
                // on to countries, the final step.
                if (bError) {
                    itemReload.setEnabled(true);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(getString(R.string.MainActivity_qsolist_setHandlerListener_onHandleGetDATA_AlertDialog_Title))
                            .setMessage(getString(R.string.MainActivity_qsolist_setHandlerListener_onHandleGetDATA_AlertDialog_Message) + sError)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.MainActivity_qsolist_setHandlerListener_onHandleGetDATA_AlertDialog_NegativeButton),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    countries.getFromNet(MainActivity.this);
                }
            }


            @Override
            public void onHandlePushDATA(boolean bError, String sError) {

            }
        });

        countries.setHandlerListener(new DataHandlerInterface() {
            @Override
            public void onHandleGetDATA(boolean bError, String sError) {

                // Countries ends every path, whether reached at the end of the chain or started
                // alone when no countries were stored, so the reload item is re-enabled before the
                // error check.
                itemReload.setEnabled(true);

                if (bError) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(getString(R.string.MainActivity_countries_setHandlerListener_onHandleGetDATA_AlertDialog_Title))
                            .setMessage(getString(R.string.MainActivity_countries_setHandlerListener_onHandleGetDATA_AlertDialog_Message) + sError)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.MainActivity_countries_setHandlerListener_onHandleGetDATA_AlertDialog_NegativeButton),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    // Returning here skips the timing event and the notifications after a failure.
                    return;
                }

                Date dtEnd = new Date();
                // Elapsed time in milliseconds: a start of 10000 ms and an end of 13500 ms give
                // lDiff 3500, which goes out with the timing event.
                long lDiff = dtEnd.getTime() - dtStart.getTime();


                SG.sendTimeout(getApplicationContext(), this.getClass().getSimpleName(), "Full time measure", lDiff, "Full time of load data from server", "MainActivity");


                // With no repeaters stored after the sync, the presets screen opens with
                // SelectedTab 1 and no notifications are posted.
                if (repeaters.getCount() == 0) {
                    Intent intent = new Intent(getApplicationContext(), PresetsActivity.class);
                    intent.putExtra("SelectedTab", 1);
                    startActivityForResult(intent, PRESET_FORM_REQUESTID);
                } else {
                    // Ids restart at 0 and earlier notifications are cancelled, so each sync's
                    // notifications replace those of the last one.
                    iIdNotify = 0;
                    nm.cancelAll();
                    // Each batch is posted only when it has fewer than 7 items, so 6 new repeaters
                    // post 6 notifications and 7 post none; repeaters and QSOs are checked
                    // separately, and the QSO ids continue after the repeater ids.
                    if (repeaters.newRepeatersItemList.size() < 7) {
                        sendNewRepeatersNotif(repeaters.newRepeatersItemList);
                    }
                    if (qsoLists.newQSOsItemList.size() < 7) {
                        sendNewQSOsNotif(qsoLists.newQSOsItemList);
                    }

                }

            }

            @Override
            public void onHandlePushDATA(boolean bError, String sError) {

            }
        });
        // Picks where the chain starts: countries alone when none are stored, otherwise pushing
        // when a PIN is set, or fetching repeaters when it isn't.
        if (countries.getCount() > 0) {
            if (userDB.getPin() != null && userDB.getPin().length() > 0) {
                requestlist.pushToNet(this);
            } else {
                repeaters.getFromNet(this);
            }
        } else {
            countries.getFromNet(this);
        }

    }

    /**
     * Notification send new Repeaters to User
     */
    private void sendNewRepeatersNotif(List<RepeatersItem> lsRepeatersItems) {
        // Posts one notification per repeater and nothing for a null or empty list or when
        // SG.isbSkipNewRepeatersNotify() returns true; exceptions are passed to SG.sendException,
        // not thrown.
        try {
            if (lsRepeatersItems != null && lsRepeatersItems.size() > 0) {
                if (!SG.isbSkipNewRepeatersNotify()) {

                    Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.notification_icon);


                    for (RepeatersItem item : lsRepeatersItems) {
                        Intent intent = new Intent(getApplicationContext(), RepeaterViewActivity.class);
                        intent.putExtra("RepID", item.Id);
                        intent.putExtra("Latitude", item.sLatitude);
                        intent.putExtra("Longitude", item.sLongitude);
                        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent
                        // with the same request code, so using the notification id as the code
                        // keeps each item's RepID and coordinates apart.
                        PendingIntent pIntent = PendingIntent.getActivity(this, iIdNotify, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification notif = null;
                        notif = new NotificationCompat.Builder(this)
                                .addAction(R.drawable.notification_icon, getString(R.string.MainActivity_sendNewRepeatersNotif_caption), pIntent)
                                .setContentTitle(getString(R.string.MainActivity_sendNewRepeatersNotif_caption))
                                .setContentText(String.format(getString(R.string.MainActivity_sendNewRepeatersNotif_Message), item.sRepeater_Callsign))
                                .setSmallIcon(R.drawable.notification_icon).build();

                        // Post-increment: the notification takes the same id as its
                        // PendingIntent's request code, and the next item gets the next number.
                        nm.notify(iIdNotify++, notif);
                    }
                }
            }

        } catch (Exception e) {
            SG.sendException(this, this.getClass().getSimpleName(), this.getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() + "\n" + e.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()), true);
        }
    }

    /**
     * Grouped form: a summary under group_key_messages carrying the count, then one child per
     * repeater in the same group. The summary takes an id first, so with iIdNotify at 0 and 3
     * items the summary is 0 and the children are 1 to 3.
     */
    private void sendNewRepeatersNotifGroup(List<RepeatersItem> lsRepeatersItems) {
        try {
            if (lsRepeatersItems != null && lsRepeatersItems.size() > 0) {
                if (!SG.isbSkipNewRepeatersNotify()) {

                    Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.notification_icon);

                    Notification summarynotif = new NotificationCompat.Builder(getApplicationContext()).setContentTitle("New Repeaters added")
                            .setContentText(String.format("%s repeaters was added", lsRepeatersItems.size())).setSmallIcon(R.drawable.notification_icon)
                            .setLargeIcon(icon).setGroup("group_key_messages").setGroupSummary(true).build();
                    nm.notify(iIdNotify++, summarynotif);

                    for (RepeatersItem item : lsRepeatersItems) {
                        Intent intent = new Intent(getApplicationContext(), RepeaterViewActivity.class);
                        intent.putExtra("RepID", item.Id);
                        intent.putExtra("Latitude", item.sLatitude);
                        intent.putExtra("Longitude", item.sLongitude);
                        PendingIntent pIntent = PendingIntent.getActivity(this, iIdNotify, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification notif = null;
                        notif = new NotificationCompat.Builder(this)
                                .addAction(R.drawable.notification_icon, getString(R.string.MainActivity_sendNewRepeatersNotif_caption), pIntent)
                                .setContentTitle(getString(R.string.MainActivity_sendNewRepeatersNotif_caption))
                                .setContentText(String.format(getString(R.string.MainActivity_sendNewRepeatersNotif_Message), item.sRepeater_Callsign))
                                .setSmallIcon(R.drawable.notification_icon).setGroup("group_key_messages").build();
                        nm.notify(iIdNotify++, notif);
                    }
                }
            }

        } catch (Exception e) {
            SG.sendException(this, this.getClass().getSimpleName(), this.getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() + "\n" + e.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()), true);
        }
    }

    /**
     * Notification send new QSOs to user
     */
    private void sendNewQSOsNotif(List<QSOListsItem> lsQSOsItems) {
        // Posts one notification per QSO, built with the platform Notification constructor and
        // setLatestEventInfo. It has no try/catch: Integer.valueOf throws NumberFormatException
        // for a non-numeric sRepeaterid or Id, and that exception reaches the caller.
        if (lsQSOsItems != null) {
            if (!SG.isbSkipNewQSOsNotify()) {
                Repeaters repeaters = new Repeaters(this);
                for (QSOListsItem item : lsQSOsItems) {
                    Intent intent = new Intent(getApplicationContext(), RepeaterViewActivity.class);
                    // Adds a QSOID extra to the RepID, Latitude and Longitude trio used by the
                    // repeater notifications.
                    intent.putExtra("RepID", Integer.valueOf(item.sRepeaterid));
                    intent.putExtra("QSOID", Integer.valueOf(item.Id));
                    // The repeater's own position: the QSO tab measures distances from it.
                    RepeatersItem repeater = repeaters.getByID(Integer.valueOf(item.sRepeaterid));
                    intent.putExtra("Latitude", repeater.sLatitude);
                    intent.putExtra("Longitude", repeater.sLongitude);
                    PendingIntent pIntent = PendingIntent.getActivity(this, iIdNotify, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Notification notif = null;

                    notif = new Notification(R.drawable.ic_tab_qso,
                            getString(R.string.MainActivity_sendNewQSOsNotif_caption),
                            System.currentTimeMillis());
                    notif.setLatestEventInfo(this, getString(R.string.MainActivity_sendNewQSOsNotif_caption), String.format(getString(R.string.MainActivity_sendNewQSOsNotif_Message), item.sCallsign), pIntent);
                    // FLAG_AUTO_CANCEL removes the notification once the user taps it.
                    notif.flags |= Notification.FLAG_AUTO_CANCEL;

                    nm.notify(iIdNotify++, notif);
                }
            }
        }
    }

    /**
     * Grouped QSO form that uses the same group key as sendNewRepeatersNotifGroup. Only null is
     * checked, so an empty list still posts a summary with a count of 0.
     */
    private void sendNewQSOsNotifGroup(List<QSOListsItem> lsQSOsItems) {
        if (lsQSOsItems != null) {
            if (!SG.isbSkipNewQSOsNotify()) {

                Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.notification_icon);

                Notification summarynotif = new NotificationCompat.Builder(getApplicationContext()).setContentTitle("New QSOs added")
                        .setContentText(String.format("%s QSOs was added", lsQSOsItems.size())).setSmallIcon(R.drawable.notification_icon)
                        .setLargeIcon(icon).setGroup("group_key_messages").setGroupSummary(true).build();
                nm.notify(iIdNotify++, summarynotif);

                Repeaters repeaters = new Repeaters(this);
                for (QSOListsItem item : lsQSOsItems) {
                    Intent intent = new Intent(getApplicationContext(), RepeaterViewActivity.class);
                    intent.putExtra("RepID", Integer.valueOf(item.sRepeaterid));
                    intent.putExtra("QSOID", Integer.valueOf(item.Id));
                    // The repeater's own position: the QSO tab measures distances from it.
                    RepeatersItem repeater = repeaters.getByID(Integer.valueOf(item.sRepeaterid));
                    intent.putExtra("Latitude", repeater.sLatitude);
                    intent.putExtra("Longitude", repeater.sLongitude);
                    PendingIntent pIntent = PendingIntent.getActivity(this, iIdNotify, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Notification notif = null;
                    notif = new NotificationCompat.Builder(this)
                            .addAction(R.drawable.ic_tab_qso, getString(R.string.MainActivity_sendNewQSOsNotif_caption), pIntent)
                            .setContentTitle(getString(R.string.MainActivity_sendNewQSOsNotif_caption))
                            .setContentText(String.format(getString(R.string.MainActivity_sendNewQSOsNotif_Message), item.sCallsign))
                            .setSmallIcon(R.drawable.ic_tab_qso).setGroup("group_key_messages").build();

                    nm.notify(iIdNotify++, notif);
                }
            }
        }
    }

    //QTHAlertDialog
    private void qthAlertDialog() {
        // Lets the user replace the location by typing coordinates or a Maidenhead locator. A
        // valid Positive stops provider updates and passes the typed location to SG.setLocation,
        // so later fixes don't replace it. Too-short input and Cancel re-register the providers
        // that were enabled at the last check.
        LayoutInflater inflater = this.getLayoutInflater();

        SG.sendScreenView(getApplicationContext(), "QTHAlertDialog");

        View dialoglayout = inflater.inflate(R.layout.qth_alertdialog, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(dialoglayout);

        TextView tvCurrent = (TextView) dialoglayout.findViewById(R.id.tvCurrent);
        if (SG.getLocation() != null) {
            tvCurrent.setVisibility(View.VISIBLE);
            // Significant-digit pattern with 6 to 9 digits, so 37.6 shows as 37.6000 and
            // 55.123456789 as 55.1234568.
            DecimalFormat df = new DecimalFormat("@@@@@@###");
            // Shows the current position as latitude, longitude and the locator that
            // RepsLocation.toMaidenhead computes from them.
            String sMessage = getString(R.string.MainActivity_qthAlertDialog_tvCurrent_Message) + "Lat : " + df.format(SG.getLocation().getLatitude()) + "\nLong: " + df.format(SG.getLocation().getLongitude()) + "\nQTH : " + RepsLocation.toMaidenhead(SG.getLocation().getLatitude(), SG.getLocation().getLongitude());
            tvCurrent.setText(sMessage);
        } else {
            // Hidden when no location is known yet, leaving just the input fields.
            tvCurrent.setVisibility(View.GONE);
        }


        alertDialog.setTitle(getString(R.string.MainActivity_qthAlertDialog_alertDialog_Title));
        alertDialog.setMessage(getString(R.string.MainActivity_qthAlertDialog_alertDialog_Message));

        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

        alertDialog.setPositiveButton(getString(R.string.MainActivity_qthAlertDialog_alertDialog_PositiveButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        EditText etLatitude_qth = (EditText) dialoglayout.findViewById(R.id.etLatitude_qth);
                        EditText etLongitude_qth = (EditText) dialoglayout.findViewById(R.id.etLongitude_qth);
                        EditText etQTH_qth = (EditText) dialoglayout.findViewById(R.id.etQTH_qth);

                        // Accepts input when the QTH field has at least 6 characters, or both
                        // latitude and longitude have at least 6 characters, e.g. "55.755" (6
                        // chars) passes but "55.75" does not.
                        if (etQTH_qth.getText().length() >= 6 || (etLatitude_qth.getText().length() >= 6 && etLongitude_qth.getText().length() >= 6)) {

                            // The listener is removed before the typed location is applied, so no
                            // later fix can overwrite it.
                            mgr.removeUpdates(onLocationChange);

                            Location targetLocation = new Location("");//provider name is unecessary
                            // The coordinates are used when both fields have at least 6
                            // characters, or the QTH has fewer than 6; otherwise the QTH locator
                            // is used. Double.valueOf throws NumberFormatException on text that is
                            // not a number.
                            if (etLatitude_qth.getText().length() >= 6 && etLongitude_qth.getText().length() >= 6 || etQTH_qth.getText().length() < 6) {
                                targetLocation.setLatitude(Double.valueOf(etLatitude_qth.getText().toString()));
                                targetLocation.setLongitude(Double.valueOf(etLongitude_qth.getText().toString()));
                            } else {
                                // The locator text is parsed by RepsLocation, and toDegrees gives
                                // decimal degrees for the Location.
                                RepsLocation repsLocation = new RepsLocation(etQTH_qth.getText().toString());

                                targetLocation.setLatitude(repsLocation.getLatitude().toDegrees());
                                targetLocation.setLongitude(repsLocation.getLongitude().toDegrees());
                            }

                            SG.setLocation(targetLocation);
                            // Refills the list around the new location right away, without waiting
                            // for the 300 m check in the listener.
                            fillRepeaters();
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.MainActivity_qthAlertDialog_alertDialog_setPositiveButton_Toast_Message_setcoordinates), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.MainActivity_qthAlertDialog_alertDialog_setPositiveButton_Toast_Message_notsetcoordinates), Toast.LENGTH_LONG).show();

                            // Re-registers with wider intervals than at startup: network every
                            // 5000 ms and GPS every 3000 ms, each only after a 100 m move, where
                            // the startup registration uses 0 ms and 0 m.
                            mgr.removeUpdates(onLocationChange);
                            if (isGPSEnabled || isNetworkEnabled) {
                                if (isNetworkEnabled) {
                                    mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 100, onLocationChange);
                                }
                                if (isGPSEnabled) {
                                    mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 100, onLocationChange);
                                }

                            }
                        }
                        dialog.dismiss();
                    }
                });

        // Set Cancel Button
        // when Cancel btn pressed.
        alertDialog.setNegativeButton(getString(R.string.MainActivity_qthAlertDialog_alertDialog_NegativeButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.MainActivity_qthAlertDialog_alertDialog_setNegativeButton_Toast_Message_clearcoordinates), Toast.LENGTH_SHORT).show();
                        // Re-registers the listener the same way as the too-short branch; the next
                        // fix updates the list only if SG.getLocation() is null or more than 300 m
                        // away.
                        mgr.removeUpdates(onLocationChange);
                        if (isGPSEnabled || isNetworkEnabled) {
                            if (isNetworkEnabled) {
                                mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 100, onLocationChange);
                            }
                            if (isGPSEnabled) {
                                mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 100, onLocationChange);
                            }

                        }
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }   //qthAlertDialog

    /**
     * Records a quick QSO for the given repeater from a dialog that holds a rating bar. Positive
     * inserts a row through QSOs.insert with the user's callsign, the current time, the rating and
     * the current position, and closing the dialog any other way inserts nothing.
     */
    private void qsoAlertDialog(final int iRepID) {
        LayoutInflater inflater = this.getLayoutInflater();

        SG.sendScreenView(getApplicationContext(), "QuickQSOAlertDialog");

        View dialoglayout = inflater.inflate(R.layout.qso_quick_alertdialog, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(dialoglayout);

        alertDialog.setTitle(getString(R.string.MainActivity_qsoAlertDialog_AlertDialog_Title));
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);

        alertDialog.setPositiveButton(getString(R.string.MainActivity_qsoAlertDialog_AlertDialog_PositiveButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        RatingBar rbQsoQuick = (RatingBar) dialoglayout.findViewById(R.id.ratingBar_qso_quick);
                        QSOs qsos = new QSOs(getApplicationContext());
                        // The time uses the device's current timezone; the format gives day, month
                        // and two-digit year, then 24-hour time with the hour space-padded by %k.
                        Time today = new Time(Time.getCurrentTimezone());
                        today.setToNow();
                        qsos.insert(
                                String.valueOf(iRepID),
                                String.valueOf(userDB.getCallsign()),
                                today.format("%d-%m-%y %k:%M:%S"),
                                "true",
                                "false",
                                String.valueOf(rbQsoQuick.getRating()),
                                "0",
                                String.valueOf((SG.getLocation()!=null)?SG.getLocation().getLatitude():"0"),
                                String.valueOf((SG.getLocation()!=null)?SG.getLocation().getLongitude():"0"),"",""
                        );

                        dialog.dismiss();
                    }
                });
        alertDialog.show();

    }

    //checkRequestsList
    private void checkRequestsList() {
        // Shows the request item only while getCountNotFix is above zero; when it is zero the
        // toggle flag is also cleared, so a hidden item never leaves it set. Exceptions go to
        // SG.sendException, and the menu is invalidated in both cases so the visibility change
        // takes effect.
        try {
            RequestList requestlist = new RequestList(this);

            if (requestlist.getCountNotFix() > 0) {
                itemRequest.setVisible(true);
            } else {
                itemRequest.setVisible(false);
                SG.bFilteringNotFixRequestList = false;
            }
        } catch (Exception e) {
            SG.sendException(this, this.getClass().getSimpleName(), this.getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() + "\n" + e.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()), true);
        }
        ActivityCompat.invalidateOptionsMenu(this);
    }

    public int getOrientation() {
        // Configuration orientation, such as ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE, handed
        // to each new adapter.
        return getResources().getConfiguration().orientation;
    }

    public int getResolution() {
        // Returns the raw screenLayout bit field, which packs size, aspect and layout-direction
        // bits, not a pixel resolution.
        return getResources().getConfiguration().screenLayout;
    }


    //Location

    private void checkLocationProviderEnabled() {


        // Reads both provider states, then either registers for updates or asks the user to open
        // the location settings. Registrations here use 0 ms and 0 m, so every fix reaches the
        // listener, which applies its own 300 m filter.
        isGPSEnabled = mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        isNetworkEnabled = mgr
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);


        // The prompt shows when neither provider is on, or when GPS hardware exists but GPS is off
        // even with network location on; with no GPS hardware and network on, network updates are
        // registered at once.
        if ((!isGPSEnabled && !isNetworkEnabled) || (bIsGPSExist && !isGPSEnabled)) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.MainActivity_checkLocationProviderEnabled_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.MainActivity_checkLocationProviderEnabled_AlertDialog_PositiveButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int id) {
                            // Opened for a result so that coming back from the settings screen
                            // runs this check again through onActivityResult.
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), CHECKLOCATION_FORM_REQUESTID);
                        }
                    })
                    .setNegativeButton(getString(R.string.MainActivity_checkLocationProviderEnabled_AlertDialog_NegativeButton),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                    // Declined with GPS off: the network provider still gives fixes.
                                    if (isNetworkEnabled) {
                                        mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, onLocationChange);
                                    }
                                }
                            });
            final AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Both providers may be registered on the same listener; whichever reports first
            // supplies the first location.
            if (isNetworkEnabled) {
                mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, onLocationChange);
            }

            if (isGPSEnabled) {
                mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, onLocationChange);
            }
        }

    }
}//MainActivity
