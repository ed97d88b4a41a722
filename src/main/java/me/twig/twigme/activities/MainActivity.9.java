package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import com.mikepenz.materialdrawer.Drawer;
import java.io.File;
import java.util.HashMap;
import me.twig.fam.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CardNotificationsGroupFragment;
import me.twig.twigme.fragments.CardsGridFragment;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.fragments.NoResultsFoundFragment;
import me.twig.twigme.helpers.RecentlySearchedDbHelper;
import me.twig.twigme.helpers.RecentlyVisitedDbHelper;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.logger.Log;
import me.twig.twigme.receivers.WifiScanBroadcastReceiver;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;
import org.json.JSONObject;

public class MainActivity extends BaseActivity
		implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

	WifiScanBroadcastReceiver mWifiScanReceiver;

	private static int currentLevel = 0; // Denotes the level in the screen stack
	private static String currentUrl = Constants.DASHBOARD_URL;
	private static String currentMethod = "GET";
	private static String currentJsonData = null;
	private HashMap<Integer,String> url = new HashMap<>();
	private HashMap<Integer,String> method = new HashMap<>();
	private HashMap<Integer,String> jsonData = new HashMap<>();
	private HashMap<Integer,String> levelTitle = new HashMap<>();
	private HashMap<Integer,String> levelSubitle = new HashMap<>();
	private HashMap<Integer,String> levelFloatingActionButtonData = new HashMap<>();
	private HashMap<Integer,String> levelBottomBarData = new HashMap<>();

	private RecentlyVisitedDbHelper recentlyVisitedDbHelper;
	private RecentlySearchedDbHelper recentlySearchedDbHelper;

	private TransparentProgressDialog transparentProgressDialog;
	Activity thisActivity;

	private BroadcastReceiver dashboardResponseThroughLoginGotBroadCastListener;

	private BroadcastReceiver mNotificationBroadcastReceiver;

	private BroadcastReceiver getNewVersionAvailableBroadCastListener;

	LocationManager mlocManager;
	LocationListener mlocListener;

	Drawer drawer;


	private void unregisterWifiReceiver() {
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered. That case is caught here.
			unregisterReceiver(mWifiScanReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mlocManager!=null){
			// removeUpdates needs a location permission, so it runs only while fine or coarse
			// location is still granted.
			if(ContextCompat.checkSelfPermission(
					this,
					Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED
					||
					ContextCompat.checkSelfPermission(
							this,
							Manifest.permission.ACCESS_COARSE_LOCATION)
							== PackageManager.PERMISSION_GRANTED){

				mlocManager.removeUpdates(mlocListener);

			}
		}
		recentlyVisitedDbHelper.close();
		recentlySearchedDbHelper.close();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationBroadcastReceiver);
		// Each cache folder is emptied only once it holds more than the given count of entries:
		// 20, 20 and 10 here.
		new DeleteAppTempCachedBusinessImages().execute(getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + "images" + File.separator + "BusinessBackgroundImageTemp", String.valueOf(20));
		new DeleteAppTempCachedBusinessImages().execute(getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + "images" + File.separator + "BusinessToolbarBackgroundImageTemp", String.valueOf(20));
		new DeleteAppTempCachedBusinessImages().execute(getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + "images" + File.separator + "BusinessShortcutImageTemp", String.valueOf(10));
		if(transparentProgressDialog != null){
			transparentProgressDialog.dismiss();
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(getNewVersionAvailableBroadCastListener);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dashboardResponseThroughLoginGotBroadCastListener);
	}

	public class DeleteAppTempCachedBusinessImages extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... values) {
			// values[0] is the directory path and values[1] is the entry limit as a decimal
			// string. A non-numeric limit throws NumberFormatException.
			String directory = values[0];
			String deleteFileLimit = values[1];
			deleteDirectory(new File(directory), Integer.parseInt(deleteFileLimit));
			return null;
		}

		@Override
		protected void onProgressUpdate(String... valuesForUpdate) {
		}

		@Override
		protected void onPostExecute(String resultToUpdate) {
		}
	}

	// Empties the directory only once it holds more than 'limit' entries, then tries to delete it
	public static boolean deleteDirectory(File path, int limit) {
		if( path.exists() ) {
			File[] files = path.listFiles();
			// listFiles gives null for a non-directory or on an I/O error. This reports success
			// without deleting anything.
			if (files == null) {
				return true;
			}
			else if(files.length>limit) {
				for(int i=0; i<files.length; i++) {
					if(files[i].isDirectory()) {
						// Subdirectories are judged against the same limit. One with fewer entries
						// is kept, and its entries are kept with it.
						deleteDirectory(files[i], limit);
					}
					else {
						files[i].delete();
					}
				}
			}
		}
		// delete only removes an empty directory. With limit 20 and 15 entries nothing is removed,
		// and this returns false.
		return( path.delete() );
	}

	@Override
	public void onBackPressed() {

		if (drawer != null && drawer.isDrawerOpen()) {
			drawer.closeDrawer();
		} else {
			if (Constants.IS_WORKFLOW_TYPE_BUSINESS) {
				setOtherTitle(null);
			}

			boolean showFavPromptOnExit = false;
			CardsListFragment sublevelCardsFragment;
			CardsGridFragment sublevelCardsGridFragment;
			String businessTwigmeTagId = null;

			Fragment sublevelFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
			// Since && binds tighter than ||, this finishes either on the dashboard with an
			// ordinary card fragment shown, or whenever one or no back-stack entries remain,
			// whatever the URL.
			if (currentUrl != null && currentUrl.equalsIgnoreCase(Constants.DASHBOARD_URL) && (!(sublevelFragment instanceof CardNotificationsGroupFragment) && !(sublevelFragment instanceof NoResultsFoundFragment)) || getSupportFragmentManager().getBackStackEntryCount() <= 1) {

				// currentLevel is static, so it is decremented here too; otherwise the next
				// instance would start one level too deep.
				currentLevel -= 1;
				finish();

			} else {

				if (getSupportFragmentManager().getBackStackEntryCount() > 1) {

					if (sublevelFragment instanceof CardsListFragment) {
						sublevelCardsFragment = (CardsListFragment) sublevelFragment;
						showFavPromptOnExit = sublevelCardsFragment.showFavPromptOnExit;
						businessTwigmeTagId = sublevelCardsFragment.businesstagid;
					} else if (sublevelFragment instanceof CardsGridFragment) {
						sublevelCardsGridFragment = (CardsGridFragment) sublevelFragment;
						showFavPromptOnExit = sublevelCardsGridFragment.showFavPromptOnExit;
						businessTwigmeTagId = sublevelCardsGridFragment.businesstagid;
					} else if (sublevelFragment instanceof CardNotificationsGroupFragment) {
						// The notification group is an overlay on the current level: it is popped
						// without changing currentLevel, and that level's titles are restored.
						setPageTitle(levelTitle.get(currentLevel));
						setPageSubtitle(levelSubitle.get(currentLevel));
						getSupportFragmentManager().popBackStackImmediate();
						checkAndActivateBottomBarButton(null, null);
						enableSwipeToRefresh(true);
						checkAndShowProgressBarOnTopBar();
						return;

					} else if (sublevelFragment instanceof NoResultsFoundFragment) {
						enableSwipeToRefresh(true);
						// Running pending transactions now means the fragment read in
						// checkAndShowProgressBarOnTopBar is the one shown after the pop.
						getSupportFragmentManager().popBackStack();
						getSupportFragmentManager().executePendingTransactions();
						dismissSnackBar(true);
						checkAndShowProgressBarOnTopBar();
						return;
					}

					if (showFavPromptOnExit && businessTwigmeTagId != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);

						builder.setTitle(getApplicationContext().getResources().getString(R.string.favorite));
						builder.setIcon(
								ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_favorite_true)
						);
						builder.setMessage(getApplicationContext().getResources().getString(R.string.markThisBusinessFevConnected));
						builder.setNegativeButton(
								getApplicationContext().getResources().getString(R.string.no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										decreaseLevelAndBackPress();
									}
								}
						);
						builder.setPositiveButton(
								getApplicationContext().getResources().getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// currentUrl still points at the level being left, because
										// the level is decremented only after the request.
										String markAsFavURL = Constants.MARK_AS_FAVOURITE.concat(TwigMeChecker.getTwigMeTagFromTwigMeUrl(currentUrl));

										try {
											JSONObject data = new JSONObject();
											data.put("currentvalue", true);

											TwigmeAPI.fetch(thisActivity, markAsFavURL, "PUT", data.toString(), false, new TwigmeAPI.IAPICallback() {
												@Override
												public void success(TwigmeAPI.CallResult result) {
													decreaseLevelAndBackPress();
												}

												@Override
												public void failure(TwigmeAPI.CallResult result) {
													Utils.showToast(thisActivity, "" + result.getFailureMessage());
													Log.e("TwigMe", "" + result.getFailureMessage());
													decreaseLevelAndBackPress();
												}
											});

										} catch (Exception e) {
											e.printStackTrace();
											decreaseLevelAndBackPress();
										}
									}
								}
						);

						// The user must answer. Every answer, including a failed request or a
						// thrown exception, ends in decreaseLevelAndBackPress, so back navigation
						// always completes.
						builder.setCancelable(false);
						builder.show();

					} else {
						decreaseLevelAndBackPress();
					}

				} else {
					currentLevel -= 1;
					finish();
				}
			}
		}
	}

	private void decreaseLevelAndBackPress() {
		currentLevel -= 1;
		// Restores the request of the level being returned to. A level that was never stored
		// yields null from the maps.
		currentUrl = url.get(currentLevel);
		currentMethod = method.get(currentLevel);
		currentJsonData = jsonData.get(currentLevel);
		backPressChangeScreen(true);
	}

	private boolean checkBottomBar(boolean back){

		boolean checkBottomBar = false;

		String bottomBarLevel = null;
		String bottomBarLevelPrev = null;

		try {
			JSONObject data = new JSONObject(levelBottomBarData.get(currentLevel));

			if (data.has("bottom_bar")) {
				bottomBarLevel = data.getString("bottom_bar");
			}

			if(back){
				// On back the level has already been decremented, so the screen just left is at
				// currentLevel+1; going forward, it is currentLevel-1.
				data = new JSONObject(levelBottomBarData.get(currentLevel+1));
			}
			else{
				data = new JSONObject(levelBottomBarData.get(currentLevel-1));
			}

			if (data.has("bottom_bar")){
				bottomBarLevelPrev = data.getString("bottom_bar");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only true when both levels declare a bottom_bar and the values match ignoring case.
		// Absence on either side counts as different.
		if(bottomBarLevelPrev!=null&&bottomBarLevel!=null&&bottomBarLevelPrev.equalsIgnoreCase(bottomBarLevel)){
			checkBottomBar = true;
		}

		return checkBottomBar;
	}

	private boolean checkFloatingButtonData(boolean back){

		boolean checkFab = false;

		String fabDataLevel = null;
		String fabDataLevelPrev = null;


		try {
			JSONObject data = new JSONObject(levelFloatingActionButtonData.get(currentLevel));

			if (data.has("floating_buttons")) {
				fabDataLevel = data.getString("floating_buttons");
			}
			else {
				fabDataLevel = null;
			}

			if(back){
				// Same neighbour rule as checkBottomBar: currentLevel+1 after going back,
				// currentLevel-1 after going forward.
				data = new JSONObject(levelFloatingActionButtonData.get(currentLevel+1));
			}
			else{
				data = new JSONObject(levelFloatingActionButtonData.get(currentLevel-1));
			}

			if (data.has("floating_buttons")){
				fabDataLevelPrev = data.getString("floating_buttons");
			}
			else {
				fabDataLevelPrev = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// True only when both levels carry equal floating_buttons data. Any parse failure leaves a
		// side null, which yields false.
		if(fabDataLevelPrev!=null&&fabDataLevel!=null&&fabDataLevelPrev.equalsIgnoreCase(fabDataLevel)){
			checkFab = true;
		}

		return checkFab;
	}

	private void checkAndShowProgressBarOnTopBar(){
		Fragment sublevelFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
		// Only a CardsListFragment can show the cached-percentage progress.
		if(sublevelFragment instanceof CardsListFragment){
			CardsListFragment cardsListFragment = (CardsListFragment)sublevelFragment;
            if(cardsListFragment.isShowProgressPercentage()) {
                cardsListFragment.showNumberOfProjectsCachedPercentageOnTopBar();
            }
		}
	}

}
