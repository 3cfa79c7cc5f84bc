/*
 * Backs the FM radio favorites grid, which shows twelve favorite slots as two pages of six cells.
 * updateData rebuilds the backing list from the application's favorite list for the current page,
 * and ArrayAdapter then refreshes the grid; getView binds each cell's background, label and
 * colours and forwards clicks and touches to the registered listeners. Swipes (setPrePointer then
 * setFinalPointer) and the keypad methods change the page and the focused cell, and each ends by
 * calling updateData so the grid redraws. insert, remove and clear store favorite changes through
 * the application's FavoriteStationInterface.
 */
package com.lge.fmradio;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.model.FmRadio;
import com.lge.fmradio.stations.Station;
import com.lge.fmradio.stations.abstlayer.CurrentStationInterface;
import com.lge.fmradio.stations.abstlayer.FavoriteStationInterface;
import com.lge.fmradio.util.Conveniences;
import com.lge.fmradio.util.DeviceStatusCheckUtil;
import com.lge.fmradio.util.FMLog;
import com.lge.fmradio.util.StorageUtil;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The grid always shows six cells (getCount), whatever the backing list holds; which six slots
 * they are depends on favoriteViewPage.
 */
public class V4FavoriteAdapter extends ArrayAdapter<Station> {
    /**
     * View types returned by getItemViewType; every value must stay below getViewTypeCount (3)
     * because the grid uses the type to pick a recycled view.
     */
    public static final int VIEW_TYPE_FAVORITE_STATION = 0;
    public static final int VIEW_TYPE_ADD_FAVORITE = 1;
    private static final String T = V4FavoriteAdapter.class.getSimpleName();
    /**
     * A keypad step of ±3 moves one row in the three-column portrait grid: cell index 1 plus 3 is
     * index 4, the cell directly below it.
     */
    private static final int FAVORITE_VIEW_MOVE_BY_UP_KEY = -3;
    private static final int FAVORITE_VIEW_MOVE_BY_DOWN_KEY = 3;
    /**
     * INIT (-1) means no cell holds keypad focus; INDEX_1 to INDEX_6 are page-relative cell
     * positions 0 to 5.
     */
    public static final int FAVORITE_VIEW_INDEX_INIT = -1;
    public static final int FAVORITE_VIEW_INDEX_1 = 0;
    public static final int FAVORITE_VIEW_INDEX_2 = 1;
    public static final int FAVORITE_VIEW_INDEX_3 = 2;
    public static final int FAVORITE_VIEW_INDEX_4 = 3;
    public static final int FAVORITE_VIEW_INDEX_5 = 4;
    public static final int FAVORITE_VIEW_INDEX_6 = 5;
    public static final int VIEW_TYPE_EMPTY = 2;
    /**
     * Six cells per page and twelve slots in all give two pages; page 2 shows slots 6 to 11.
     */
    public static final int MAX_FAVORITE_CELLS_ON_PAGE = 6;
    public static final int MAX_FAVORITE_CELLS = 12;
    /**
     * Background drawable ids, reassigned on every bind in updateViewHolderByPosition to match the
     * freeform or circle layout.
     */
    private int shape;
    private int shape_left;
    private int shape_right;
    private int shape_left_top;
    private int shape_left_bottom;
    private int shape_right_top;
    private int shape_right_bottom;
    private final FmRadio fmradio;
    private final GridView mFavoriteGridView;
    /**
     * Current page, 1 or 2, changed only by moveFavoriteView; it sets the slot offset used by
     * updateData, insert, getFavoriteAdapterPosition and the number labels.
     */
    private int favoriteViewPage = 1;
    private int mFocusedPosition = FAVORITE_VIEW_INDEX_INIT;
    private boolean mIsFocused = false;
    /**
     * True only right after keypad navigation has crossed a page; getView makes the cells
     * focusable only while it is set.
     */
    private boolean mIsMovingPageByKey = false;
    /**
     * Filled only in the KR region; otherwise it stays null and getStationName returns null.
     */
    private ArrayList<String> areaList = null;

    /**
     * Field initializers run after the super constructor, so getContext() already returns the
     * context passed in. Each colour is loaded twice, one copy for frequency text and one for
     * number text.
     */
    private int frequencyTextColor = getContext().getResources().getColor(
            R.color.frequencyTextColor, getContext().getTheme());
    private int mFrequencynumberColor = getContext().getResources().getColor(
            R.color.frequencyTextColor, getContext().getTheme());
    private int frequencySelectedTextColor = getContext().getResources().getColor(
            R.color.frequencyText_selected_color, getContext().getTheme());
    private int mFrequencySelectedColor = getContext().getResources().getColor(
            R.color.frequencyText_selected_color, getContext().getTheme());
    private int frequencyTextOffColor = getContext().getResources().getColor(
            R.color.frequencyTextOffColor, getContext().getTheme());
    private int mFrequencynumberOffColor = getContext().getResources().getColor(
            R.color.frequencyTextOffColor, getContext().getTheme());
    /**
     * getView's cell handlers call these listeners without a null check, so each one must be set
     * before a cell can be clicked, long-pressed or touched.
     */
    private OnItemClickListener onItemClickListener = null;
    private OnItemLongClickListener onItemLongClickListener = null;
    private OnFavoriteTouchListener onFavoriteTouchListener = null;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    public void setOnFavoriteTouchListener(OnFavoriteTouchListener touchListener) {
        onFavoriteTouchListener = touchListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        public void onItemLongClick(int position);
    }

    public interface OnFavoriteTouchListener {
        public boolean onFavoriteTouch(MotionEvent event);
    }

    /**
     * The backing list starts as a new ArrayList copied from the application's favorite list, so
     * later adapter edits do not change that list; updateData later replaces the contents with the
     * slot array.
     */
    public V4FavoriteAdapter(Context context, int textViewResourceId,
            GridView gridView) {
        super(context, textViewResourceId, new ArrayList<Station>(
                ((FavoriteStationInterface) context.getApplicationContext())
                        .favoriteStationList()));
        fmradio = ((RadioInterface) context.getApplicationContext()).getFmRadio();
        mFavoriteGridView = gridView;
        if (DeviceStatusCheckUtil.isRegionKR()) {
            areaList = ((CurrentStationInterface) context.getApplicationContext())
                    .getAreaList();
        }
        mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder = null;
        View view = convertView;

        final int viewType = getItemViewType(position);

        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The same isCircleViewVisible test in updateViewHolderByPosition picks backgrounds
            // that match the layout inflated here. A recycled view keeps the layout it was first
            // inflated with.
            if (!DeviceStatusCheckUtil.isCircleViewVisible(mContext)) {
                view = inflater.inflate(R.layout.favorite_area_freeform, parent, false);
            } else {
                view = inflater.inflate(R.layout.favorite_area, parent, false);
            }
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        FMLog.d(T, "getView() position : " + position + " , isFocused : " + view.isFocused());

        // The position step sets backgrounds and number text first. The type step then sets
        // colours and visibility, so it has the final say on those.
        holder = updateViewHolderByPosition(holder, position);
        holder = updateViewHolderByType(holder, viewType, mFocusedPosition == position, position);

        // Cells are focusable only during a key-driven page move; the focused cell is made
        // focusable again further down.
        view.setFocusable(mIsMovingPageByKey);
        view.setEnabled(isOn());
        // New listeners are set on every bind, so a recycled view reports its current position and
        // not the one it was built for.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onItemClick(position);
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onItemLongClickListener.onItemLongClick(position);
                return true;
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the view still handle the event as a click or long click
                // after the touch listener has seen it.
                onFavoriteTouchListener.onFavoriteTouch(event);
                return false;
            }
        });

        // While the grid holds focus, the cell showing the current station takes it. This uses
        // equals, whereas the program-service label uses identity.
        if (parent.hasFocus()) {
            if (getCurrentStation().equals(getItem(position))) {
                view.requestFocus();
            } else if (viewType == VIEW_TYPE_ADD_FAVORITE) {
                view.requestFocus();
            }
        }
        // Portrait shows two rows, so each cell gets at least half the grid height; landscape
        // shows one row of six at full height.
        if (mContext.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            view.setMinimumHeight(parent.getMeasuredHeight() / 2);
        } else {
            view.setMinimumHeight(parent.getMeasuredHeight());
        }

        // The focus set by the keypad methods wins here and is announced through accessibility.
        if (mFocusedPosition == position) {
            view.setFocusable(true);
            view.requestFocus();
            sendAccessibilityEvent(view);
        }
        return view;
    }

    private ViewHolder updateViewHolderByPosition(ViewHolder holder, int position) {
        // The 1-based slot number shown on the cell; on page 2, position 0 gives 0 + 1 + 6 = 7,
        // which is shown as "07".
        final int pagePosition = position + 1 + (isFirstFavoriteViewPage() ? 0 : MAX_FAVORITE_CELLS_ON_PAGE);

        shape = R.drawable.shape;
        if (!DeviceStatusCheckUtil.isCircleViewVisible(mContext)) {
            shape_left = R.drawable.shape_left_freeform;
            shape_right = R.drawable.shape_right_freeform;
            shape_left_top = R.drawable.shape_left_top_freeform;
            shape_left_bottom = R.drawable.shape_left_bottom_freeform;
            shape_right_top = R.drawable.shape_right_top_freeform;
            shape_right_bottom = R.drawable.shape_right_bottom_freeform;
        } else {
            shape_left = R.drawable.shape_left;
            shape_right = R.drawable.shape_right;
            shape_left_top = R.drawable.shape_left_top;
            shape_left_bottom = R.drawable.shape_left_bottom;
            shape_right_top = R.drawable.shape_right_top;
            shape_right_bottom = R.drawable.shape_right_bottom;
        }
        // Landscape is one row of six, so only the two end cells get rounded sides. Right-to-left
        // text mirrors them, so cell 0 sits at the right and gets shape_right.
        if (mContext.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            if (Conveniences.isR2LLanguage()) {
                if (position == FAVORITE_VIEW_INDEX_6) {
                    holder.mfavoriteLayout.setBackgroundResource(shape_left);
                } else if (position == FAVORITE_VIEW_INDEX_1) {
                    holder.mfavoriteLayout.setBackgroundResource(shape_right);
                } else {
                    holder.mfavoriteLayout.setBackgroundResource(shape);
                }
            } else {
                if (position == FAVORITE_VIEW_INDEX_1) {
                    mContext.getDrawable(shape);
                    holder.mfavoriteLayout.setBackgroundResource(shape_left);
                } else if (position == FAVORITE_VIEW_INDEX_6) {
                    holder.mfavoriteLayout.setBackgroundResource(shape_right);
                } else {
                    holder.mfavoriteLayout.setBackgroundResource(shape);
                }
            }
        } else {
            // Portrait is two rows of three: cells 0, 2, 3 and 5 are the corners. Right-to-left
            // text swaps the left and right corners.
            if (Conveniences.isR2LLanguage()) {
                if (position == FAVORITE_VIEW_INDEX_3) {
                    holder.mfavoriteLayout.setBackgroundResource(shape_left_top);
                } else if (position == FAVORITE_VIEW_INDEX_1) {
                    holder.mfavoriteLayout.setBackgroundResource(shape_right_top);
                } else if (position == FAVORITE_VIEW_INDEX_6) {
                    holder.mfavoriteLayout.setBackgroundResource(shape_left_bottom);
                } else if (position == FAVORITE_VIEW_INDEX_4) {
                    holder.mfavoriteLayout.setBackgroundResource(shape_right_bottom);
                } else {
                    holder.mfavoriteLayout.setBackgroundResource(shape);
                }
            } else {
                if (position == FAVORITE_VIEW_INDEX_1) {
                    holder.mfavoriteLayout.setBackgroundResource(shape_left_top);
                } else if (position == FAVORITE_VIEW_INDEX_3) {
                    holder.mfavoriteLayout.setBackgroundResource(shape_right_top);
                } else if (position == FAVORITE_VIEW_INDEX_4) {
                    holder.mfavoriteLayout.setBackgroundResource(shape_left_bottom);
                } else if (position == FAVORITE_VIEW_INDEX_6) {
                    holder.mfavoriteLayout.setBackgroundResource(shape_right_bottom);
                } else {
                    holder.mfavoriteLayout.setBackgroundResource(shape);
                }
            }
        }

        // Favorites in the KR region may show a station name for the stored area; elsewhere only
        // the cell holding the current station may show the program service. Every other case
        // shows the two-digit slot number.
        final Station s = getItem(position);
        if (s.isFavorite()) {
            if (DeviceStatusCheckUtil.isRegionKR()) {
                String stationName = null;
                final int index = StorageUtil.loadPreferenceStationArea(mContext);
                // An area index of 0 keeps the slot number; any other index looks up the name for
                // that area and frequency and falls back to no_station_info_title.
                if (index != 0) {
                    stationName = getStationName(s);
                    if (stationName == null) {
                        stationName = mContext.getResources().getString(
                                R.string.no_station_info_title);
                    }
                    holder.textNumber.setText(stationName);
                } else {
                    holder.textNumber.setText(String.format("%02d", pagePosition));
                }
                FMLog.d(T, "Stattion Name : " + stationName);
            } else {
                final String programService = fmradio.currentProgramService();
                // Identity comparison: the program service shows only when this cell holds the
                // very object returned as the current station, and it falls back to the number
                // when the service is null or empty.
                if (getCurrentStation() == s) {
                    holder.textNumber.setText(programService == null
                            || programService.equals("") ? String
                            .format("%02d", pagePosition) : programService);
                } else {
                    holder.textNumber.setText(String.format("%02d",
                            pagePosition));
                }
            }
        } else {
            holder.textNumber.setText(String.format("%02d", pagePosition));
        }

        return holder;
    }

    /**
     * Sets colours and visibility: a station cell shows its frequency, and any other cell shows
     * the plus image.
     */
    private ViewHolder updateViewHolderByType(ViewHolder holder, int viewType,
            boolean isFocused, int position) {
        if (viewType == VIEW_TYPE_FAVORITE_STATION) {
            final Station s = getItem(position);
            if (s != null) {
                holder.textStation.setText(s.getFrequencyString());
                holder.textStation.setContentDescription(s.getFrequencyString()
                        + getContext().getResources().getString(R.string.accessibility_megahertz)
                        + getContext().getResources().getString(R.string.accessibility_button));
                // Three colour states: enabled and current gives the selected colours, enabled and
                // not current gives the normal colours, and disabled gives the off colours.
                if (isClickEnabled(position)) {
                    if (getCurrentStation().equals(s)) {
                        holder.textStation.setTextColor(frequencySelectedTextColor);
                        holder.textNumber.setTextColor(mFrequencySelectedColor);
                    } else {
                        holder.textNumber.setTextColor(mFrequencynumberColor);
                        holder.textStation.setTextColor(frequencyTextColor);
                    }
                } else {
                    holder.textNumber.setTextColor(mFrequencynumberOffColor);
                    holder.textStation.setTextColor(frequencyTextOffColor);
                }
                holder.textStation.setVisibility(View.VISIBLE);
                holder.imgPlus.setVisibility(View.GONE);
            } else {
                holder.textNumber.setTextColor(mFrequencynumberOffColor);
                holder.imgPlus.setImageResource(R.drawable.fm_radio_fav_plus_on);
                holder.textStation.setVisibility(View.GONE);
                holder.imgPlus.setVisibility(View.VISIBLE);
            }
        } else {
            // A cell without a station shows the plus image, and its number colour follows whether
            // the radio is usable.
            holder.imgPlus.setImageResource(R.drawable.fm_radio_fav_plus_on);
            holder.textStation.setVisibility(View.GONE);
            holder.imgPlus.setVisibility(View.VISIBLE);
            if (isOn()) {
                holder.textNumber.setTextColor(mFrequencynumberColor);
            } else {
                holder.textNumber.setTextColor(mFrequencynumberOffColor);
            }
        }

        return holder;
    }

    @Override
    public int getCount() {
        // Fixed at six although updateData puts twelve entries in the backing list, so only slots
        // 0 to 5 of the current page's array are ever bound.
        return MAX_FAVORITE_CELLS_ON_PAGE;
    }

    @Override
    public int getItemViewType(int position) {
        // Before the first updateData, mFavorites is null and every cell counts as empty.
        // Otherwise the type comes from the page-relative slot array.
        if (mFavorites == null || mFavorites[position] == null) {
            return VIEW_TYPE_EMPTY;
        }
        return VIEW_TYPE_FAVORITE_STATION;
    }

    @Override
    public int getViewTypeCount() {
        // Covers the three view type constants, 0 to 2.
        return 3;
    }

    /**
     * Caches the cell's child views so a recycled row skips the findViewById lookups.
     */
    final class ViewHolder {

        TextView textNumber;
        TextView textStation;
        ImageView imgPlus;
        LinearLayout mfavoriteLayout;

        public ViewHolder(View row) {
            textNumber = (TextView) row.findViewById(R.id.favorite_text1);
            textStation = (TextView) row.findViewById(R.id.favorite_text2);
            imgPlus = (ImageView) row.findViewById(R.id.favorite_img);
            mfavoriteLayout = (LinearLayout) row.findViewById(R.id.favorite_channel);
        }
    }

    /**
     * A cell accepts clicks only when the radio is usable and the slot is not empty, and not when
     * it is an add-favorite cell while the current station is already a favorite.
     */
    boolean isClickEnabled(int item) {
        return isOn()
                && getItemViewType(item) != VIEW_TYPE_EMPTY
                && !(getItemViewType(item) == VIEW_TYPE_ADD_FAVORITE && getCurrentStation()
                        .isFavorite());
    }

    /**
     * The radio counts as usable only when it is on, not switching, and the device is not in a
     * call.
     */
    boolean isOn() {
        return fmradio.isOn() && !fmradio.isSwitching() && !DeviceStatusCheckUtil.isCallMode(mContext);
    }

    /**
     * 
     * Returns a dummy station instead of null for empty cells
     * 
     * @param position
     * @return Station object
     */
    @Override
    public Station getItem(int position) {
        // Null entries, the empty slots added by updateData, come back as a dummy station, and so
        // does a cell past the backing list before updateData has run.
        final Station s = position < super.getCount() ? super.getItem(position) : null;
        return s != null ? super.getItem(position) : Station.newDummyStation();
    }

    @Override
    public void add(Station station) {
        super.add(station);
    }

    /**
     * Adds one station at a time through add, so an override of add sees each station.
     */
    @Override
    public void addAll(Collection<? extends Station> stations) {
        for (final Station s : stations) {
            add(s);
        }
    }

    @Override
    public void addAll(Station... stations) {
        for (final Station s : stations) {
            add(s);
        }
    }

    /**
     * Walks from the last index down so that each removal does not shift the indices still to be
     * visited. Each station goes through remove, so it is also unfavorited and stored, unlike the
     * super.clear() in updateData, which only empties the list.
     */
    @Override
    public void clear() {
        final int size = super.getCount() - 1;
        for (int i = size; i >= 0; i--) {
            remove(getItem(i));
        }
    }

    @Override
    public void insert(Station station, int index) {
        // Only stations that are not already favorites are stored. On page 2 the page-relative
        // index becomes a global slot, so cell 1 becomes slot 7.
        if (!station.isFavorite()) {
            if (favoriteViewPage == 2) {
                index += MAX_FAVORITE_CELLS_ON_PAGE;
            }
            ((FavoriteStationInterface) mContext.getApplicationContext())
                    .updateFavorite(station, true, index);
            // Appended to the end of the list rather than placed at index; the cell where the
            // station shows is decided by the next updateData.
            super.add(station);
        }
    }

    @Override
    public void remove(Station station) {
        // Clears the flag and stores the change; the station leaves the list only if it is still
        // non-favorite after updateFavorite returns.
        station.setFavorite(false);
        ((FavoriteStationInterface) mContext.getApplicationContext()).updateFavorite(station,
                false);
        if (!station.isFavorite()) {
            super.remove(station);
        }
    }

    /**
     * Converts a page-relative cell to a global slot: on page 2, position 2 becomes 8; on page 1
     * it is unchanged.
     */
    public int getFavoriteAdapterPosition(int pos) {
        if (favoriteViewPage == 2) {
            pos += MAX_FAVORITE_CELLS_ON_PAGE;
        }

        return pos;
    }

    /**
     * Rebuilds a twelve-entry slot array for the current page from the application's favorites and
     * reloads the list with it.
     */
    public void updateData() {
        super.clear();
        mFavorites = null;
        mFavorites = new Station[MAX_FAVORITE_CELLS];
        if (favoriteViewPage == 2) {
            for (final Station s : ((FavoriteStationInterface) mContext.getApplicationContext())
                    .favoriteStationList()) {
                if (s.isFavorite()) {
                    // Indices above 5 belong to page 2 and are shifted down, so favorite index 7
                    // goes into slot 1.
                    if (s.getFavoriteIndex() > 5) {
                        mFavorites[s.getFavoriteIndex() - MAX_FAVORITE_CELLS_ON_PAGE] = s;
                    }
                }
            }
        } else {
            for (final Station s : ((FavoriteStationInterface) mContext.getApplicationContext())
                    .favoriteStationList()) {
                if (s.isFavorite()) {
                    // Page 1 keeps indices as they are; indices 6 to 11 land past the six bound
                    // cells. Any index outside 0 to 11 would throw ArrayIndexOutOfBoundsException.
                    mFavorites[s.getFavoriteIndex()] = s;
                }
            }
        }
        // The nulls are added as well, so list positions match slot numbers; ArrayAdapter.addAll
        // notifies observers, which makes the grid redraw.
        super.addAll(mFavorites);
    }

    public boolean isViewTypeEmpty(int position) {
        // Takes a global slot index (0 to 11 for twelve slots) and rebuilds the slots directly
        // from the application's list, so it does not depend on the current page. Example: a
        // favorite with index 8 makes isViewTypeEmpty(8) false.
        final Station[] favoriteSlots = new Station[24];

        for (final Station s : ((FavoriteStationInterface) mContext.getApplicationContext())
                .favoriteStationList()) {
            if (s.isFavorite()) {
                favoriteSlots[s.getFavoriteIndex()] = s;
            }
        }

        return favoriteSlots[position] == null;
    }

    private int prePointer;
    private int finalPointer;
    private final Context mContext;

    /**
     * Records the x coordinate where a swipe starts; setFinalPointer measures the swipe from it.
     */
    public void setPrePointer(int ptrX) {
        prePointer = ptrX;
    }

    /**
     * Returns true for any swipe longer than 20 pixels, even when no page change follows. Example:
     * 100 to 60 gives a delta of -40; in left-to-right text that calls moveFavoriteView(false),
     * which goes from page 1 to page 2.
     */
    public boolean setFinalPointer(int ptrX) {
        finalPointer = ptrX;
        final int deltaX = finalPointer - prePointer;
        final int absX = Math.abs(deltaX);
        if (absX > 20) {
            if (Conveniences.isR2LLanguage()) {
                moveFavoriteView(deltaX <= 0);
                return true;
            } else {
                moveFavoriteView(deltaX > 0);
                return true;
            }
        }
        return false;
    }

    /**
     * With only two pages, "up" moves page 2 to 1 and "down" moves page 1 to 2; it returns false
     * when already on the target page.
     */
    public boolean moveFavoriteView(boolean isScrollUp) {
        if (isScrollUp) {
            if (favoriteViewPage == 2) {
                favoriteViewPage = 1;
                // The slide animation starts before the data is rebuilt, so the new page's cells
                // animate in.
                updateGridView(isScrollUp);
                updateData();
                return true;
            }
        } else {
            if (favoriteViewPage == 1) {
                favoriteViewPage = 2;
                updateGridView(isScrollUp);
                updateData();
                return true;
            }
        }
        return false;
    }

    private void updateGridView(boolean isScrollUp) {
        if (Conveniences.isR2LLanguage()) {
            isScrollUp = !isScrollUp;
        }
        // makeInAnimation slides the grid in from the left when its flag is true; right-to-left
        // text flips the flag so the slide follows the reading direction.
        final Animation animation = AnimationUtils.makeInAnimation(mContext, isScrollUp);
        mFavoriteGridView.startAnimation(animation);
    }

    public boolean isFirstFavoriteViewPage() {
        return favoriteViewPage == 1;
    }

    /**
     * Puts keypad focus on the first cell and redraws so getView focuses it.
     */
    public void initFocus() {
        mFocusedPosition = FAVORITE_VIEW_INDEX_1;
        mIsFocused = true;
        mIsMovingPageByKey = false;
        updateData();
    }

    /**
     * Drops keypad focus; the redraw leaves every cell unfocusable again.
     */
    public void releaseFocus() {
        mFocusedPosition = FAVORITE_VIEW_INDEX_INIT;
        mIsFocused = false;
        mIsMovingPageByKey = false;
        updateData();
    }

    /**
     * Leaves mIsMovingPageByKey as it was.
     */
    public void requestFocus(int position) {
        mFocusedPosition = position;
        mIsFocused = true;
        updateData();
    }

    /**
     * A true flag moves focus by +3 (one row down in portrait), and false moves it by -3. Leaving
     * the page releases focus and returns false: focus at 4 plus 3 gives 7, beyond index 5.
     */
    public boolean moveFavoriteViewByDownKeypad(boolean isScrollUp) {
        FMLog.d(T, "moveFavoriteViewByDownKeypad : " + isScrollUp);

        if (isScrollUp) {
            if (mFocusedPosition + FAVORITE_VIEW_MOVE_BY_DOWN_KEY > FAVORITE_VIEW_INDEX_6) {
                releaseFocus();
                return false;
            } else {
                mFocusedPosition += FAVORITE_VIEW_MOVE_BY_DOWN_KEY;
                mIsFocused = true;
                updateData();
                return true;
            }
        } else {
            if (mFocusedPosition + FAVORITE_VIEW_MOVE_BY_UP_KEY < FAVORITE_VIEW_INDEX_1) {
                releaseFocus();
                return false;
            } else {
                mFocusedPosition += FAVORITE_VIEW_MOVE_BY_UP_KEY;
                mIsFocused = true;
                updateData();
                return true;
            }
        }
    }

    /**
     * A true flag moves focus one cell back, and false one cell forward. From the first or last
     * cell it tries to turn the page and lands on the opposite end cell; if there is no page to
     * turn to, focus is released and it returns false.
     */
    public boolean moveFavoriteViewByLeftKeypad(boolean isScrollUp) {
        FMLog.d(T, "moveFavoriteViewByLeftKeypad : " + isScrollUp);

        if (isScrollUp) {
            if (mFocusedPosition == FAVORITE_VIEW_INDEX_1) {
                if (moveFavoriteView(isScrollUp)) {
                    // Going from page 2 back to page 1 lands on page 1's last cell, and the flag
                    // makes the cells focusable so getView can move focus there.
                    mFocusedPosition = FAVORITE_VIEW_INDEX_6;
                    mIsMovingPageByKey = true;
                    mIsFocused = true;
                    updateData();
                    return true;
                } else {
                    releaseFocus();
                    return false;
                }
            } else {
                mFocusedPosition--;
                mIsFocused = true;
                mIsMovingPageByKey = false;
                updateData();
                return true;
            }
        } else {
            if (mFocusedPosition == FAVORITE_VIEW_INDEX_6) {
                if (moveFavoriteView(isScrollUp)) {
                    mFocusedPosition = FAVORITE_VIEW_INDEX_1;
                    mIsMovingPageByKey = true;
                    mIsFocused = true;
                    updateData();
                    return true;
                } else {
                    releaseFocus();
                    return false;
                }
            } else {
                mFocusedPosition++;
                mIsFocused = true;
                mIsMovingPageByKey = false;
                updateData();
                return true;
            }
        }
    }

    public boolean isFocused() {
        return mIsFocused;
    }

    /**
     * Asks the application for the current station on every call, so the result follows tuning
     * without any cache.
     */
    private Station getCurrentStation() {
        return ((CurrentStationInterface) mContext.getApplicationContext()).currentStation();
    }

    /**
     * Sends a focused event filled from the view when accessibility is enabled, so a screen reader
     * announces the cell that took keypad focus.
     */
    private void sendAccessibilityEvent(View view) {
        AccessibilityManager accessibilityManager =
                AccessibilityManager.getInstance(getContext());
        if (accessibilityManager != null &&
                accessibilityManager.isEnabled()) {
            AccessibilityEvent event = AccessibilityEvent.obtain();
            if (event != null) {
                event.setEventType(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                view.onInitializeAccessibilityEvent(event);
                view.dispatchPopulateAccessibilityEvent(event);
                accessibilityManager.sendAccessibilityEvent(event);
            }
        }
    }

    /**
     * Looks up the name for the frequency in the stored area of areaList; outside the KR region
     * areaList is null and the result is null.
     */
    private String getStationName(Station s) {
        final int index = StorageUtil.loadPreferenceStationArea(mContext);
        if (areaList != null) {
            return ((CurrentStationInterface) mContext.getApplicationContext())
                    .getStationName(areaList.get(index), s.getFrequency());
        }
        return null;
    }

    /**
     * Page-relative slot array set by updateData, with null for empty slots; getItemViewType reads
     * it.
     */
    private Station[] mFavorites;
}
