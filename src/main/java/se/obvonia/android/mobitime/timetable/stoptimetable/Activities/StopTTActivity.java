/*
 * Shows the timetable of one stop in one direction. onCreate reads the stop, direction, day, time
 * and resource from the launching intent, then loadTimetable builds a Timetable on a background
 * thread and onTimetableLoaded passes it to the StopTTView on the UI thread. The timetable field
 * is shared by that worker thread and the UI code, and the options menu depends on it, so the menu
 * is rebuilt once loading finishes. A click in the view opens a matrix or continental timetable
 * activity with the same extras plus the clicked index, then finishes this screen.
 */
package se.obvonia.android.mobitime.timetable.stoptimetable.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.HashMap;

import se.obvonia.android.dialogfragments.NoteDialogFragment;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.timetable.Activities.TTContinentalActivity;
import se.obvonia.android.mobitime.timetable.Activities.TTMatixActivity;
import se.obvonia.android.mobitime.timetable.Activities.TimeTableBrowseActivity;
import se.obvonia.android.mobitime.timetable.Models.Direction;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.android.mobitime.timetable.Models.Old.TimeTable;
import se.obvonia.android.mobitime.timetable.Models.Stop;
import se.obvonia.android.mobitime.timetable.Models.Timetable;
import se.obvonia.customui.StopTTView;

/**
 * Hosts the StopTTView and receives its clicks through the StopTTClick callback.
 */
public class StopTTActivity extends ActivityX implements StopTTView.StopTTClick
{
    /**
     * Bundle keys under which the view's scroll indexes survive activity recreation.
     */
    public static final String KEY_SAVED_SCROLL_X = "key_scrollX";
    public static final String KEY_SAVED_SCROLL_Y = "key_scrollY";

    private ResourceIdentifier rid;
    private String title;
    private long time;
    private int day;
    private int direction;

    /**
     * Both are -1 on a fresh start and are handed to StopTTView.setData as the starting scroll
     * position.
     */
    private int savedScrollX;
    private int savedScrollY;

    /**
     * Not used here except to forward it to the next activity.
     */
    private int selectedLine;

    /**
     * Used as an index into the stops array of the chosen direction, not as a lookup key.
     */
    private int stopAreaID;

    private boolean usecontinental;

    /**
     * Written by the loader thread and read on the UI thread; null until a load succeeds.
     */
    private Timetable timetable;

    /**
     * Set on the first accepted click so that further clicks arriving before finish() takes effect
     * start no second activity.
     */
    private boolean hasStartedNextActivity;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.stopttlayout );
        ButterKnife.bind( this );
        Bundle extras = getIntent().getExtras();

        // Keys missing from the extras read as 0, null or false.
        this.stopAreaID = extras.getInt( TimeTable.EXTRA_STOP_AREA_ID );
        this.title = extras.getString( TimeTable.EXTRA_TITLE );
        this.rid = (ResourceIdentifier) extras.getSerializable( TimeTable.KEY_RESOURCE_ID );
        this.time = extras.getLong( TimeTable.EXTRA_TIME );
        this.day = extras.getInt( TimeTable.EXTRA_DAY );
        this.selectedLine = extras.getInt( TimeTable.EXTRA_SELECTED_LINE );
        this.direction = extras.getInt( TimeTable.EXTRA_DIRECTION );
        this.usecontinental = extras.getBoolean( TimeTable.EXTRA_USE_CONTINENTAL, false );

        setToolbarTitle( this.title );

        // A non-null state means the activity is being recreated, so the old scroll position is
        // restored.
        if( savedInstanceState != null )
        {
            this.savedScrollX = savedInstanceState.getInt( KEY_SAVED_SCROLL_X );
            this.savedScrollY = savedInstanceState.getInt( KEY_SAVED_SCROLL_Y );
        }
        else
        {
            // -1 marks "no saved position" for the view.
            this.savedScrollX = this.savedScrollY = -1;
        }

        // Returns at once; the view is filled later by onTimetableLoaded.
        loadTimetable();
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        StopTTView stttv = (StopTTView) findViewById( R.id.stopTTView1 );
        outState.putInt( KEY_SAVED_SCROLL_X, stttv.getScrollXIndex() );
        outState.putInt( KEY_SAVED_SCROLL_Y, stttv.getScrollYIndex() );
    }

    private Stop getStop()
    {
        // Requires a loaded timetable, and direction and stopAreaID must be valid array indexes.
        return this.timetable.directions[this.direction].stops[this.stopAreaID];
    }

    private boolean hasTimetables()
    {
        // True only in continental mode for a stop that has an id; decides whether the menu offers
        // switching timetables.
        return this.usecontinental && getStop().id != null;
    }

    private boolean hasNotes()
    {
        // Before the timetable loads this returns false, so the first menu has no notes item.
        if( this.timetable != null )
        {
            Direction dir = this.timetable.directions[this.direction];
            Stop stop = getStop();

            // && binds tighter than ||, so notes on either the direction or the stop are enough.
            if( dir.notes != null && dir.notes.length > 0 || stop.notes != null && stop.notes.length > 0 )
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();

        if( id == R.id.menu_timetable )
        {
            this.handleChangeTimetable();
            return true;
        }
        else if( id == R.id.menu_notes )
        {
            this.showNotes();
            return true;
        }

        return super.onOptionsItemSelected( item );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        boolean hasnotes = hasNotes();

        // The timetable item is only offered together with notes; with no notes the default menu
        // is used even if hasTimetables is true.
        if( hasnotes && hasTimetables() )
        {
            getMenuInflater().inflate( R.menu.menu_notes_timetable, menu );
            return true;
        }
        else if( hasnotes )
        {
            getMenuInflater().inflate( R.menu.menu_notes, menu );
            brandMenuItem( menu.findItem( R.id.menu_notes ),
                            getRegionColor( 23, XFragment.IXFragmentCallbacks.EColoring.NORMAL ) );

            return true;
        }

        return super.onCreateOptionsMenu( menu );
    }

    private void handleChangeTimetable()
    {
        // The stop area gets the timetable's region before it is passed to the browse screen.
        LayerPoint lp = getStop().getStopArea();
        lp.region = this.timetable.region;

        Intent intent = new Intent( this, TimeTableBrowseActivity.class );
        intent.putExtra( "key_region_id", this.getRegionID() );
        intent.putExtra( "key_region", this.getRegion() );
        intent.putExtra( "EXTRA_LAYER_POINT", lp );
        // CLEAR_TOP returns to an existing browse activity in the task instead of stacking a new
        // one.
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivityOverride( intent );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        StopTTView stttv = (StopTTView) findViewById( R.id.stopTTView1 );
        stttv.cleanup();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        StopTTView stttv = (StopTTView) findViewById( R.id.stopTTView1 );
        stttv.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        StopTTView stttv = (StopTTView) findViewById( R.id.stopTTView1 );
        stttv.onResume();
    }

    private void onTimetableLoaded()
    {
        // Called from the loader thread, so every view change is posted to the UI thread.
        runOnUiThread( new Runnable()
        {
            public void run()
            {
                StopTTView stopttview = (StopTTView) findViewById( R.id.stopTTView1 );

                // For a head of "A" and a title of "B" the descriptor reads "A > B".
                String descriptor = StopTTActivity.this.timetable.directions[StopTTActivity.this.direction].head + " > "
                                + StopTTActivity.this.title;

                TextView tvtimetabledescriptor = (TextView) findViewById( R.id.tvTimetableDescriptor );
                tvtimetabledescriptor.setVisibility( View.VISIBLE );
                tvtimetabledescriptor.setText( descriptor );

                Stop newStop = StopTTActivity.this.timetable.directions[StopTTActivity.this.direction].stops[StopTTActivity.this.stopAreaID];

                // If the stop is null, the title from the intent stays in the toolbar.
                if( newStop != null )
                {
                    StopTTActivity.this.setToolbarTitle( newStop.name );
                }

                stopttview.setData( StopTTActivity.this.timetable, StopTTActivity.this.direction,
                                StopTTActivity.this.stopAreaID, StopTTActivity.this.day, StopTTActivity.this.savedScrollX,
                                StopTTActivity.this.savedScrollY );

                findViewById( R.id.viewLine ).setBackgroundColor( stopttview.getColors()[TimeTable.COLOR_HEADER1] );

                stopttview.setOnTTClick( StopTTActivity.this );
                stopLoadingAnimation();
                // Makes onCreateOptionsMenu run again, now that hasNotes can see the timetable.
                invalidateOptionsMenu();
            }
        } );
    }

    private void loadTimetable()
    {
        startLoadingAnimation();

        new Thread( new Runnable()
        {
            public void run()
            {
                try
                {
                    // Builds the Timetable from the resource that rid returns for the requested
                    // time; this may block, so it runs off the UI thread.
                    StopTTActivity.this.timetable = new Timetable( StopTTActivity.this.rid.getResource( StopTTActivity.this.time ) );
                    onTimetableLoaded();
                }
                catch( Exception exc )
                {
                    // On any failure the animation stops, the timetable field keeps its old value
                    // and the view is never filled.
                    stopLoadingAnimation();
                }
            }
        } ).start();
    }

    private void showNotes()
    {
        if( StopTTActivity.this.timetable != null )
        {
            Direction direction = StopTTActivity.this.timetable.directions[StopTTActivity.this.direction];
            // Merges the view's notes with the direction's notes.
            Note[] dtnotes = ( (StopTTView) StopTTActivity.this.findViewById( R.id.stopTTView1 ) ).getNotes();
            Note[] dnotes = direction.notes;

            // Keyed by note id, so a note found in both arrays is shown once; the direction's
            // copy, put second, replaces the view's.
            HashMap<String, Note> noteMap = new HashMap<>();

            // Both loops end when the array end (or a null array) is reached.
            try
            {
                // A null element also throws here, which ends the loop and skips the notes after
                // it.
                int i = 0;
                while( true )
                {
                    (noteMap).put( dtnotes[i].id, dtnotes[i] );
                    ++i;
                }
            }
            catch( Exception e )
            {
            }

            try
            {
                int i = 0;
                while( true )
                {
                    (noteMap).put( dnotes[i].id, dnotes[i] );
                    ++i;
                }
            }
            catch( Exception e )
            {
            }

            // HashMap gives no defined order, so the dialog order can differ from the array order.
            ArrayList<Note> notes = new ArrayList<>();

            for( Note newNote : noteMap.values() )
            {
                notes.add( newNote );
            }

            NoteDialogFragment ndf = new NoteDialogFragment( getString( R.string.tr_16_103 ), getString( R.string.tr_0_0 ), notes );
            ndf.show( getSupportFragmentManager(), "note_dialog" );
        }
    }

    @Override
    public void onClick( int firstVisibleIndex )
    {
        // Ignores clicks once the next screen has been started.
        if( this.hasStartedNextActivity )
        {
            return;
        }

        // -1 means no row was hit, so nothing happens.
        if( firstVisibleIndex != -1 )
        {
            this.hasStartedNextActivity = true;

            Intent intent;

            // usecontinental picks the continental layout; otherwise the matrix layout opens.
            if( !this.usecontinental )
            {
                intent = new Intent( this, TTMatixActivity.class );
            }
            else
            {
                intent = new Intent( this, TTContinentalActivity.class );
            }

            intent.putExtra( TimeTable.KEY_RESOURCE_ID, this.rid );
            intent.putExtra( TimeTable.EXTRA_SELECTED_LINE, this.selectedLine );
            intent.putExtra( TimeTable.EXTRA_TIME, this.time );
            intent.putExtra( TimeTable.EXTRA_DIRECTION, this.direction );
            intent.putExtra( TimeTable.EXTRA_DAY, this.day );
            intent.putExtra( TimeTable.EXTRA_TITLE, this.title );
            // Passes the clicked index so the next screen can start at that row.
            intent.putExtra( "key_first_visible_index", firstVisibleIndex );

            intent.putExtra( "key_region_id", this.getRegionID() );
            intent.putExtra( "key_region", this.getRegion() );

            startActivityOverride( intent );

            // This screen leaves the back stack, so going back skips it; hasStartedNextActivity
            // stays true until it is destroyed.
            finish();
            System.gc();
        }
    }

}
