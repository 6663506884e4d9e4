/*
 * Lists the saved board names from PrefsUtils either as a thumbnail grid or as a ViewPager of
 * pages, and uses MultiViewSwitcher children 0, 1 and 2 for the empty view, the grid and the
 * pager. refresh() does most of the work. It runs on creation, on resume, after activity results,
 * after deletions and on view toggles, and it pushes the latest names into whichever adapters
 * exist and lazily builds the one the current mode needs. The grid supports modal multi-select
 * through the inner CabListener, which tints checked thumbnails, starts a drag for a single
 * selection, and offers slideshow, share and delete. Adapters are dropped in onDestroyView and
 * clearAdapters so the next refresh builds fresh ones.
 */
package com.brilaria.nav.ges;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.brilaria.nav.ges.board.VisionBoard;
import com.brilaria.nav.ges.board.VisionBoardActivity;
import com.brilaria.nav.ges.prefs.PrefsUtils;
import com.brilaria.nav.ges.slideshow.SlideshowActivity;
import com.brilaria.nav.ges.util.ActivityStarter;
import com.brilaria.nav.ges.util.DeleteConfirmationPrompt;
import com.brilaria.nav.ges.util.UiUtils;
import com.brilaria.nav.ges.util.view.AutoArrangeGridView;
import com.brilaria.nav.ges.util.view.MultiViewSwitcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Shows a grid or pages of thumbnails for saved boards.
 */
public class MyBoardsFragment extends Fragment implements ActivityStarter {
    private static final String TAG = "MyBoardsFragment";
    /**
     * Request codes passed to startActivityForResult; REQUEST_NEW evaluates to 2 and is used by
     * the add menu item, and onActivityResult tells the two apart.
     */
    public static final int REQUEST_EDIT = 1;
    public static final int REQUEST_NEW = REQUEST_EDIT + 1;

    /**
     * Result codes compared against the resultCode received in onActivityResult for REQUEST_EDIT
     * and REQUEST_NEW.
     */
    public static final int RESULT_EDITED = 0;
    public static final int RESULT_DELETED = 1;

    private AutoArrangeGridView gv;
    private ViewPager vp;
    private MainBoardPageAdapter listAdapter;
    /**
     * Board count last applied to the pager. It starts at 0 and is only written when an existing
     * page adapter is re-assigned, so the pager's first creation does not record it.
     */
    private int pageCount;
    private MainBoardGridAdapter gridAdapter;
    private MultiViewSwitcher switcher;

    /**
     * Callback for when a board is deleted.
     */
    private final OnBoardDeletedListener delListener = new OnBoardDeletedListener() {
        @Override
        public void onBoardDeleted(int index, String name) {
            refresh();
        }
    };

    private MenuItem slideshowItem;

    private MenuItem layoutItem;

    /**
     * Saved as a board name rather than an index so that onResume can find the same board after
     * boards are added or removed.
     */
    private String currentPage = null;

    /**
     * Tracks the state of whether we are in selection mode for the sake of
     * letting the user select a board to use (as opposed to normal 
     * multiselect mode).
     * True == board selection mode. False == normal mode.
     */
    private boolean boardSelectionMode = false;

    /**
     * Indicates how the boards are displayed.
     * True == display as grid. False == display as pages.
     */
    private boolean displayGrid = true;

    /**
     * Created in onCreateView; it stays null before then, which is why setMenuVisibility and
     * clearAdapters check it.
     */
    private CabListener cabListener;

    /**
     * Options menu is on from construction; setBoardSelectionMode can later turn it off.
     */
    public MyBoardsFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflated without a parent; refresh expects the switcher's children in the order empty
        // view, grid, pager.
        switcher = (MultiViewSwitcher) inflater.inflate(R.layout.my_boards, null);
        gv = (AutoArrangeGridView) switcher.findViewById(R.id.grid);
        gv.setDrawSelectorOnTop(true);

        cabListener = new CabListener();
        // The listener only takes effect while the grid's choice mode is MULTIPLE_MODAL, which
        // setupGridListeners sets.
        gv.setMultiChoiceModeListener(cabListener);

        vp = (ViewPager) switcher.findViewById(R.id.boards_list);

        return switcher;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        // Column width is a quarter of the shortest screen dimension
        gv.setSuggestedColumnWidth(UiUtils.getShortestDimension(getActivity()) / 4);
        gv.requestLayout();

        refresh();

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        // Refresh first, so that listAdapter may exist and hold the current names before the saved
        // page is looked up.
        refresh();

        // Restore previous paging state
        if (listAdapter != null) {
            int currentItem = listAdapter.getIndexOfName(currentPage);
            // An index outside 0 to count-1 (such as a name no longer in the list) leaves the
            // pager where it is.
            if (currentItem > -1 && currentItem < listAdapter.getCount()) {
                vp.setCurrentItem(currentItem);
            }
        }

        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        // For an edit, an edited board makes the page adapter resume, and a deleted one re-assigns
        // the adapter so the pager rebuilds its pages; the grid is not touched here.
        switch (requestCode) {
            case REQUEST_EDIT:
                if (listAdapter != null) {
                    if (resultCode == RESULT_EDITED) {
                        listAdapter.onResume();
                    } else if (resultCode == RESULT_DELETED) {
                        vp.setAdapter(listAdapter);
                    }
                }
                break;
            case REQUEST_NEW:
                // A new board triggers a refresh only when the page adapter already exists.
                if (resultCode == RESULT_EDITED) {
                    if (listAdapter != null) {
                        refresh();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Pushes the new name list into both adapters even if one is hidden, then builds only the
     * adapter for the current mode. Example: with 3 names in page mode and no page adapter, one is
     * created and pageCount stays 0, so the next refresh with 3 names re-assigns it and sets
     * pageCount to 3.
     */
    private void refresh() {
        ArrayList<String> namesList = PrefsUtils.getNamesList(getActivity());
        // Show the master list if there are saved boards present.
        final int numOfNames = namesList.size();
        if (numOfNames > 0) {
            if(gridAdapter != null) {
                gridAdapter.refresh(namesList);
            }

            if(listAdapter != null) {
                listAdapter.refresh(namesList);
            }
            
            if(displayGrid) {
                // Work with the grid view.
                switcher.setDisplayedChild(1);
                
                if (gridAdapter == null) {
                    gridAdapter = new MainBoardGridAdapter(this, namesList);
                    gridAdapter.setOnBoardDeletedListener(delListener);
                    gridAdapter.setSampleSize(4);
                    gv.setAdapter(gridAdapter);
                    
                    // Must follow gv.setAdapter, because it installs gridAdapter as the item click
                    // listener; an earlier call from setBoardSelectionMode would have installed
                    // null.
                    setupGridListeners();
                }
            } else {
                // Work with the page view.
                switcher.setDisplayedChild(2);
                if (listAdapter == null) {
                    listAdapter = new MainBoardPageAdapter(
                            getChildFragmentManager(), 
                            this, 
                            getActivity(), 
                            namesList);
                    listAdapter.setOnBoardDeletedListener(delListener);
                    listAdapter.setViewPager(vp);
                    listAdapter.setupViewPagerForCenter(vp, getActivity());
                    vp.setAdapter(listAdapter);
                } else {
                    // Re-assign the adapter when the number of boards changed
                    if(numOfNames != pageCount) {
                        // Setting the same adapter again makes the ViewPager reload its page
                        // count; comparing with pageCount avoids rebuilding on every refresh.
                        vp.setAdapter(listAdapter);
                        pageCount = numOfNames;
                    }
                }
            }
        } else {
            // Otherwise, there are no saved boards, so show the "No content"
            // view.
            switcher.setDisplayedChild(0);
        }

        // Also runs for an empty list, which disables the slideshow item.
        updateSlideshowItem(numOfNames);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // Hiding the fragment's menu also hides the CAB while keeping its selection, and showing
        // it restores the checks.
        if(cabListener != null) {
            cabListener.setActionModeVisibility(menuVisible);
        }
        super.setMenuVisibility(menuVisible);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_boards, menu);

        // Set up the "add" item's intent, which is later started with
        // startActivityForResult().
        final MenuItem addItem = menu.findItem(R.id.main_menu_add);
        Intent intent = new Intent(getActivity(), VisionBoardActivity.class);
        // The intent is not started by the menu itself; onOptionsItemSelected uses it with
        // REQUEST_NEW.
        addItem.setIntent(intent);
        
        layoutItem = menu.findItem(R.id.toggle_view);
        // Sets the toggle item's icon and title for the current mode without refreshing, since the
        // menu is being built.
        onToggleView(false);

        slideshowItem = menu.findItem(R.id.main_menu_slideshow);
        intent = new Intent(getActivity(), SlideshowActivity.class);
        slideshowItem.setIntent(intent);
        // If getting the names list throws NullPointerException, the exception is ignored and the
        // slideshow item keeps its inflated state.
        try {
            int count = PrefsUtils.getNamesList(getActivity()).size();
            updateSlideshowItem(count);
        }
        catch (NullPointerException e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.main_menu_add:
                // Go to VisionBoardActivity via the intent we declared
                // in onCreateOptionsMenu, but use startActivityForResult
                // so we know whether we edited.
                startActivityForResult(item.getIntent(), REQUEST_NEW);
                break;
            case R.id.toggle_view:                
                // Flipping the mode and refreshing shows the other switcher child and lazily
                // creates that mode's adapter.
                displayGrid = !displayGrid;
                onToggleView(true);
                break;
            default:
                // Let parent attempt to handle the option.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onDestroyOptionsMenu() {
        // Nulled so that updateSlideshowItem, which checks slideshowItem, does not touch items of
        // a destroyed menu.
        layoutItem = null;
        slideshowItem = null;
        super.onDestroyOptionsMenu();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (gridAdapter != null) {
            gridAdapter.garbageCollectAsync();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        if(listAdapter != null) {
            // Records the current page's board name for onResume to restore.
            currentPage = listAdapter.getName(vp.getCurrentItem());
        }
        
        if (gridAdapter != null) {
            gridAdapter.garbageCollectAsync();
        }
    }
    
    /**
     * Public entry for the host; unlike onDestroyView it first ends any action mode, and it keeps
     * the gv and vp views.
     */
    public void clearAdapters() {
        // Before onCreateView has run (a net row shown as the activity is created) there is
        // nothing to clear.
        if (cabListener == null) return;
        // Finish the action mode while gridAdapter is still set, because onDestroyActionMode reads
        // views through it.
        cabListener.finishActionMode();
        
        // Clear so a refresh recreates the adapters.
        gv.setAdapter(null);
        gridAdapter = null;
        vp.setAdapter(null);
        listAdapter = null;
    }

    @Override
    public void onDestroyView() {
        // gv and vp keep pointing at the old views until the next onCreateView replaces them.
        Log.d(TAG, "onDestroyView");

        // Gridadapter is not garbage collectable if it is still attached to the gridview.
        gv.setAdapter(null);
        gridAdapter = null;
        // The page adapter is bound to this view's pager, so the next view gets a new one.
        vp.setAdapter(null);
        listAdapter = null;

        super.onDestroyView();
    }

    /**
     * A slideshow needs at least two boards: a count of 0 or 1 disables the item and sets its icon
     * alpha to 128, about half of 255.
     */
    private void updateSlideshowItem(int count) {
        if (slideshowItem != null) {
            boolean enable = count > 1;
            slideshowItem.setEnabled(enable);

            // Show the icon partially transparent when disabled.
            Drawable d = slideshowItem.getIcon();
            d.setAlpha(enable ? 255 : 128);
            slideshowItem.setIcon(d);
        }
    }

    /**
     * Does nothing if the mode is unchanged. Otherwise it switches the grid's choice mode, hides
     * or shows the options menu, and rebuilds the menu when attached to an activity.
     */
    public void setBoardSelectionMode(boolean selectMode) {
        if (boardSelectionMode != selectMode) {
            boardSelectionMode = selectMode;
            setupGridListeners();
            setHasOptionsMenu(!boardSelectionMode);
            
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    private void setupGridListeners() {
        // If this has been called without this being present, then
        // the UI setup is incomplete, and needs to be redone when it is.
        if (gv != null) {
            // gridAdapter also serves as the click listener; if it is still null here, refresh
            // calls this method again once the adapter exists.
            gv.setOnItemClickListener(gridAdapter);
            if (!boardSelectionMode) {
                // MULTIPLE_MODAL lets a long press start an action mode through cabListener; NONE
                // in selection mode leaves only plain clicks.
                gv.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            } else {
                gv.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            }
        }
    }

    /**
     * Throws until refresh has built the grid adapter. The listener is stored on the adapter, so
     * after clearAdapters or onDestroyView it must be set again on the new one.
     */
    public void setOnBoardClickListener(OnBoardClickListener listener) {
        if (gridAdapter == null) {
            throw new IllegalStateException(
                    "This method must not be called before onActivityCreate(). "
                            + "Try calling it from postCreate() of your activity.");
        } else {
            gridAdapter.listener = listener;
        }
    }

    /**
     * Callback for board clicks.
     */
    public interface OnBoardClickListener {
        /**
         * Called when a board is clicked. If a component would like to act on
         * the user clicking a board (like selecting a board or dismissing the
         * host activity), it should use this.
         * 
         * @param boardName
         *            the name of the clicked board
         */
        public void onBoardClick(int index, String boardName);
    }

    /**
     * Callback used to notify {@link MyBoardsFragment} when a board has been
     * deleted.
     */
    public interface OnBoardDeletedListener {
        public void onBoardDeleted(int index, String boardName);
    }
    
    /**
     * The toggle item shows the mode the user would switch to. layoutItem is used without a null
     * check, so this needs the menu to exist.
     */
    private void onToggleView(boolean invalidate) {
        if(displayGrid) {
            // Select grid view
            Log.d(TAG, "Display as grid");

            layoutItem.setIcon(R.drawable.ic_action_page_view);
            layoutItem.setTitle(R.string.text_page_view);
        } else {
            // Select page view
            Log.d(TAG, "Display as list");

            layoutItem.setIcon(R.drawable.ic_action_view_as_grid);
            layoutItem.setTitle(R.string.text_grid_view);
        }

        // Only the user's toggle passes true, rebuilding the menu and switching the displayed
        // view.
        if(invalidate) {
            getActivity().invalidateOptionsMenu();
            refresh();
        }
    }

    /**
     * Manager of selections in my boards grid view.
     *
     */
    public final class CabListener implements
            AbsListView.MultiChoiceModeListener {
        /**
         * Read at construction; CabListener is created in onCreateView, when the fragment is
         * attached.
         */
        private final Context context = getActivity();
        /**
         * Keeps the RGB of the holo blue and replaces its alpha with 0x88 (136 of 255): 0xFFRRGGBB
         * becomes 0x88RRGGBB.
         */
        private final int tint = (getResources()
                .getColor(android.R.color.holo_blue_dark) & 0x00FFFFFF)
                | 0x88000000;
        /**
         * A new list is made for each action mode; it is nulled when a mode ends normally and kept
         * when the mode was only hidden.
         */
        private ArrayList<Integer> selectedPositions;
        private boolean onlyOneSelected;
        /**
         * True while the CAB is finished only because the menu was hidden; onDestroyActionMode
         * then keeps the selection and tints, and no drag starts.
         */
        private boolean hidden;
        private ActionMode mode;

        private void markViewSelected(ImageView iv, boolean selected) {
            // Clearing first means unselecting removes the tint and reselecting does not stack
            // filters.
            iv.clearColorFilter();
            if (selected) {
                iv.setColorFilter(tint);
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Replaces any saved list, which is why setActionModeVisibility keeps its own
            // reference before re-checking.
            selectedPositions = new ArrayList<Integer>();

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.my_boards_cab, menu);
            this.mode = mode;
            
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MenuItem slideshow = menu.findItem(R.id.cab_slideshow);
            // With exactly one board selected, the slideshow action is hidden and disabled.
            slideshow.setEnabled(!onlyOneSelected);
            slideshow.setVisible(!onlyOneSelected);
            return true;
        }
        
        public void finishActionMode() {
            if (mode != null) {
                mode.finish();
            }
        }

        /**
         * Sets whether the CAB is visible or not. If making visible, will
         * restore its state.
         * 
         * @param visible
         */
        public void setActionModeVisibility(boolean visible) {
            if(!visible && mode != null) {
                // Finishing with hidden set keeps selectedPositions for a later restore.
                hidden = true;
                mode.finish();
                return;
            }
            
            // Only runs when a hidden mode left positions behind; a normally finished mode nulls
            // the list.
            if (visible && mode == null && selectedPositions != null) {
                // Restore positions
                // Checking starts a new action mode, which replaces selectedPositions.
                ArrayList<Integer> savedPositions = selectedPositions;
                for (int i = 0; i < savedPositions.size(); i++) {
                    // The first check starts a new action mode with a fresh list, and each check's
                    // callback refills it; hidden is still true here, so no drag starts.
                    gv.setItemChecked(savedPositions.get(i), true);
                }
                
                hidden = false;
                return;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // On a normal end, each selected thumbnail is untinted and the list is dropped.
            if (!hidden) {
                for (Integer pos : selectedPositions) {
                    View child = gridAdapter.getViewAt(pos);
                    ImageView iv = (ImageView) child.findViewById(R.id.board_thumbnail);
                    markViewSelected(iv, false);
                }
                selectedPositions = null;
            }
            this.mode = null;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                long id, boolean checked) {
            View child = gridAdapter.getViewAt(position);
            ImageView iv = (ImageView) child.findViewById(R.id.board_thumbnail);
            markViewSelected(iv, checked);

            if (checked) {
                selectedPositions.add(position);
            } else {
                // The cast selects remove(Object): with [5, 2], unchecking 2 removes the value 2,
                // whereas remove(int) would try index 2 and go out of range.
                selectedPositions.remove((Integer) position);
            }

            final boolean isSingle = selectedPositions.size() == 1;

            // Activate dragging
            if (checked && isSingle && !hidden) {
                String text = "" + child.getTag();

                // Start drag and drop 
                ClipData data = ClipData.newPlainText(text, text);
                gv.startDrag(data, new View.DragShadowBuilder(child), this, 0);
            }

            // Update title
            if (selectedPositions.size() > 0) {
                mode.setTitle(context.getString(R.string.title_cab_fmt,
                        selectedPositions.size()));
                if (onlyOneSelected != isSingle) {
                    onlyOneSelected = isSingle;
                    mode.invalidate();
                }
            }
        }
        
        /**
         * Ends the action mode and re-assigns the page adapter so the pager reloads its pages
         * after a drop.
         */
        public void onDrop() {
            mode.finish();
            vp.setAdapter(listAdapter);
            
            System.gc();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            switch (item.getItemId()) {
                case R.id.cab_slideshow:
                    ArrayList<String> names = new ArrayList<String>();
                    // Board names are collected in the order the positions were selected.
                    for (Integer pos : selectedPositions) {
                        String name = gridAdapter.getItem(pos);
                        names.add(name);
                    }

                    Intent intent = new Intent(getActivity(),
                            SlideshowActivity.class);
                    intent.putStringArrayListExtra(
                            "com.brilaria.nav.ges.BoardNames", names);

                    context.startActivity(intent);
                    handled = true;
                    break;
                case R.id.cab_share:
                    // One board uses VisionBoardActivity's share chooser; several are sent as JPEG
                    // thumbnail URIs with read permission granted to the receiver.
                    if (onlyOneSelected) {
                        String name = gridAdapter.getItem(selectedPositions.get(0));
                        intent = VisionBoardActivity.getShareChooserIntent(
                                context, name);
                        context.startActivity(intent);
                    } else {
                        intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        for (Integer pos : selectedPositions) {
                            String name = gridAdapter.getItem(pos);
                            uris.add(VisionBoard.getThumbnailUri(context, name));
                        }
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                                uris);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setType("image/jpeg");
                        context.startActivity(Intent.createChooser(intent,
                                "Share with..."));
                        
                    }
                    handled = true;
                    break;
                case R.id.cab_delete:
                    onDeleteButtonClicked(mode);
                    handled = true;
            }
            return handled;
        }

        private void onDeleteButtonClicked(final ActionMode mode) {
            // More than one selection uses the plural wording.
            boolean pluralize = selectedPositions.size() > 1;
            new DeleteConfirmationPrompt(context, pluralize ? "boards" : "board", pluralize) {
                @Override
                protected boolean onDeleteConfirmed() {
                    // Delete in descending position order so earlier
                    // deletions don't shift the remaining positions
                    Collections.sort(selectedPositions, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer lhs, Integer rhs) {
                            // rhs - lhs gives descending order, e.g. [1, 4, 2] becomes [4, 2, 1];
                            // grid positions are small and non-negative, so the subtraction cannot
                            // overflow.
                            return rhs - lhs;
                        }
                    });
                    
                    for (Integer pos : selectedPositions) {
                        gridAdapter.deleteBoard(pos);
                    }
                    
                    // Cleared before finish so that onDestroyActionMode's untint loop finds no
                    // positions for views that were just deleted.
                    selectedPositions.clear();
                    
                    mode.finish();
                    return true;
                }
            };
        }
    }

}
