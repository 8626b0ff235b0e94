/*
 * Hosts the user account screens: a my-account page, a simple registration page, and a four-page
 * login and signup wizard built from fragments. It also handles links whose rvs and token query
 * parameters verify an attribute. Fragment callbacks land here and call server requests inside
 * runnables given to startThreadWithRunnable or Async.startWithRunnable. Results come back through
 * runOnUiThread, which swaps or refreshes fragments found by tag. userSession, ongoingUserLogin,
 * ongoingUserRegistration, sessionIsVerified and fragmentCount are shared between those runnables
 * and UI code. The caller gets the outcome through setResult with one of the RESULT_ codes plus
 * the session, a message flag and its own KEY_EXTRA_DATA bundle.
 */
package se.obvonia.android.mobitime.Useraccount;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import se.obvonia.android.dialogfragments.SimpleMessageDialogFragmentWithQ;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.RunSafe;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.Useraccount.Fragments.LoginFragment;
import se.obvonia.android.mobitime.Useraccount.Fragments.SignupAttributeFragment;
import se.obvonia.android.mobitime.Useraccount.Fragments.SignupFragment;
import se.obvonia.android.mobitime.Useraccount.Fragments.UserAccountRegisterFragment;
import se.obvonia.android.mobitime.Useraccount.Models.OngoingUserLogin;
import se.obvonia.android.mobitime.Useraccount.Models.OngoingUserRegistration;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountAttribute;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountException;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountResponse;
import se.obvonia.android.mobitime.Useraccount.Requests.UserAccountRequests;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.callabableTraffic.Fragments.MyAccountFragment;
import se.obvonia.android.mobitime.callabableTraffic.Fragments.RegisterAccountFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.patternticket.Activities.TicketListActivity;
import se.obvonia.android.mobitime.tasks.FetchResourceTask;
import se.obvonia.android.mobitime.tasks.FetchUserSessionTask;
import se.obvonia.android.mobitime.tasks.WriteUserSessionTask;
import se.obvonia.android.mobitime.util.XAnimationUtils;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.HttpException;
import se.obvonia.util.ByteArrayInput;

/**
 * Implements the callback interfaces of the account fragments, the question dialog and
 * FetchResourceTask, so that every child screen and download reports back to this activity.
 */
public class AccountActivity extends ActivityX implements XFragment.IXFragmentCallbacks, MyAccountFragment.IOnChangeMyAccountInformation, SimpleMessageDialogFragmentWithQ.IOnQuestionAnwered, RegisterAccountFragment.IOnRegisterComplete, UserAccountRegisterFragment.UserAccountRegisterInterface, FetchResourceTask.IOnDownloaded, FetchResourceTask.IOnPreProcess
{
	/**
	 * Only ever holds 0 in this class; it is sent as key_viewtype to RegisterAccountFragment and
	 * MyAccountFragment.
	 */
	private byte visualization = 0;
	public static final String KEY_EXTRA_DATA = "key_extra_data";
	public static final String KEY_USER_REGISTRATION = "key_is_user_registration";
	public static final String KEY_PREPAID = "key_prepaid";
	/**
	 * Query parameter names read from a link URI, in onCreate and in onNewIntent.
	 */
	private static final String KEY_TOKEN = "token";
	private static final String KEY_RVS = "rvs";
	// local cache
	private UserAccountResponse.Texts texts;
	/**
	 * Current session. Server responses, login, logout and onContinue replace it, and it is copied
	 * into fragment arguments and result intents.
	 */
	private UserSession userSession;
	private String mMessage;

	/**
	 * Registration and login progress per attribute. They are loaded with loadState, changed by
	 * the attribute callbacks and persisted with saveState after each server answer.
	 */
	private OngoingUserRegistration ongoingUserRegistration;
	private OngoingUserLogin ongoingUserLogin;
	/**
	 * Cleared when an attribute registration starts, and set again when signup finishes or a login
	 * verification gets a session. showRegistrationPage shows UserAccountRegisterFragment only if
	 * the session is logged in and this is true.
	 */
	private Boolean sessionIsVerified;

	public static final String KEY_VISUALIZATION_STYLE = "key_visualization_style";

	public static final String KEY_MESSAGE = "key_message";
	public static final String KEY_LOGIN_REQUIRED = "key_login_required";
	public static final String KEY_USERSESSION = "key_user_session";
	public static final String KEY_SHOW_CONTINUE = "key_show_continue";
	
	/**
	 * Custom result codes for setResult, next to RESULT_CANCELED, which onReturn uses.
	 */
	public static final int RESULT_LOGGED_IN             = 10;
	public static final int RESULT_LOGGED_OUT            = 11;
	public static final int RESULT_VERIFIED_AND_LOGGED_IN = 12;

	public static final int REQUEST_USER_LOGIN = 55;

    /**
     * Read from the intent only on a fresh create and not written to the instance state, so after
     * recreation it stays false.
     */
    private boolean mLoginRequired;

	/**
	 * Wizard page index: 0 is the login or register page, 1 the signup start, 2 the type 34
	 * attribute page and 3 the type 33 attribute page. showFragment and showRegistrationPage write
	 * it, and back navigation steps it down.
	 */
	int fragmentCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_layout);
		ButterKnife.bind(this);
		// Starts as verified, so a logged-in session goes straight to UserAccountRegisterFragment
		// until an attribute registration clears the flag.
		sessionIsVerified = true;
		Bundle extra = getIntent().getExtras();
		userSession = getUserSession();
		Uri deeplink = getIntent().getData();
		// A link opens the verify flow and returns early, so the login-required flag and message
		// extras are not read for it.
		if(deeplink != null) {
			loadRegionAndVerifyToken(deeplink.getQueryParameter(KEY_RVS), deeplink.getQueryParameter(KEY_TOKEN));
			return;
		}
		else if (!extra.getBoolean(KEY_USER_REGISTRATION, false)) {
			if (isLoggedIn())
				showMyPage();
			else
				showSimpleRegistrationPage();
		} else
			showRegistrationPage(true);
		// The message dialog and flags are taken from the intent only on first creation; after
		// recreation mMessage comes from onRestoreInstanceState instead, and the dialog is not
		// shown again.
		if (savedInstanceState == null) {
			mLoginRequired = getIntent().getBooleanExtra(KEY_LOGIN_REQUIRED, false);
			mMessage = getIntent().getStringExtra(KEY_MESSAGE);
		 	if(mMessage != null)
		 		showDialog(this, mMessage);
		}
	}
	
		
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Keeps the forced-message text across recreation, because result intents report whether
		// it was set.
		outState.putString(KEY_MESSAGE, mMessage);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		mMessage = savedInstanceState.getString(KEY_MESSAGE);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The help item downloads uafaq.txt and shows it through the same onSuccess and onError
		// path as onShowPUL.
		if(item.getItemId() == R.id.menu_help)
			showUAFAQ();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.information, menu);
		MenuItem item = menu.findItem(R.id.menu_help);
		// Tints the help icon with the colour getRegionColor returns for index 23 in NORMAL
		// colouring.
		ActivityX.brandMenuItem(item, getRegionColor(23, XFragment.IXFragmentCallbacks.EColoring.NORMAL));
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	
	@Override
	public void onShowPUL()
	{
		// Loading starts here and stops in onSuccess or onError, once the download of pul.txt
		// finishes.
		startLoadingAnimation();
		// download the texts from the server and show them
		FetchResourceTask task = new FetchResourceTask(getRegionID(), this, this);
		task.execute("pul.txt");
	}
	
	public void showUAFAQ()
	{
		startLoadingAnimation();
		// download the texts from the server and show them
		FetchResourceTask task = new FetchResourceTask(getRegionID(), this, this);
		task.execute("uafaq.txt");
	}
	
	/* IOnPreProcess interface */
	@Override
	public Object process(byte[] buffer) throws Exception
	{
		// Turns the downloaded bytes into a String, which is the object onSuccess later casts to
		// String.
		return ByteArrayInput.getString(buffer);
	}

	/* IOnDownloaded interface */
	@Override
	public void onSuccess(Object result)
	{
		stopLoadingAnimation();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage((String)result);
		builder.setNeutralButton(R.string.tr_0_0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		Button but = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		// Buttons exist only after show(), so the OK button gets its debug content description
		// after the dialog is displayed.
		RunSafe.setDebugContentDescription(R.string.runsafe_ok, but);
	}

	@Override
	public void onError(Exception e)
	{
		stopLoadingAnimation();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The exception message is shown as is, so an exception without a message gives an empty
		// dialog text.
		builder.setMessage(e.getMessage());
		builder.setNeutralButton(R.string.tr_0_0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private boolean isLoggedIn(){
		return (userSession != null) && userSession.isLoggedIn();
	}

    /**
     * Reads the stored region id, with -1 as the default, and loads the Region from the database
     * off the UI thread. The region is applied on the UI thread before onVerifyAttribute starts
     * its own worker with that id.
     */
    private void loadRegionAndVerifyToken(final String rvs, final String token) {
		startThreadWithRunnable(new Runnable() {
			@Override
			public void run() {
			MobiTimeDBOpenHelper db = MobiTimeDBOpenHelper.getInstance();
			final int regionid = ActivityX.readFromPrefs("key_region",-1);
			final Region region = Region.getRegion(db,regionid);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateRegion(region);
						stopLoadingAnimation();
						onVerifyAttribute(regionid,rvs,token);
					}
				});

			}
		},true);
	}

	@Override
	public void onReturn()
	{
		// Leaving without a login outcome: the session is attached only if it is logged in. The
		// KEY_MESSAGE extra carries a boolean here, true when a message or a login requirement
		// forced the screen open.
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(AccountActivity.KEY_USERSESSION, (this.userSession != null && this.userSession.isLoggedIn()) ? this.userSession : null);
		intent.putExtra(AccountActivity.KEY_MESSAGE, mMessage != null || mLoginRequired);
		intent.putExtra(KEY_EXTRA_DATA, getIntent().getBundleExtra(KEY_EXTRA_DATA));
		setResult(RESULT_CANCELED, intent);
		finish();
		onOverridePendingExit();
	}

	@Override
	public void onBackPressed() {
		// Page 0 leaves the activity; any later page steps back one. For example, fragmentCount 2
		// calls showFragment(1), which animates in from the left because 2 is greater than 1.
		if (fragmentCount == 0) {
			onReturn();
		} else {
			showFragment(fragmentCount - 1);
		}
	}

	private void showRegistrationPage(final boolean animate) {
		showRegistrationPage(null,animate);
	}

	/**
	 * Fetches the account off the UI thread, reloads both ongoing states and resets the wizard to
	 * page 0. On the UI thread it then shows UserAccountRegisterFragment for a verified logged-in
	 * session, or otherwise LoginFragment. Either way it clears the back stack, so back goes
	 * through onBackPressed instead.
	 */
	private void showRegistrationPage(final UserAccountAttribute attribute, final boolean animate) {
		startThreadWithRunnable(new Runnable() {
			@Override
			public void run() {
				// The activity may already be finishing, for example after getUserAccountSync
				// restarted it on error 3008, so no network call is made then.
				if(isActivityDestoyedOrFinishing())
					return;

				try {
					UserAccountResponse response = getUserAccountSync();
					// A null response, which follows a UserAccountException, replaces the session
					// with an empty one. A response without ur keeps the current session.
					if (response != null) {
						if (response.ur != null)
							userSession = response.ur;
					} else
						userSession = new UserSession();
				} catch (NullPointerException e) {
					Log.e("AccountActivity", e.toString());
				}
				ongoingUserLogin = OngoingUserLogin.loadState();
				ongoingUserRegistration = OngoingUserRegistration.loadState();
				// Reset on the worker thread because whichever page is shown next here is always
				// page 0.
				fragmentCount = 0;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopLoadingAnimation();
						// Checked again because the activity can finish while the network call
						// runs.
						if(isActivityDestoyedOrFinishing())
							return;
						Bundle args = new Bundle();
						args.putSerializable("key_region", getIntent().getSerializableExtra("key_region"));
						args.putInt("key_region_id", getIntent().getIntExtra("key_region_id", -1));
						args.putSerializable("key_usersession", userSession);
						UserAccountResponse response = null;
						if (response != null) {
							texts = response.texts;
							args.putSerializable("key_texts", response.texts);
						}
						args.putBoolean(KEY_SHOW_CONTINUE, getIntent().getBooleanExtra(KEY_SHOW_CONTINUE, false));
						args.putBoolean("key_was_forced", ( mMessage != null || mLoginRequired));
						String title;
						// Any exception while reading the server title, such as a null response or
						// null texts, selects the string resource instead.
						try {
							title = response.texts.title;
						} catch (Exception e) {
							title = getString(R.string.tr_16_659);
						}
						if ( userSession.isLoggedIn() && sessionIsVerified){
							UserAccountRegisterFragment fragment = new UserAccountRegisterFragment();
							args.putString("key_fragment_title", title);
							fragment.setArguments(args);
							FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
							if(animate)
								XAnimationUtils.setEnterRightAnimation(transaction);
							transaction.replace(R.id.container, fragment , "UserAccountRegisterFragment.tag");
							transaction.commit();
							// Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every
							// back stack entry, including those added by
							// showSimpleRegistrationPage or showMyPage.
							getSupportFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
						}
						else {
							LoginFragment fragment;

							// An attribute is passed only from the registration error dialog for
							// code 2150, so the login page opens on that attribute; otherwise it
							// opens on type 34.
							if(attribute != null) {
								fragment = new LoginFragment(attribute,new LoginFragment.Callbacks() {
									@Override
									public void onContinue() {

									}

								}, AccountActivity.this);
							}
							else
							{
								fragment = new LoginFragment(34,new LoginFragment.Callbacks() {
									@Override
									public void onContinue() {

									}

								}, AccountActivity.this);
							}
							args.putString("key_fragment_title", getString(R.string.tr_34_33));
							fragment.setArguments(args);
							FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
							if(animate)
								XAnimationUtils.setEnterRightAnimation(transaction);

							if(isActivityDestoyedOrFinishing())
									return;

							// A commit after the state is saved throws IllegalStateException; that
							// is logged and the page stays as it was.
							try {
								transaction.replace(R.id.container, fragment, "LoginFragment.tag");
								transaction.commit();
								getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
							}catch(IllegalStateException e)
							{
								Log.e("AccountActivity","IllegalStateException.",e);
							}
						}
					}
				});
			}
		},true);
	}

	@Override
	public void onSignup() {
		// Moves from the login page (0) to the signup start (1).
		fragmentCount++;
		showFragment(fragmentCount);
	}

	@Override
	public void onLogin() {
		// Only a logged-in session reloads the page, which then picks between the register and
		// login fragments.
		if(userSession != null && userSession.isLoggedIn())
			showRegistrationPage(true);
	}

	private Fragment showSignUpStart() {
		// Continuing from the signup start advances to page 2, the type 34 attribute page. texts
		// stays null unless a server response filled it.
		SignupFragment fragment = new SignupFragment(new SignupFragment.Callbacks() {
			@Override
			public void onContinue() {
				fragmentCount++;
				showFragment(fragmentCount);
			}
		},this);
		Bundle args = new Bundle();
		args.putSerializable("key_region", getIntent().getSerializableExtra("key_region"));
		args.putInt("key_region_id", getIntent().getIntExtra("key_region_id", -1));
		args.putSerializable("key_texts", texts);
		args.putSerializable("key_usersession", userSession);
		args.putString("key_fragment_title", getString(R.string.tr_34_27));
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Type 34 continues to the next page. Type 33 continues only with a session: it marks the
	 * session verified, clears the ongoing registration and returns to page 0, which reloads the
	 * account. Any other type returns null, so showFragment shows nothing.
	 */
	private Fragment showSignUpPage(final int type)
	{
		if (type == 34) {
			Bundle args = new Bundle();
			args.putSerializable("key_region", getIntent().getSerializableExtra("key_region"));
			args.putInt("key_region_id", getIntent().getIntExtra("key_region_id", -1));
			args.putSerializable("key_texts", texts);
			args.putSerializable("key_usersession", userSession);
			SignupAttributeFragment fragment = new SignupAttributeFragment(type,new SignupAttributeFragment.Callbacks() {
				@Override
				public void onContinue() {
					fragmentCount++;
					showFragment(fragmentCount);
				}
			},this);
			args.putString("key_fragment_title", getString(R.string.tr_34_27));
			fragment.setArguments(args);
			return fragment;
		}
		else if (type == 33) {

			Bundle args = new Bundle();
			args.putSerializable("key_region", getIntent().getSerializableExtra("key_region"));
			args.putSerializable("key_texts", texts);
			args.putInt("key_region_id", getIntent().getIntExtra("key_region_id", -1));
			args.putSerializable("key_usersession", userSession);
			SignupAttributeFragment fragment = new SignupAttributeFragment(type,new SignupAttributeFragment.Callbacks() {
				@Override
				public void onContinue() {
					if(userSession != null) {
						sessionIsVerified = true;
						if(ongoingUserRegistration != null)
							ongoingUserRegistration.removeAll();
						fragmentCount = 0;
						showFragment(fragmentCount);
					}
				}
			},this);
			args.putString("key_fragment_title", getString(R.string.tr_34_27));
			fragment.setArguments(args);
			return fragment;
		}
		return null;
	}

	/**
	 * Page 0 goes through showRegistrationPage; pages 1 to 3 build a fragment and replace the
	 * container with it. The direction check runs before fragmentCount is updated, so it compares
	 * the old page with the new one. An index above 3 only updates the counter.
	 */
	private void showFragment(int pageIndex) {
		Fragment signupFragment = null;
		String tag = "";
		if (pageIndex == 0) {
			showRegistrationPage(false);
		}  else if (pageIndex == 1) {
			signupFragment = showSignUpStart();
			tag = "SignupFragment.tag";
		} else if (pageIndex == 2) {
			signupFragment = showSignUpPage(34);
			tag = "SignupAttributeFragment.tag";
		} else if (pageIndex == 3) {
			signupFragment = showSignUpPage(33);
			tag = "SignupAttributeFragment.tag";
		}
		if (signupFragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// Going back, for example from 3 to 2, enters from the left; going forward or staying
			// on a page enters from the right.
			if (fragmentCount > pageIndex)
				XAnimationUtils.setEnterLeftAnimation(transaction);
			else
				XAnimationUtils.setEnterRightAnimation(transaction);
			transaction.replace(R.id.container, signupFragment, tag);
			TransactionCommitHelper.commit(getSupportFragmentManager(), transaction);
		}
		fragmentCount = pageIndex;
	}

	/**
	 * Shown to a user who is not logged in when no registration extra was given. Unlike the
	 * wizard, it is added to the back stack.
	 */
	private void showSimpleRegistrationPage()
	{
		Bundle args = new Bundle();
		args.putSerializable("key_region", getIntent().getSerializableExtra("key_region"));
		args.putInt("key_region_id", getIntent().getIntExtra("key_region_id", -1));
		args.putString("key_fragment_title", getString(R.string.tr_16_653));
		args.putInt("key_viewtype", visualization);
		RegisterAccountFragment registerfragment = new RegisterAccountFragment();
		registerfragment.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		XAnimationUtils.setEnterRightAnimation(transaction);
		transaction.replace(R.id.container, registerfragment, "RegisterAccountFragment.TAG");
		transaction.addToBackStack(null);	
		TransactionCommitHelper.commit(getSupportFragmentManager(), transaction);
	}
	
	/**
	 * Shown to a logged-in user, with the session passed so MyAccountFragment can display and
	 * change it.
	 */
	private void showMyPage()
	{
		Bundle args = new Bundle();
		args.putSerializable("key_region", getIntent().getSerializableExtra("key_region"));
		args.putInt("key_region_id", getIntent().getIntExtra("key_region_id", -1));
		args.putString("key_fragment_title", getString(R.string.tr_16_659));
		args.putInt("key_viewtype", this.visualization);

		args.putSerializable("key_usersession", userSession);
		MyAccountFragment fragment = new MyAccountFragment();
		fragment.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		XAnimationUtils.setEnterRightAnimation(transaction);
		transaction.replace(R.id.container, fragment, "MyAccountFragment.TAG");
		transaction.addToBackStack(null);	
		TransactionCommitHelper.commit(getSupportFragmentManager(), transaction);
	}
	
	@Override
	public void onRequestUserAction(String text, int requestcode)
	{
		// The request code becomes the dialog type, and the answer comes back with it in
		// onQuestionAnwered.
		int type = requestcode;
		SimpleMessageDialogFragmentWithQ fragment = new SimpleMessageDialogFragmentWithQ(null, text, getString(R.string.tr_0_2), getString(R.string.tr_0_3), type);
		fragment.show(getSupportFragmentManager(), "logout_confirmation");
	}
	
	@Override
	public void onQuestionAnwered(int requestcode, byte answer, Intent intent)
	{
		// Only MyAccountFragment asks questions here, so the answer is passed on only if that
		// fragment is found by its tag.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("MyAccountFragment.TAG");
		if(fragment instanceof MyAccountFragment)
			((MyAccountFragment)fragment).onQuestionAnwered(requestcode, answer, intent);
	}

	
	@Override
	public void onLogout()
	{

		// Three choices: the positive button only closes the dialog, neutral logs out this device
		// and negative logs out all units, through requestLogout(false) and requestLogout(true).
		final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.StackedAlertDialogStyle);
		builder.setMessage(R.string.tr_16_673);

		builder.setPositiveButton(R.string.tr_0_5, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});

		builder.setNeutralButton(R.string.tr_34_13, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				requestLogout(false);
			}
		});

		builder.setNegativeButton(R.string.tr_34_4, new  DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				requestLogout(true);
			}
		});

			AlertDialog dialog = builder.create();
		dialog.show();
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		// Buttons exist only after show(), so their content descriptions are set afterwards from
		// their own labels.
		positiveButton.setContentDescription(positiveButton.getText());
		neutralButton.setContentDescription(neutralButton.getText());
		negativeButton.setContentDescription(negativeButton.getText());
		// Stacks the three buttons vertically when their parent is a LinearLayout; if the cast
		// fails, the dialog keeps its default layout.
		try {
			// stack the buttons vertically
			LinearLayout layout = (LinearLayout) dialog.getButton(AlertDialog.BUTTON_POSITIVE).getParent();
			layout.setOrientation(LinearLayout.VERTICAL);
		}
		catch (Exception e){
		}
	}
	
	@Override
	public void onLogoutLocal()
	{
		// Drops the session in memory before logout(true) clears it from storage and finishes with
		// RESULT_LOGGED_OUT.
		userSession = null;
		logout(true);
	}

	private void logout(boolean finish)
	{
		setMyResult(RESULT_LOGGED_OUT, finish);
	}
	
	private void setMyResult(int resultCode)
	{
		setMyResult(resultCode, true);
	}

	/**
	 * Runs off the UI thread. A logout clears the stored session and resets the session and both
	 * ongoing states; any other code writes the session with WriteUserSessionTask. Back on the UI
	 * thread it either finishes with the code or, when finish is false, reloads the login page.
	 */
	private void setMyResult(final int resultCode,final boolean finish) {
		startThreadWithRunnable(new Runnable() {
			@Override
			public void run() {
				if (resultCode == RESULT_LOGGED_OUT) {
					UserSession.clearUserSession(true);
					userSession = new UserSession();
					ongoingUserLogin  = new OngoingUserLogin();
					ongoingUserRegistration = new OngoingUserRegistration();
				}
				else {
					WriteUserSessionTask writeus = new WriteUserSessionTask(userSession);
					writeus.doWorkSync();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopLoadingAnimation();
						if (finish) {
							Intent intent = new Intent();
							// The session goes back only when its session field is set.
							// KEY_MESSAGE here reflects mMessage alone, unlike onReturn, which
							// also counts mLoginRequired.
							intent.putExtra(AccountActivity.KEY_USERSESSION, (userSession != null && userSession.session != null) ? userSession : null);
							intent.putExtra(AccountActivity.KEY_MESSAGE, mMessage != null);
							intent.putExtra(KEY_EXTRA_DATA, getIntent().getBundleExtra(KEY_EXTRA_DATA));
							setResult(resultCode, intent);
							finish();
							onOverridePendingExit();
						} else {
							showRegistrationPage(false);
						}
					}
				});
			}
			},true);
	}

	@Override
	public void onRegisterComplete(UserSession session)
	{
		// The registration fragment supplies the new session, which is saved before the activity
		// finishes with RESULT_LOGGED_IN.
		userSession = session;
		setMyResult(RESULT_LOGGED_IN);
	}

	@Override
	public void onError(String message)
	{
		showDialog(this, message);
	}

	@Override
	public void onChangeTitle(String title)
	{
		setToolbarTitle(title);
	}

	@Override
	public void onShowMessage(String message, boolean persistent)
	{
		// The persistent flag is not used; every message is shown with showDialog.
		showDialog(this, message);
	}

	@Override
	public void onRemoveAttribute(UserAccountAttribute uaattribute) {
		// The attribute is removed from both states, and each open fragment gets the state it
		// shows: login state for UserAccountRegisterFragment, registration state for
		// SignupAttributeFragment. A failure, such as states not loaded yet, only prints a stack
		// trace.
		try {
			ongoingUserRegistration.removeAttribute(uaattribute);
			//just in case
			ongoingUserLogin.removeAttribute(uaattribute);
			Fragment uaregfragment = getSupportFragmentManager().findFragmentByTag("UserAccountRegisterFragment.tag");
			if (uaregfragment instanceof UserAccountRegisterFragment)
				((UserAccountRegisterFragment) uaregfragment).setUserRegistrationState(ongoingUserLogin);
			Fragment signupAttributeFragment = getSupportFragmentManager().findFragmentByTag("SignupAttributeFragment.tag");
			if (signupAttributeFragment instanceof SignupAttributeFragment)
				((SignupAttributeFragment) signupAttributeFragment).setUserRegistrationState(ongoingUserRegistration);
		}
		catch (Exception e) {
			//	Dont bother the user with this, but rather print the error to log.
			e.printStackTrace();
		}
	}

	/**
	 * Reads the stored session and never returns null: if there is none it returns an empty
	 * UserSession.
	 */
	public static UserSession getUserSession()
	{
		FetchUserSessionTask fetchusertask = new FetchUserSessionTask(null);
		UserSession us = fetchusertask.getUserSession();
		if(us == null)
			us = new UserSession();
		return us;
	}

	/**
	 * Refreshes the stored session and login attributes for any activity, in the background.
	 * Server mobile numbers become type 34 and emails type 33, both with state 4. The session is
	 * saved only if its session field is set. Every exception is ignored, so a failed refresh
	 * leaves the stored data as it was.
	 */
	public static void updateUserSessionAsync(final ActivityX activity) {
		Async.startWithRunnable(new Runnable() {
			@Override
			public void run() {
				try {
					OngoingUserLogin ongoingLogin = OngoingUserLogin.loadState();
					int regionid = activity.getRegionID();
					UserSession session = getUserSession();
					UserAccountResponse response = UserAccountRequests.getUserAccount(session, regionid);
					if (response.ur != null) {
						session = response.ur;
						if (response.ur.mobileNumbers != null) {
							// Positions count from 0 within each list, so two numbers and one
							// email give mobile positions 0 and 1 and email position 0.
							int i = 0;
							for (String mobile : response.ur.mobileNumbers)
								ongoingLogin.addOrReplaceAttibute(i++, new UserAccountAttribute(34, mobile), 4L);
						}
						if (response.ur.emails != null) {
							int i = 0;
							for (String email : response.ur.emails)
								ongoingLogin.addOrReplaceAttibute(i++, new UserAccountAttribute(33, email), 4L);
						}
						ongoingLogin.saveState();
					}
					if (session.session != null) {
						session.save();
					}
				} catch (Exception e) {
					//Do nothing of note.
				}
			}
		});
	}

	/**
	 * Called on the worker thread of showRegistrationPage, and blocks on the request. It returns
	 * the response on success. A UserAccountException makes it return null, after posting either a
	 * restart of this activity with the same intent (code 3008) or an error message. Any other
	 * exception shows the error and returns a response wrapping the current session.
	 */
	public UserAccountResponse getUserAccountSync() {
			try {
				ongoingUserLogin = OngoingUserLogin.loadState();
				UserAccountResponse response = UserAccountRequests.getUserAccount(userSession, getRegionID());
				// Merges the server lists into the login state in the same way as
				// updateUserSessionAsync, but updates this activity's fields.
				if (response.ur != null) {
					userSession = response.ur;

					if (response.ur.mobileNumbers != null) {
						int i = 0;
						for (String mobile : response.ur.mobileNumbers)
							ongoingUserLogin.addOrReplaceAttibute(i++, new UserAccountAttribute(34, mobile), 4L);
					}
					if (response.ur.emails != null) {
						int i = 0;
						for (String email : response.ur.emails)
							ongoingUserLogin.addOrReplaceAttibute(i++, new UserAccountAttribute(33, email), 4L);
					}

					ongoingUserLogin.saveState();
				}
				if (userSession != null)
					userSession.save();
				stopLoadingAnimation();
				return response;
			} catch (final UserAccountException ex) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopLoadingAnimation();
						if (ex.code == 3008) {
							finish();
							startActivity(getIntent());
						} else {
							onShowMessage(DialogMessages.getErrorMessage(ex), true);
						}
					}
				});
			} catch (final Exception e) {
				stopLoadingAnimation();
				onShowMessage(DialogMessages.getErrorMessage(e), true);
				return new UserAccountResponse(userSession);
			}
			return null;
	}

	@Override
	public void onSkip(int attributeType) {
		// A skipped attribute is stored with an empty value and state 5, and saved at once.
		ongoingUserRegistration.addOrReplaceAttibute(new UserAccountAttribute(attributeType,""), 5L);
		ongoingUserRegistration.saveState();
	}

	@Override
	public OngoingUserRegistration onRegisterAttribute(final UserAccountAttribute attribute) {
		sessionIsVerified = false;
		ongoingUserRegistration.addOrReplaceAttibute(attribute, 1L);
		startThreadWithRunnable(new Runnable() {
			@Override
			public void run() {
				try {
					String msg = UserAccountRequests.registerAccountAttribute(attribute, userSession,getRegionID()).getFirstRVS();
					long state = msg != null ? 2 : 4;
					ongoingUserRegistration.updateStateOnAttribute(attribute, msg, (byte) state);
					ongoingUserRegistration.saveState();
					stopLoadingAnimation();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Fragment signupAttributeFragment = getSupportFragmentManager().findFragmentByTag("SignupAttributeFragment.tag");
							if (signupAttributeFragment instanceof SignupAttributeFragment)
								((SignupAttributeFragment) signupAttributeFragment).setUserRegistrationState(ongoingUserRegistration);
						}
					});
				}
				catch (final Exception e) {
					stopLoadingAnimation();
					if(e instanceof HttpException)
					{
						// For HttpException code 2150, every attribute of this type is removed
						// from the registration, and a dialog offers to close or to go to the
						// login page with this attribute.
						if(((HttpException) e).code == 2150)
						{
							ongoingUserRegistration.removeAllWithTypeid(attribute.id);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);
									builder.setMessage(DialogMessages.getErrorMessage(e));
									// The positive label depends on whether the attribute is type
									// 34.
									builder.setPositiveButton(attribute.id == 34?R.string.tr_34_34:R.string.tr_34_35, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
									builder.setNegativeButton(R.string.tr_34_36, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
											showRegistrationPage(attribute, true);
										}
									});
									final AlertDialog dialog = builder.create();
									dialog.show();

									final LinearLayout layout;
									try {
										// stack the buttons vertically
										layout = (LinearLayout) dialog.getButton(AlertDialog.BUTTON_POSITIVE).getParent();
										layout.setOrientation(LinearLayout.VERTICAL);
									}
									catch (Exception e){
									}
								}
							});
						}
					}
					else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onShowMessage(DialogMessages.getErrorMessage(e), true);
							}
						});
					}
				}
			}
		},true);
		return ongoingUserRegistration;
	}

	@Override
	public OngoingUserLogin onLoginAttribute(final UserAccountAttribute attribute) {
		// Same pattern as onRegisterAttribute on the login state: state 1 now, then 2 or 4 after
		// the request.
		ongoingUserLogin.addOrReplaceAttibute(attribute, 1L);
		startThreadWithRunnable(new Runnable() {
			@Override
			public void run() {
				try {
					String msg = UserAccountRequests.login(attribute, userSession,getRegionID()).getFirstRVS(); // login might not return an RVS
					long state = msg != null ? 2 : 4;
					ongoingUserLogin.updateStateOnAttribute(attribute, msg, (byte) state);
					ongoingUserLogin.saveState();
				}
				catch (final Exception e) {
					e.printStackTrace();
					stopLoadingAnimation();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onShowMessage(DialogMessages.getErrorMessage(e), true);
						}
					});
				}
				// Runs after success and after failure, so LoginFragment always gets the current
				// login state, including the state 1 entry if the request failed.
				stopLoadingAnimation();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Fragment loginFragment = getSupportFragmentManager().findFragmentByTag("LoginFragment.tag");
						if (loginFragment instanceof LoginFragment)
							((LoginFragment) loginFragment).setUserLoginState(ongoingUserLogin);
					}
				});
			}
		},true);
		return ongoingUserLogin;
	}

	@Override
	public OngoingUserLogin onChangeAttribute(final UserAccountAttribute attribute) {
		ongoingUserLogin.addOrReplaceAttibute(attribute,1L);
		Async.startWithRunnable(new Runnable() {
			@Override
			public void run() {
				try {
					String msg = UserAccountRequests.registerAccountAttribute(attribute, userSession,getRegionID()).getFirstRVS();
					long state = msg != null ? 2 : 4;
					ongoingUserLogin.updateStateOnAttribute(attribute, msg, (byte) state);
					ongoingUserLogin.saveState();
				}
				catch (final Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onShowMessage(DialogMessages.getErrorMessage(e), true);
						}
					});
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag("UserAccountRegisterFragment.tag");
				if (fragment instanceof UserAccountRegisterFragment)
					((UserAccountRegisterFragment) fragment).setUserRegistrationState(ongoingUserLogin);
			}
		}, this, true);
		return ongoingUserLogin;
	}

	/**
	 * Logs out on the server first, then calls logout(false), which clears local data and reloads
	 * the login page instead of finishing.
	 */
	public void requestLogout(final boolean logoutAllUnits){
		Async.startWithRunnable(new Runnable() {
			@Override
			public void run() {
				UserAccountRequests.logout(userSession, getRegionID(), logoutAllUnits);
			}
		},new Runnable() {
			@Override
			public void run() {
				logout(false);
			}
		}, this, true);
	}

	/**
	 * Both states are reloaded from storage because the link may start a new instance of this
	 * activity. The rvs picks the flow. One the registration holds is verified here, after which
	 * the server lists are merged and the matching wizard page is shown. One the login holds goes
	 * to onVerifyAttributeLogin. Any other rvs throws, which reaches the same non-cancelable error
	 * dialog as a failed request.
	 */
	public void onVerifyAttribute(final int regionid,final String rvs, final String token)
	{
		startThreadWithRunnable(new Runnable() {
			@Override
			public void run() {
				ongoingUserRegistration = OngoingUserRegistration.loadState();
				ongoingUserLogin = OngoingUserLogin.loadState();
				try {
					if (ongoingUserRegistration.containsRvs(rvs)) {
						if (userSession == null)
							userSession = getUserSession();
						UserAccountResponse response = UserAccountRequests.verifyAccountAttribute(userSession, rvs, token,regionid);
						stopLoadingAnimation();
						UserAccountAttribute attr = ongoingUserRegistration.getAttributeForRvs(rvs);
						int attr_id = attr != null ? attr.id : -1;
						if (response.ur != null) {
							userSession = response.ur;
							if (response.ur.mobileNumbers != null) {
								int i = 0;
								for (String mobile : response.ur.mobileNumbers)
									ongoingUserRegistration.addOrReplaceAttibute(i++, new UserAccountAttribute(34, mobile), 4L);
							}
							if (response.ur.emails != null) {
								int i = 0;
								for (String email : response.ur.emails)
									ongoingUserRegistration.addOrReplaceAttibute(i++, new UserAccountAttribute(33, email), 4L);
							}
							ongoingUserRegistration.saveState();
						}
						if (userSession != null) {
							userSession.save();
							// With a session present, shared tickets are loaded silently after the
							// verification.
							TicketListActivity.silentLoadSharedTickets(AccountActivity.this, true);
						}
						final int currentUAAttributeId = attr_id;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								stopLoadingAnimation();
								// Example: a type 33 attribute maps to page 3; if fragmentCount is
								// already 3 the open fragment is refreshed, otherwise
								// showFragment(3) switches to it. An rvs with no stored attribute
								// gives -1 and page 0.
								int index = getPageIndexForAttribute(currentUAAttributeId);
								if (fragmentCount == index) {
									Fragment signupAttributeFragment = getSupportFragmentManager().findFragmentByTag("SignupAttributeFragment.tag");
									if (signupAttributeFragment instanceof SignupAttributeFragment)
										((SignupAttributeFragment) signupAttributeFragment).setUserRegistrationState(ongoingUserRegistration);
								} else
									showFragment(index);
							}
						});
					} else if (ongoingUserLogin.containsRvs(rvs)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onVerifyAttributeLogin(regionid,rvs,token);
							}
						});
					} else {
						throw new IllegalArgumentException(getString(R.string.tr_16_801));
					}
				} catch (final Exception ex) {
					stopLoadingAnimation();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);
							builder.setMessage(DialogMessages.getErrorMessage(ex));
							builder.setCancelable(false);
							builder.setPositiveButton(R.string.tr_0_0, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id ) {
									dialog.dismiss();
									// After the error, the current wizard page is shown again, or
									// the login page is reloaded from page 0.
									if(fragmentCount != 0)
										showFragment(fragmentCount);
									else
										showRegistrationPage(true);
								}
							});
							builder.show();
						}
					});
				}
			}
		},true);
	}

	/**
	 * Unlike the registration path, it removes every stored attribute of type 34 or 33 before
	 * adding the server's list, so deleted entries disappear. It marks the session verified. If a
	 * LoginFragment is open it gets the new state and attribute id before the page reloads; if no
	 * fragment has that tag the page reloads directly.
	 */
	private void onVerifyAttributeLogin(final int regionid,final String rvs, final String token)
	{
		Async.startWithRunnable(new Runnable() {
			@Override
			public void run() {
				try {
					if (userSession == null)
						userSession = getUserSession();
					UserAccountResponse response = UserAccountRequests.verifyAccountAttribute(userSession, rvs, token,regionid);
					UserAccountAttribute attr = ongoingUserLogin.getAttributeForRvs(rvs);
					int attr_id = attr != null ? attr.id : -1;
					if (response.ur != null) {

						userSession = response.ur;
						if (response.ur.mobileNumbers != null) {
							ongoingUserLogin.removeAllWithTypeid((34));
							int i = 0;
							for (String mobile : response.ur.mobileNumbers)
								ongoingUserLogin.addOrReplaceAttibute(i++, new UserAccountAttribute(34, mobile), 4L);
						}
						if (response.ur.emails != null) {
							ongoingUserLogin.removeAllWithTypeid((33));
							int i = 0;
							for (String email : response.ur.emails)
								ongoingUserLogin.addOrReplaceAttibute(i++, new UserAccountAttribute(33, email), 4L);
						}
						ongoingUserLogin.saveState();
					}
					if (userSession != null) {
						sessionIsVerified = true;
						userSession.save();
						TicketListActivity.silentLoadSharedTickets(AccountActivity.this, true);
					}
					final int currentUAAttributeId = attr_id;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Fragment loginFragment = getSupportFragmentManager().findFragmentByTag("LoginFragment.tag");
							if(loginFragment != null) {
								if(loginFragment instanceof  LoginFragment) {
									((LoginFragment)loginFragment).setUserLoginState(ongoingUserLogin, userSession, currentUAAttributeId);
									showRegistrationPage(false);
								}
							}
							else
								showRegistrationPage(false);
						}
					});
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);
							builder.setMessage(DialogMessages.getErrorMessage(e));
							builder.setCancelable(false);
							builder.setPositiveButton(R.string.tr_0_0, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id ) {
									dialog.dismiss();
									showRegistrationPage(false);
								}
							});
							builder.show();
						}
					});
				}
			}
		},this,true);
	}

	@Override
	public void onContinue() {
		// Reads the session from storage again, since the fragments may have saved a newer one,
		// and finishes with RESULT_VERIFIED_AND_LOGGED_IN.
		userSession = getUserSession();
		setMyResult(RESULT_VERIFIED_AND_LOGGED_IN);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri data = intent.getData();
		// A link that reaches an instance that is already running starts verification with the
		// current region id, not the one stored under key_region.
		if(data != null) {
            String rvs = data.getQueryParameter(KEY_RVS);
			String token = data.getQueryParameter(KEY_TOKEN);
			onVerifyAttribute(getRegionID(),rvs,token);
		}
	}

	private int getPageIndexForAttribute(int currentUAAttributeId) {
		// Inverse of the page layout in showFragment: type 34 to page 2, type 33 to page 3, and
		// anything else, including -1, to page 0.
		if(currentUAAttributeId == 34)
			return 2;
		else if(currentUAAttributeId == 33)
			return 3;
		else
			return 0;
	}
}
