/*
 * Shows the trust list and lets the user select records for removal. The list of selected ids also
 * serves as the mode flag: empty means the normal view, and non-empty means delete mode. The
 * public methods mark rows, update the action bar and expose the selection. The remove menu item
 * sends the selection to DeleteTrustedListRecordsAsyncTask; when its handler gets a message, the
 * screen returns to the view page and onResume rebuilds the layout. The back key and other menu
 * items first leave delete mode instead of acting.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.DeleteTrustedListRecordsAsyncTask;

import java.util.LinkedList;
import java.util.List;

public class TrustListActivity extends AbstractBaseActivity {

	ListView listView;
	MenuItem removeRecordMenuItem;
	MenuItem addRecordMenuItem;
	List<Long> mRecordIdsToDelete = new LinkedList<Long>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override    
	protected void onResume(){
		super.onResume();
		
		setTitle(R.string.trust_list);
		// The layout is set on every resume, not in onCreate, so calling onResume again after a
		// delete builds a fresh list view.
		setContentView(R.layout.trust_list);
		listView=(ListView) findViewById(android.R.id.list);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.trust_list_menu, menu);
        // Both items are kept so later clicks can be matched against them and their visibility
        // switched between modes.
        addRecordMenuItem = menu.findItem(R.id.add_record);
        removeRecordMenuItem = menu.findItem(R.id.remove_record);

        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
         
         if (menuItem.equals(addRecordMenuItem)) {
 			Intent intent = new Intent(TrustListActivity.this, PhoneBookListForTrustListActivity.class);
             startActivity(intent);
         } else if (menuItem.equals(removeRecordMenuItem)) {
        	 Handler handler = new Handler() {
        	      @Override
        	      public void handleMessage(Message msg) {
        	    	  restoreScreenToViewPage();
        	          //Recall onResume to make the list display the latest info
        	    	  onResume();
        	      }
        	 };
        	 
        	 new DeleteTrustedListRecordsAsyncTask(handler, mRecordIdsToDelete).execute();
         } else if (checkIfInDeletePageMode()){
        	 return true;
         }
		
        return super.onOptionsItemSelected(menuItem);
     }
	
     private void restoreScreenToViewPage(){
    	 mRecordIdsToDelete.clear();
    	 for (View view : listView.getTouchables()) {
       		  view.setBackgroundResource(android.R.color.transparent);
       		}
    	 changeAppearanceToViewPage();
     }
     
     /**
      * Leaves delete mode as a side effect: a non-empty selection is cleared and the view page
      * restored, and true tells the caller the event is used up.
      */
     private boolean checkIfInDeletePageMode() {
    	 boolean isInDeletePageMode;
    	 if (!mRecordIdsToDelete.isEmpty()) {
    		 restoreScreenToViewPage();
    		 isInDeletePageMode = true;
    	 } else {
    		 isInDeletePageMode = false;
    	 }
    	 
    	 return isInDeletePageMode;
     }
     
     @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
		    if(checkIfInDeletePageMode())
		    	return true;
	    }  
	    return super.onKeyDown(keyCode, event);
	 }

	public void setupItemBackgroundAndActionBarAppearance(View view, Long recordId ) {
        if (mRecordIdsToDelete.contains(recordId)) {
        	// recordId is a Long, so this resolves to remove(Object) and drops the id by value
        	// rather than by index.
        	mRecordIdsToDelete.remove(recordId);
        	view.setBackgroundResource(android.R.color.transparent);
        } else {
        	mRecordIdsToDelete.add(recordId);
        	view.setBackgroundResource(R.drawable.item_checked);
        }
        
        // Example: with ids 4 and 9 selected the title shows a count of 2; deselecting both
        // empties the list and the view page comes back.
        if(mRecordIdsToDelete.isEmpty()) {
        	changeAppearanceToViewPage();
        } else {
        	 getSupportActionBar().setTitle(getString(R.string.selected_record, mRecordIdsToDelete.size()));
        }
	}

	private void changeAppearanceToViewPage() {
		getSupportActionBar().setTitle(getString(R.string.trust_list));
		addRecordMenuItem.setVisible(true);
		removeRecordMenuItem.setVisible(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.banner_header));
		if(abTitle != null)
			abTitle.setTextColor(getResources().getColor(R.color.accent_23));
	}
	
	/**
	 * Returns the live list itself, so changes made by a caller change the selection here too.
	 */
	public List<Long> getTrustListRecordIdsForDelete() {
		return mRecordIdsToDelete;
	}

	public void changeAppearanceToDeletePage(View view) {
		view.setBackgroundResource(R.drawable.item_checked);
		// The count is fixed at 1, for the single row highlighted above.
		getSupportActionBar().setTitle(getString(R.string.selected_record, 1));
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.holo_red_light));
		addRecordMenuItem.setVisible(false);
		removeRecordMenuItem.setVisible(true);
		if(abTitle != null)
			abTitle.setTextColor(getResources().getColor(android.R.color.white));
	}

}
