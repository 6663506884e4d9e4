package com.brilaria.nav.ges.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.RemoteViews;

import com.brilaria.nav.ges.R;
import com.brilaria.nav.ges.board.VisionBoard;
import com.brilaria.nav.ges.board.VisionBoardActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service which updates widget views with the latest
 * thumbnail produced by vision board.
 */
public class BoardWidgetUpdateService extends Service {
    private static final String TAG = "BoardWidgetUpdateService";
        
    public static final String EXTRA_WIDGET_IDS = "com.brilaria.nav.ges.widget.WIDGET_IDS";
    public static final String EXTRA_SAME_IMAGE = "com.brilaria.nav.ges.widget.SAME_IMAGE";
    
    private int total;
    private int finished;
    private boolean stopped = false;
    
    @Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		Log.d(TAG, "onStartCommand");
		if(intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		
		final boolean sameImage = intent.getBooleanExtra(EXTRA_SAME_IMAGE, false);
		final int[] appWidgetIds = intent.getIntArrayExtra(EXTRA_WIDGET_IDS);
		
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		final SharedPreferences infoPrefs = getSharedPreferences(BoardWidgetProvider.WIDGET_PREFS, MODE_PRIVATE);
		
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				run(sameImage, appWidgetIds, appWidgetManager, infoPrefs);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Stops only if no newer start request has come in since this one.
				stopSelf(startId);
			}
			
		}.execute();
		
				
		// If the process dies before stopSelf(startId), the same intent is delivered again.
		return START_REDELIVER_INTENT;
	}

	private void run(boolean sameImage, final int[] appWidgetIds, final AppWidgetManager appWidgetManager, final SharedPreferences infoPrefs) {
        final int len = appWidgetIds.length;
        // With sameImage one thumbnail serves every id, so only one board name is needed.
        int times = sameImage ? 1 : len;
        int current = 0;
        while (current < times && current < len) {
            final int appWidgetId = appWidgetIds[current];
            String boardName = infoPrefs.getString(appWidgetId + BoardWidgetProvider.PREFSKEY_SUFFIX_NAME, "");
            if (boardName.isEmpty()) {
            	Log.e(TAG, "invalid name");
            	// try the next widget instead
            	times++;
            } else {
                final String path = VisionBoard.getThumbnailPath(this, boardName);
                           
				// Build the widget update
				RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.widget_board);
				
		        // Widgets on the lock screen get no click intent, so tapping them opens nothing.
		        if (!isOnLockScreen(appWidgetManager, appWidgetId)) {
		        	Intent openVB = new Intent(this, VisionBoardActivity.class);
		        	openVB.putExtra("com.brilaria.nav.ges.board.visionBoardName", boardName);
		        	// Extras don't count when PendingIntents are matched, so the board-based
		        	// request code keeps boards from sharing one intent.
		        	PendingIntent pendingIntent = PendingIntent.getActivity(this, boardName.hashCode(), openVB, 0);
	                updateViews.setOnClickPendingIntent(R.id.widget_board_img, pendingIntent);
		        }
				
				if (sameImage) {
					new LoaderTask(path, appWidgetIds).execute(updateViews);
				} else {
					
					new LoaderTask(path, appWidgetId).execute(updateViews);
				}
			}
            current++;
        }
	}
 
    /**
     * Task loading bitmap from local storage.
     */
    private class LoaderTask extends AsyncTask<RemoteViews, Void, Bitmap> {
    	
    	private final Context context;
        private final int[] ids;
        private final String filepath;
        
        private RemoteViews rv;
        
        public LoaderTask(String filepath, int... appWidgetIds) {
        	this.filepath = filepath;
        	context = BoardWidgetUpdateService.this;
            ids = appWidgetIds;
        }

		@Override
		protected Bitmap doInBackground(RemoteViews... params) {
			Log.d(TAG, "doInBackground launch");
			// Kept for onPostExecute, which fills in the bitmap and pushes the views.
			rv = params[0];
			
			
				FileInputStream fis = null;
				Bitmap bmp = null;
				try {
					Uri uri = Uri.fromFile(new File(filepath));
		            bmp = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
		            // Any IOException, including this one, leaves the result null.
		            if (bmp == null) {
		            	throw new FileNotFoundException("BitmapFactory.decodeStream() returned null");
		            }
		        } catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return bmp;
		        
		}

		@Override
		protected void onPostExecute(Bitmap result) {
		 
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			rv.setImageViewBitmap(R.id.widget_board_img, result);
			appWidgetManager.updateAppWidget(ids, rv);
			// Counts widgets updated, not tasks: a sameImage task adds all its ids.
			finished += ids.length;
			if (finished == total) {
				if (!stopped) {
					stopped = true;
					stopSelf();
				}
			}
		}
		 
    }
        
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static boolean isOnLockScreen(AppWidgetManager appWidgetManager, int appWidgetId) {
    	// The host category option exists only from API 17; older devices always count as not on
    	// the lock screen.
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
    			appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
