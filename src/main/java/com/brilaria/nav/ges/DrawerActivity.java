/*
 * Hosts a side drawer that switches the content area between a local boards fragment and a network
 * boards fragment, which shows the board set named by the selected drawer row. The int selection
 * is the shared state: drawer clicks record it and close the drawer, onDrawerClosed passes it to
 * inflateSelection, and setSelection applies it directly when restoring state, reading the
 * EXTRA_SELECTION intent extra, or falling back after logout or a cancelled login. Network rows
 * need a connection and a login before the network fragment is shown. The drawer header shows the
 * login state and toggles login and logout. The options menu is rebuilt from the login state, and
 * SmartPush registration runs once the user has answered a location opt-in dialog.
 */
package com.brilaria.nav.ges;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordaren.sp.MWRegisterListener;
import com.dordaren.sp.MWSmartPushUtil;
import com.brilaria.nav.ges.about.Info;
import com.brilaria.nav.ges.board.VisionBoardActivity;
import com.brilaria.nav.ges.net.AcctEdit;
import com.brilaria.nav.ges.net.AffirmationActivity;
import com.brilaria.nav.ges.net.Forgot;
import com.brilaria.nav.ges.net.Login;
import com.brilaria.nav.ges.net.NetMainFragment;
import com.brilaria.nav.ges.net.PasswordHolder;
import com.brilaria.nav.ges.net.Profile;
import com.brilaria.nav.ges.net.Register;
import com.brilaria.nav.ges.net.ServerBackgroundHelper;
import com.brilaria.nav.ges.net.ServerCom;
import com.brilaria.nav.ges.prefs.SettingsActivity;
import com.brilaria.nav.ges.sp.MessageViewer;
import com.brilaria.nav.ges.util.DraftHelper;
import com.brilaria.nav.ges.util.ThemedDialogBuilder;

public class DrawerActivity extends FragmentActivity {
    protected static final String TAG = "DrawerActivity";

    /** Intent Extra key for the list selection. 0 is My Boards; other positions are network List adapter positions. */
    public static final String EXTRA_SELECTION = "com.brilaria.nav.ges.DrawerActivity.selection";
    /** Position for My Boards list selection; other positions are net boards. */ 
    public static final int SELECTION_MY_BOARDS = 0;

    /**
     * Key in this activity's private preferences that records a manual drawer open; until it is
     * set, setupDrawer opens the drawer at launch.
     */
    private static final String PREFSKEY_USER_OPENED_DRAWER = "userOpenedDrawer";
    /** Used to save and restore the list selection. */
    private static final String SAVEKEY_LIST_SELECTION = "list_selection";

    /** id used to connect to SmartPush server. */
    private static final String SP_UUID = "YOUR_SMARTPUSH_APP_ID";
    /** Sender id passed to the SmartPush registration. */
    private static final String SP_GUUID = "YOUR_SENDER_ID";

    /**
     * Links the action bar home button to the drawer and carries the open and close callbacks that
     * apply the selection.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Title for the closed drawer, kept by the setTitle override and put back in onDrawerClosed
     * and onResume.
     */
    private String title;
    private String drawerTitle;
    private DrawerLayout drawerLayout;
    /**
     * The drawer panel, passed to openDrawer, closeDrawer and isDrawerOpen.
     */
    private View drawerView;
    private MyBoardsFragment myBoardsFragment;
    private NetMainFragment netBoardsFragment;
    /**
     * Always one of the two fragments: setContentFragment detaches it before attaching the other.
     */
    private Fragment currentFragment;
    private ListView drawerList;
    /** The logged-in user's name. */
    private TextView userName;
    /** The user's profile image. */
    private ImageView userPic;

    /** The list selection. Either SELECTION_MY_BOARDS for My Boards, or some other position 
     * whose label gives the filter to use for the net boards. */ 
    private int selection;
    /** The label of the selected net filter. */
    private String filter;
    /** Whether the List selection is on My Boards or network boards. */
    private boolean myBoards;
    /** Whether the user has opened the drawer at least once. */
    private boolean userHasOpenedDrawer;
    /**
     * Null until onCreateOptionsMenu runs; onOptionsItemSelected matches it by identity.
     */
    private MenuItem profileItem = null;
    /**
     * Created before super.onCreate; consulted on resume and when the menu is prepared.
     */
    private BigActionBarHelper abHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        abHelper = new BigActionBarHelper(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nav_drawer);
        Log.i(TAG, "Launch DrawerActivity");
        initSmartPush();
        ServerBackgroundHelper.initCache(this, false);
        PreferenceManager.setDefaultValues(this, R.xml.settings_prefs, false);
        setupUserDisplay();
        // The drawer list and the fragments must exist before setSelection below, which clicks a
        // list row and may swap fragments.
        setupDrawer();
        setupActionBar();
        setupFragments();

        // restore the previous selection, or open My Boards
        if (savedInstanceState != null) {
        		// getInt gives 0, which is My Boards, when the key is absent.
        		selection = savedInstanceState.getInt(SAVEKEY_LIST_SELECTION);
        } else {
        		selection = SELECTION_MY_BOARDS;
        }
        // After a rotation with selection 3, row 3's label becomes the filter and the network
        // boards open after login.
        setSelection(selection);
        AffirmationActivity.loadFromServer(this);
    }

    /** Set up the SmartPush Android library, asking the user about location tracking first. */
    private void initSmartPush() {
		// The location choice lives in the default shared preferences; once present, registration
		// goes ahead, otherwise the user is asked first.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		if (settings.contains("sp_user_opt_location")) {
			MWSmartPushUtil.userOptLocation = settings.getBoolean("sp_user_opt_location", false);
			Log.d(TAG, "SP location tracking: " + MWSmartPushUtil.userOptLocation);
			// start and startGeo run only after registration reports it has finished.
			MWSmartPushUtil.register(this, SP_GUUID, SP_UUID, new MWRegisterListener() {
				@Override
				public void onFinish() {
					MWSmartPushUtil.start(DrawerActivity.this);
					MWSmartPushUtil.startGeo(DrawerActivity.this);
				}
			});
		} else {
			// Dismissing this dialog without pressing OK saves nothing, so the question is asked
			// again on the next onCreate.
			AlertDialog.Builder builder = new ThemedDialogBuilder(this);
			builder.setTitle(R.string.title_dialog_sp_location);
			builder.setMessage(R.string.text_dialog_sp_location);
			View layout = getLayoutInflater().inflate(R.layout.sp_location_dialog, null);
			final CheckBox checkbox = (CheckBox) layout.findViewById(R.id.checkbox);
			View text = layout.findViewById(R.id.text);
			// Tapping the label toggles the checkbox, so the whole text acts as a tap target.
			text.setClickable(true);
			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					checkbox.toggle();
				}
			});
			builder.setView(layout);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					boolean allow = checkbox.isChecked();
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(DrawerActivity.this);
					// Saved before the recursive call so contains() now finds the key and
					// registration goes ahead instead of showing the dialog again.
					settings.edit().putBoolean("sp_user_opt_location", allow).commit();
					initSmartPush();
				}
			};
			builder.setPositiveButton("OK", listener);
			builder.show();
		}
	}

    @Override
    protected void onNewIntent(Intent intent) {
        // onResume runs after this, so it reads EXTRA_SELECTION from the new intent rather than
        // from the one that launched the activity.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        // A saved draft reopens the board editor with that draft's name; the rest of this resume
        // still runs.
        if (DraftHelper.hasAnyDraft(this)) {
            Log.i("vbdraft", "here2");
            Intent intent = new Intent(this, VisionBoardActivity.class);
            String name = DraftHelper.getDraftName(this);
            intent.putExtra("com.brilaria.nav.ges.board.visionBoardName", name);
            intent.putExtra("from_drawer", true);
            startActivity(intent);
        }
        abHelper.recreateIfChanged();
        updateUserDisplay();
        Intent intent = getIntent();
        // The extra stays on the intent, so every later resume applies it again; for example, 2
        // selects the first network filter row.
        if (intent.hasExtra(EXTRA_SELECTION)) {
            setSelection(intent.getIntExtra(EXTRA_SELECTION, SELECTION_MY_BOARDS));
            // Puts back the stored title and rebuilds the menu for the new selection.
            getActionBar().setTitle(title);
            invalidateOptionsMenu();
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate to restore the same drawer row.
        outState.putInt(SAVEKEY_LIST_SELECTION, selection);
        super.onSaveInstanceState(outState);
    }

    private void setupDrawer() {
        drawerTitle = getString(R.string.app_name);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // A click only records the selection and closes the drawer; the content changes here once
        // the drawer has settled closed.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.desc_drawer_open,
                R.string.desc_drawer_closed) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                Log.d(TAG, "Drawer closed, selection=" + selection);
                getActionBar().setTitle(title);
                inflateSelection();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawer) {
                // While the drawer is open, configureMenus hides both fragments' menu items.
                getActionBar().setTitle(drawerTitle);
                configureMenus();
                // Only the first open writes the flag, so later opens skip the preference write.
                if (!userHasOpenedDrawer) {
	                	userHasOpenedDrawer = true;
	                	getPreferences(MODE_PRIVATE)
	                		.edit()
	                		.putBoolean(PREFSKEY_USER_OPENED_DRAWER, userHasOpenedDrawer)
	                		.commit();
                }
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        drawerView = findViewById(R.id.drawer_contents);
        drawerList = (ListView) findViewById(R.id.left_drawer_list);
		DrawerListAdapter adapter = new DrawerListAdapter();

		drawerList.setAdapter(adapter);
		drawerList.setOnItemClickListener(adapter);
		
		// On first launch the drawer is opened for the user. The flag is set true around the
		// direct onDrawerOpened call so that call skips writing the preference, which applies the
		// open title and menu state at once, and is then cleared.
		userHasOpenedDrawer = getPreferences(MODE_PRIVATE).getBoolean(PREFSKEY_USER_OPENED_DRAWER, false);
		if (!userHasOpenedDrawer) {
			userHasOpenedDrawer = true;
			drawerLayout.openDrawer(drawerView);
			drawerToggle.onDrawerOpened(drawerView);
			userHasOpenedDrawer = false;
		}
    }

    /**
     * Row positions double as selection values: 0 is My Boards, 1 is a disabled header, and 2
     * onward are filter names from resources.
     */
    private class DrawerListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    		private final String[] texts;

    		public DrawerListAdapter() {
			String[] filters = getResources().getStringArray(R.array.net_filter_names);
			// For example, three filter names give five rows, with the filters at positions 2 to
			// 4.
			texts = new String[2 + filters.length];
			
			// put the static categories, which are My Boards, then Vision Cloud category, then 
			// the network filters coming from strings.xml
			texts[0] = getString(R.string.title_activity_main);
			texts[1] = getString(R.string.title_activity_visioncloud);
			System.arraycopy(filters, 0, texts, 2, filters.length);
		}

		@Override
		public int getCount() {
			return texts.length;
		}

		@Override
		public Object getItem(int position) {
			return texts[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row 1 returns false, so the list ignores clicks on the header.
		 */
		@Override
		public boolean isEnabled(int position) {
            /* The Vision Cloud header is disabled so it can't be selected. */
			return position != 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is styled for its position, so a row made for another position is not reused.
			if (convertView == null || !Integer.valueOf(position).equals(convertView.getTag())) {
				convertView = View.inflate(DrawerActivity.this, R.layout.nav_drawer_item, null);
				convertView.setTag(position);
				TextView text = (TextView) convertView.findViewById(R.id.nav_drawer_text);
				text.setText(texts[position]);
				// The header is bold, shaded and has its vertical padding cut to a third; filter
				// rows are indented under it.
				if (position == 1) {
					text.setTypeface(null, Typeface.BOLD);
					text.setBackgroundColor(getResources().getColor(R.color.vb_separator_line));
					text.setPadding(text.getPaddingLeft(), text.getPaddingTop() / 3, text
						.getPaddingRight(), text.getPaddingBottom() / 3);
				} else if (position >= 2) {
					// 11 dp converted for the screen density, for example 22 px at density 2.0.
					int indent = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11,
							getResources().getDisplayMetrics());
					text.setPadding(text.getPaddingLeft() + indent, text.getPaddingTop(), text
							.getPaddingRight(), text.getPaddingBottom());
				}
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.d(TAG, "item clicked: " + position);
            /* If the user selects a network item but there's no network,
			 *  select My Boards instead. */
			if (selection != position) {
				if (position > 0) {
					// network selection
                    if (! ServerCom.isNetworkConnected(DrawerActivity.this)) {
                        Toast.makeText(DrawerActivity.this, "No internet connection", Toast.LENGTH_LONG).show();
                        // Re-enters this method with row 0, which closes the drawer unless My
                        // Boards is already selected.
                        drawerList.performItemClick(null, SELECTION_MY_BOARDS, SELECTION_MY_BOARDS);
                        return;
                    }

                    /* filter is useful if the user select a different filter and then logs in,
                     * we can just fetch that filter */
					filter = texts[position];
				}
				selection = position;
				// Closing fires onDrawerClosed, which calls inflateSelection with the new
				// selection.
				drawerLayout.closeDrawer(drawerView);
			}
		}
    }

    /** Select an item from the list of choices in the drawer.  Network items use 
     * their label in the drawer as the net filter. */
    private void setSelection(int position) {
    		selection = position;
    		// The click below skips an equal selection, so a net row's filter is taken here.
    		if (position > 0) filter = (String) drawerList.getItemAtPosition(position);
	    // selection already equals position, so the adapter's handler returns early and neither
	    // checks the network nor closes the drawer.
	    drawerList.performItemClick(null, position, position);
	    // Applied directly because the click above does not reach inflateSelection.
	    inflateSelection();
    }

    private void inflateSelection() {
        // My Boards needs no login and is shown at once.
        if (selection == SELECTION_MY_BOARDS) {
            showMyBoards();
            configureMenus();
        } else {
			// Network boards wait for a login; onLogin shows them with the filter stored when the
			// row was chosen.
			Login.ensureLogin(this, new Login.OnLoginListener() {
				@Override
				public void onLogin() {
					updateUserDisplay();
					showNetBoards(filter);
			        configureMenus();
					invalidateOptionsMenu();
				}

				@Override
				public void onCancel() {
					/* Select My Boards and update the drawer highlight.  This will call 
					 * back here so it's important not to show the Login dialog again. */
					Log.i(TAG, "Not Logged in!");
	    				setSelection(SELECTION_MY_BOARDS);
					invalidateOptionsMenu();
				}

	            @Override
	            public void onImageLoaded() {
	                // Updates the header picture when the user image finishes loading.
	                updateUserThumbnail();
	            }
			});
		}
    }

    private void setupUserDisplay() {
        // Stored credentials are loaded before the first updateUserDisplay, so the header reflects
        // an earlier login.
        Login.loadCredentials(this);
        userPic = (ImageView) findViewById(R.id.user_pic);
        userName = (TextView) findViewById(R.id.user_name);

        userName.setClickable(true);
        // The name and the picture share one listener: tapping logs in when logged out, and asks
        // to log out otherwise.
        View.OnClickListener loginoutListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Login.isLoggedIn()) {
                    logIn();
                } else {
                    logOut();
                }
            }
        };
        userName.setOnClickListener(loginoutListener);
        userPic.setClickable(true);
        userPic.setOnClickListener(loginoutListener);
        updateUserDisplay();
    }

    protected void logIn() {
        // Cancelling leaves the selection and the header as they were.
        Login.ensureLogin(this, new Login.OnLoginListener() {
			@Override
			public void onLogin() {
		        updateUserDisplay();
			}

			@Override
			public void onCancel() {
			}

            @Override
            public void onImageLoaded() {
                updateUserThumbnail();
            }
		});
    }

    protected void logOut() {
        AlertDialog.Builder builder = new ThemedDialogBuilder(this);
        builder.setTitle("Confirm Logging Out");
        builder.setMessage(R.string.text_dialog_logout);
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Network boards need a login, so the drawer falls back to My Boards after logging
                // out.
                Login.logout(DrawerActivity.this);
                updateUserDisplay();
                setSelection(SELECTION_MY_BOARDS);
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /** Shows the name and stored profile picture of the user who is logged in, or the
     * not-logged-in placeholders.  #updateUserThumbnail will change the image.  */
    protected void updateUserDisplay() {
		if (Login.isLoggedIn()) {
			// decodeFile returns null when the saved file is missing or unreadable, which leaves
			// the picture empty.
			userPic.setImageBitmap(BitmapFactory.decodeFile(
                    getFilesDir().getAbsolutePath() + "/myProfilePic.jpg"));
			userName.setText(Login.getUsername());
		} else {
            userPic.setImageResource(R.drawable.noman);
			userName.setText(R.string.text_not_logged_in);
		}
    }

    /** Sets the user thumbnail image, if the user is logged in. */
    protected void updateUserThumbnail() {
        if (Login.isLoggedIn()) {
            // Only a logged-in user's image is loaded; otherwise the placeholder stays.
            userPic.setImageURI(Login.getUserImageUri(this));
        }
    }

    private void setupActionBar() {
        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(true);
    }

    private void setupFragments() {
        netBoardsFragment = new NetMainFragment();
        myBoardsFragment = new MyBoardsFragment();
        FragmentManager fm = getSupportFragmentManager();
        // Both fragments are added, but only My Boards stays attached; setContentFragment later
        // swaps them by detach and attach, reusing the same instances.
        fm.beginTransaction()
        		// add both fragments, keeping the net boards one detached
			.replace(R.id.content_frame, netBoardsFragment)
			.detach(netBoardsFragment)
			.add(R.id.content_frame, myBoardsFragment)
			.commit();
        currentFragment = myBoardsFragment;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Matches the drawer indicator to whether the drawer is open after any state restore.
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle adjust its indicator to the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.drawer_menu, menu);
        // Items given an intent start that activity when no handler consumes the selection.
        menu.findItem(R.id.main_menu_register).setIntent(new Intent(this, Register.class));
        menu.findItem(R.id.main_menu_recover).setIntent(new Intent(this, Forgot.class));
        menu.findItem(R.id.main_menu_edit).setIntent(new Intent(this, AcctEdit.class));
        menu.findItem(R.id.main_menu_settings).setIntent(new Intent(this, SettingsActivity.class));
        menu.findItem(R.id.main_menu_about).setIntent(new Intent(this, Info.class));
        menu.findItem(R.id.main_menu_messages).setIntent(new Intent(this, MessageViewer.class));
        // The profile item has no intent; onOptionsItemSelected starts it by hand.
        profileItem = menu.findItem(R.id.main_menu_profile);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        abHelper.fixMenu(menu);

        // Logged-in users see account editing and profile; other users see register and password
        // recovery.
        if (Login.isLoggedIn()) {
            Log.i(TAG, "Is logged in");
            menu.findItem(R.id.main_menu_register).setEnabled(false);
            menu.findItem(R.id.main_menu_register).setVisible(false);
            menu.findItem(R.id.main_menu_recover).setEnabled(false);
            menu.findItem(R.id.main_menu_recover).setVisible(false);
            menu.findItem(R.id.main_menu_edit).setEnabled(true);
            menu.findItem(R.id.main_menu_edit).setVisible(true);
            menu.findItem(R.id.main_menu_profile).setEnabled(true);
            menu.findItem(R.id.main_menu_profile).setVisible(true);
        } else {
            Log.i(TAG, "Is not logged in");
            menu.findItem(R.id.main_menu_register).setEnabled(true);
            menu.findItem(R.id.main_menu_register).setVisible(true);
            menu.findItem(R.id.main_menu_recover).setEnabled(true);
            menu.findItem(R.id.main_menu_recover).setVisible(true);
            menu.findItem(R.id.main_menu_edit).setEnabled(false);
            menu.findItem(R.id.main_menu_edit).setVisible(false);
            menu.findItem(R.id.main_menu_profile).setEnabled(false);
            menu.findItem(R.id.main_menu_profile).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public void configureMenus() {
        if (myBoardsFragment == null || netBoardsFragment == null) { 
        	// an early call when starting up
        	return;
        }
        // With the drawer open both fragments' menu items are hidden; with it closed only the
        // shown fragment's items appear, as given by myBoards.
        boolean drawerIsOpen = drawerLayout.isDrawerOpen(drawerView);
        if (drawerIsOpen) { 
            Log.d(TAG + " menu", "Drawer is open");
            myBoardsFragment.setMenuVisibility(false);
            netBoardsFragment.setMenuVisibility(false);
        } else {
            /* Enable the correct menus based on whether My Boards or net boards are loaded. */
            if (myBoards) {
                Log.d(TAG + " menu", "Drawer is closed - my boards");
                myBoardsFragment.setMenuVisibility(true);
                netBoardsFragment.setMenuVisibility(false);
            } else {
                Log.d(TAG + " menu", "Drawer is closed - net boards");
                myBoardsFragment.setMenuVisibility(false);
                netBoardsFragment.setMenuVisibility(true);
            }
        }
        // Rebuilds the menu so the new visibility and login state take effect.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The toggle consumes home button taps, which open or close the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            /* clicked HOME button */
        } else {
            if (item == profileItem) {
				// The profile needs a connection; it opens for the name held in
				// PasswordHolder.user.
				if (ServerCom.isNetworkConnected(this)) {
					Intent i = new Intent(this, Profile.class);
					i.putExtra("user_name", PasswordHolder.user);
					startActivity(i);
				} else {
					Toast.makeText(this, "No internet connection", Toast.LENGTH_LONG).show();
				}
			}
            // Every other item, the profile included, still goes to super, so items with an intent
            // start their activity.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Kept so the drawer callbacks and onResume can restore it; setTitle(int) calls also
        // arrive here through Activity.
        this.title = title.toString();
        getActionBar().setTitle(title);
        super.setTitle(title);
    }
    
    private void setContentFragment(Fragment f) {
    		// Asking for the fragment already shown changes nothing.
    		if (f != currentFragment) {
        		FragmentManager fm = getSupportFragmentManager();
    	    	fm.beginTransaction()
    				.detach(currentFragment)
    				.attach(f)
    				.commit();
    	    	currentFragment = f;
    		}
	}

    void showNetBoards(String filter) {
    		/* If showing net boards, the ActionBar title is the name of the filter, 
    		 * making the current navigation context clear. */
    		setTitle(filter);
        netBoardsFragment.setFilter(filter);
        if (currentFragment != netBoardsFragment) {
            // Only leaving My Boards flips myBoards and clears its adapters.
            myBoards = false;
            myBoardsFragment.clearAdapters();
            setContentFragment(netBoardsFragment);
        }
    }

    void showMyBoards() {
        // Goes through the setTitle override, so the closed-drawer title becomes the My Boards
        // title.
        setTitle(R.string.title_activity_main);
        myBoards = true;
        setContentFragment(myBoardsFragment);
    }

    @Override
	protected void onPause() {
		super.onPause();
		 // Ends the SmartPush session on each pause.
		 MWSmartPushUtil.end(this);
	}
}
