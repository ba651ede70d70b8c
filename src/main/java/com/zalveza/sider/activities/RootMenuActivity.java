/*
 * Hosts the sliding menu and the content fragment it swaps. Each section click handler marks its
 * menu view as selected and replaces the content frame with a new fragment, or just closes the
 * menu if that section is already selected. The login and logout buttons follow the connected user
 * from UserProvider. After a successful login, items saved without a user are moved into the new
 * user's package. The providers are made in onCreate, replaced in every onResume and cancelled in
 * every onPause, so results delivered before the first onResume still find them. mContent is saved
 * and restored across recreation so that it keeps receiving activity results.
 */
package com.zalveza.sider.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zalveza.sider.R;
import com.zalveza.sider.fragments.ContentMenuFragment;
import com.zalveza.sider.fragments.CreditsFragment;
import com.zalveza.sider.fragments.HelpFragment;
import com.zalveza.sider.fragments.HomeFragment;
import com.zalveza.sider.fragments.MenuFragment;
import com.zalveza.sider.fragments.MobilistFragment;
import com.zalveza.sider.fragments.OrderFragment;
import com.zalveza.sider.fragments.PackageFragment;
import com.zalveza.sider.models.Item;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.models.User;
import com.zalveza.sider.providers.DataProvider;
import com.zalveza.sider.providers.IProviderListener;
import com.zalveza.sider.providers.PackageProvider;
import com.zalveza.sider.providers.UserProvider;
import com.zalveza.sider.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RootMenuActivity extends SlidingFragmentActivity implements
		IProviderListener {

	/**
	 * The current content fragment. switchContent updates it, onSaveInstanceState stores it and
	 * onActivityResult forwards every result to it.
	 */
	private ContentMenuFragment mContent;
	/**
	 * The menu view currently marked selected; setCurrentSection deselects it before selecting the
	 * next one.
	 */
	private View currentSection;
	private UserProvider userProvider;
	private PackageProvider packageProvider;

	public static Intent newInstance(Activity activity) {
		Intent i = new Intent(activity, RootMenuActivity.class);
		// With CLEAR_TOP, if an instance already exists in the task, the activities above it are
		// closed instead of a second instance being stacked.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	public void clickColis(View v) {
		// A selected view is already the current section, so the click only closes the menu and
		// does not recreate the fragment.
		if (v.isSelected()) {
			getSlidingMenu().showContent();
		} else {
			setCurrentSection(v);
			switchContent(new PackageFragment());
		}
	}
	
	public void clickCredits(View v) {
		if (v.isSelected()) {
			getSlidingMenu().showContent();
		} else {
			setCurrentSection(v);
			switchContent(new CreditsFragment());
		}
	}

	public void clickHelp(View v) {
		if (v.isSelected()) {
			getSlidingMenu().showContent();
		} else {
			setCurrentSection(v);
			switchContent(new HelpFragment());
		}
	}

	public void clickHome(View v) {
		if (v.isSelected()) {
			getSlidingMenu().showContent();
		} else {
			setCurrentSection(v);
			switchContent(new HomeFragment());
		}
	}

	public void clickLogin(View v) {
		// The request code must match the login case in onActivityResult.
		startActivityForResult(LoginActivity.newInstance(this), Constants.REQUEST_CODE_LOGIN);
	}

	/**
	 * The client id is read before the saved user is erased and is then passed to logout. The
	 * buttons are swapped and the content fragment is told about the logout.
	 */
	public void clickLogout(View v) {
		User user = userProvider.getConnectedUser();
		String tmpClientID = user.getClientId();
		userProvider.eraseSavedUser();
		userProvider.logout(tmpClientID);
		findViewById(R.id.login).setVisibility(View.VISIBLE);
		findViewById(R.id.logout).setVisibility(View.GONE);
		mContent.dispatchEvent(ContentMenuFragment.MenuEvent.LOGOUT);
	}

	public void clickMobiliste(View v) {
		if (v.isSelected()) {
			getSlidingMenu().showContent();
		} else {
			setCurrentSection(v);
			switchContent(new MobilistFragment());
		}
	}

	public void clickOrder(View v) {
		if (v.isSelected()) {
			getSlidingMenu().showContent();
		} else {
			setCurrentSection(v);
			switchContent(new OrderFragment());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The focus is read before dispatch; a release outside the field that is still focused
		// hides the soft keyboard.
		View v = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(ev);

		if (v instanceof EditText) {
			View w = getCurrentFocus();
			// The touch may have cleared the focus.
			if (w == null)
				return ret;
			int scrcoords[] = new int[2];
			w.getLocationOnScreen(scrcoords);
			// Example: raw y 500, top 100 and screen y 180 give y 420, which counts as outside a
			// field whose bottom is 160.
			float x = ev.getRawX() + w.getLeft() - scrcoords[0];
			float y = ev.getRawY() + w.getTop() - scrcoords[1];

			if (ev.getAction() == MotionEvent.ACTION_UP
					&& (x < w.getLeft() || x >= w.getRight()
							|| y < w.getTop() || y > w.getBottom())) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
						.getWindowToken(), 0);
			}
		}
		return ret;
	}

	/**
	 * Copies each item of the package stored under a null user into newUser's package, then clears
	 * the null-user package.
	 */
	private void mergePackage(ArrayList<Item> oldPackage, User newUser) {
		for(Item item : oldPackage){
			packageProvider.createUpdateItem(newUser, item);
		}
		packageProvider.clearPackage(null);
	}
	
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		
		switch (requestCode) {
		case Constants.REQUEST_CODE_LOGIN:
			if (resultCode == Activity.RESULT_OK) {
				// onActivityResult runs before onResume, so these are the providers made in
				// onCreate or the previous onResume; the calls below only read and write the
				// local databases.
				ArrayList<Item> oldPackage = packageProvider.getPackage(null);
				User user = userProvider.getConnectedUser();
				// An empty package saved without a user needs no merge.
				if(oldPackage.size() > 0){
					mergePackage(oldPackage, user);
				}
				refreshUserStatus();
			}
			break;

		default:
			break;
		}
		// Every result, login or not, is passed on to the current content fragment, which may have
		// started the request through startNextActivityForResult.
		mContent.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, the user is also logged out through the provider.
		userProvider.logout();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_root_menu);
		// A result may arrive before the first onResume, when the activity was recreated meanwhile.
		userProvider = new UserProvider(this, this);
		packageProvider = new PackageProvider(this, this);

		// When the layout has no menu_frame, the menu frame is placed behind the content and can
		// be slid open from anywhere. When the layout already contains it, an empty view goes
		// behind and sliding is turned off.
		if (findViewById(R.id.menu_frame) == null) {
			setBehindContentView(R.layout.menu_frame);
			getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		} else {
			View v = new View(this);
			setBehindContentView(v);
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}

		// Restores the fragment stored under "mContent"; with no saved state or no stored
		// fragment, the home fragment is used.
		if (savedInstanceState != null) {
			mContent = (ContentMenuFragment) getSupportFragmentManager()
					.getFragment(savedInstanceState, "mContent");
		}
		if (mContent == null) {
			mContent = new HomeFragment();
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mContent).commit();

		// The menu fragment goes into menu_frame in either layout case above.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new MenuFragment()).commit();
		SlidingMenu sm = getSlidingMenu();
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindScrollScale(0.25f);
		sm.setFadeDegree(0.25f);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelled here and recreated in onResume, so each visible period uses fresh providers.
		userProvider.cancel();
		packageProvider.cancel();
	}

	@Override
	public void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Open the menu shortly after the activity is created.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getSlidingMenu().showMenu();
			}
		}, 200L);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Replaces the providers from onCreate or the previous onResume, then sets the buttons
		// from the connected user.
		userProvider = new UserProvider(this, this);
		packageProvider = new PackageProvider(this, this);
		refreshUserStatus();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the getFragment lookup in onCreate, which uses the same key.
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}

	// UserProvider handling
	@Override
	public void providerFinishedWithError(final DataProvider provider,
			int httpCode, Exception exception, String errorMsg, JSONObject data) {
		// An error re-enables both buttons that providerStarted disabled and leaves their
		// visibility unchanged.
		findViewById(R.id.login).setEnabled(true);
		findViewById(R.id.logout).setEnabled(true);
	}

	// UserProvider handling
	@Override
	public void providerFinishedWithSuccess(
			final DataProvider provider, final List<? extends Resource> resource,
			int httpCode, Exception exception, String errorMsg,
			JSONObject data, int count, int page, int perPage) {
		findViewById(R.id.login).setEnabled(true);
		findViewById(R.id.logout).setEnabled(true);
		// Any success shows logout and hides login, whichever provider finished.
		findViewById(R.id.login).setVisibility(View.GONE);
		findViewById(R.id.logout).setVisibility(View.VISIBLE);
		
	}

	// UserProvider handling
	@SuppressWarnings("synthetic-access")
	@Override
	public void providerFinishedWithSuccess(final DataProvider provider,
			final Resource resource, int httpCode, Exception exception,
			String errorMsg, JSONObject data) {
		findViewById(R.id.login).setEnabled(true);
		findViewById(R.id.logout).setEnabled(true);
		findViewById(R.id.login).setVisibility(View.GONE);
		findViewById(R.id.logout).setVisibility(View.VISIBLE);
	}

	// UserProvider handling
	@Override
	public void providerStarted(final DataProvider provider) {
		// Both buttons stay disabled while a request runs, so a second login or logout cannot
		// start.
		findViewById(R.id.login).setEnabled(false);
		findViewById(R.id.logout).setEnabled(false);
	}

	/**
	 * Chooses the buttons from getConnectedUser alone, with no request: null shows login, and any
	 * user shows logout and logs the first name.
	 */
	public void refreshUserStatus() {
		User user = userProvider.getConnectedUser();
		if (user != null) {
			findViewById(R.id.login).setVisibility(View.GONE);
			findViewById(R.id.logout).setVisibility(View.VISIBLE);
			Log.d("LOG USER", user.getFirstName());

		} else {
			findViewById(R.id.login).setVisibility(View.VISIBLE);
			findViewById(R.id.logout).setVisibility(View.GONE);
			Log.d("LOG USER", "user is not connected");
		}
	}

	/**
	 * Clearing the previous selection first keeps at most one section selected; pCurrentSection
	 * must not be null.
	 */
	public void setCurrentSection(final View pCurrentSection) {
		if (currentSection != null) {
			currentSection.setSelected(false);
		}
		currentSection = pCurrentSection;
		currentSection.setSelected(true);
	}

	// allow children fragment to start new activity
	public void startNextActivity(final Intent intent) {
		startActivity(intent);
	}

	public void startNextActivityForResult(final Intent intent,
			final int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Records the fragment as mContent before the replacement is committed. If the menu is open,
	 * it is closed 50 ms later rather than at once.
	 */
	public void switchContent(final ContentMenuFragment fragment) {
		mContent = fragment;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).commit();
		if (getSlidingMenu().isMenuShowing()) {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					getSlidingMenu().showContent();
				}
			}, 50);
		}
	}

	/**
	 * Refreshes the login buttons before the menu opens or closes, so the menu shows the current
	 * user state.
	 */
	public void toggleMenu(final View v) {
		refreshUserStatus();
		getSlidingMenu().toggle(true);
	}
}
