/*
 * Base activity that hosts fragments in the v_content container under a caption bar. It wires the
 * caption, a back/menu button, an optional slide-in side menu and a blinking message icon, and it
 * tracks the soft keyboard through a global layout listener. On a fresh start it requests any
 * missing runtime permissions before calling onNewInstance. Back presses go first to a visible
 * BackHandler fragment, then to the fragment back stack, and finally to doExit.
 */
package cs.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cs.uilibrary.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity
	implements FragmentManager.OnBackStackChangedListener {

	private LinearLayout _sideMenu;
	private TextView _caption;
	private ImageView _back;
	private View _msg;
	private Handler _h;

	/**
	 * These fields are static so that the static hideKeyboard can use them. They hold the values
	 * set by the most recently created instance.
	 */
	static private InputMethodManager _imm; //Manages the state of the input methods
	static private boolean _isKeyboardShowing;
	static private View _main;

	/**
	 * The icon shown when the back stack is empty, restored by the listener set up in
	 * disableSideMenu.
	 */
	private int hIcon = R.drawable.custom_hamburger;

	/**
	 * Empty by default. Because the check runs inside onCreate, a subclass must call
	 * setRequiredPermissions before super.onCreate for the permissions to be requested.
	 */
	private String[] _PERMS = {
	};


	@Override //android.support.v4.app.FragmentActivity
	public void onPointerCaptureChanged(boolean hasCapture) {
	}

	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		_h = new Handler(getMainLooper());
		_msg = findViewById(R.id.iv_msg);
		_msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMessages();
			}
		});

		_sideMenu = findViewById(R.id.v_side_menu);
		_caption = findViewById(R.id.lbl_caption);
		_back = findViewById(R.id.iv_back);
		_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A null side menu means disableSideMenu was called, so the button acts as back,
				// and only while fragments are on the stack.
				if ( _sideMenu == null ) {
					if ( getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
						onBackPressed();
					}
				}
				else {
					if (_sideMenu.getVisibility() != View.VISIBLE) {
						ViewGroup.LayoutParams lp = _sideMenu.getLayoutParams();
						// The menu opens at three quarters of the screen width. For example, 1080
						// px gives 810 px.
						lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.75f);
						_sideMenu.setLayoutParams(lp);
						_sideMenu.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		_main = findViewById(android.R.id.content);
		_imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					Rect r = new Rect();
					View contentView = findViewById(android.R.id.content);
					contentView.getWindowVisibleDisplayFrame(r);
					int sh = contentView.getRootView().getHeight();

					// r.bottom хранит пиксельную координату нижней границы "комнаты", которая видна пользователю
					int kbH = sh - r.bottom;

					// The keyboard counts as shown when the hidden area exceeds 15% of the root
					// height. For example, with a root of 2000 px and r.bottom at 1500, the hidden
					// 500 px is above 300, so the keyboard is treated as showing.
					double visibleHeightThreshold = sh * 0.15;

					if ( kbH > visibleHeightThreshold) {
						if ( !_isKeyboardShowing ) {
							_isKeyboardShowing = true;
						}
					}
					else {
						if ( _isKeyboardShowing ) {
							_isKeyboardShowing = false;
						}
					}
				}

			}
		);

		// This is skipped when the activity is recreated from saved state, so onNewInstance runs
		// only on a fresh start.
		if ( savedInstanceState == null ) {
			// Проверка прав - для версии >= 23
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				List<String> request = new ArrayList<>();
				for (String perm : _PERMS) {
					if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
						request.add(perm);
					}
				}
				if (!request.isEmpty()) {
					// onNewInstance is then deferred to onRequestPermissionsResult.
					requestPermissions(request.toArray(new String[request.size()]), 1000);
				}
				else {
					onNewInstance();
				}
			}
			else {
				onNewInstance();
			}
		}
	}

	/**
	 * Запуск приложения
	 */
	protected void onNewInstance() {
	}

	protected void onFinish() {
	}

	@Override
	public void setTitle(CharSequence title) {
		_caption.setText(title);
	}

	@Override
	public void setTitle(int resid) {
		_caption.setText(resid);
	}

	static public void hideKeyboard() {
		// Does nothing unless the layout listener has detected the keyboard.
		if (_isKeyboardShowing && _imm != null) {
			// The window token is taken from the focused view in the content area, falling back to
			// the root content view.
			View view = _main.findViewById(R.id.v_content).findFocus();
			if (view == null) {
				view = _main;
			}
			_imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public void onBackStackChanged() {
	}

	protected void setMenuIcon(int resID) {
		hIcon = resID;
		_back.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		_back.setImageResource(hIcon);
	}

	@Override
	public void onBackPressed() {
		// Only the first visible BackHandler decides. If it returns false, the press is consumed.
		// If it returns true, the press falls through to popping the stack.
		List<Fragment> fl = getSupportFragmentManager().getFragments();
		if ( fl != null ) {
			// Решение принимает первый видимый фрагмент-обработчик
			for ( Fragment f : fl ) {
				if ( f != null && f.isVisible() && f instanceof BackHandler) {
					if ( !((BackHandler)f).onBackPressed() ) {
						return;
					}
					break;
				}
			}
		}
		// Этот должен быть последним
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		}
		else {
			// The default doExit is empty, so with an empty stack the activity does not finish
			// unless a subclass acts.
			doExit();
		}
	}

	/**
	 * Вызывается когда надо завершить приложение
	 */
	protected void doExit() {
	}

	//region Извещения

	private Runnable MSG_FLASHER = new Runnable() {
		@Override
		public void run() {
			_msg.setVisibility(_msg.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
			// The runnable reposts itself, toggling visibility every 300 ms to blink, until
			// removeCallbacks stops it.
			_h.postDelayed(this, 300);
		}
	};

	protected void stopMsgNotification() {
		_h.removeCallbacks(MSG_FLASHER);
		_msg.setVisibility(View.GONE);
	}

	protected void startMsgNotification() {
		// Stopping first prevents a second posting chain, which would double the toggling.
		stopMsgNotification();
		MSG_FLASHER.run();
	}

	protected void showMessages() {
		stopMsgNotification();
	}
	//endregion

	//region Страницы
	public void showFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.v_content, fragment)
			.addToBackStack(fragment.getClass().getName())
			.commit();
	}

	public void setFragment(Fragment f) {
		// popBackStackImmediate clears the stack synchronously before the replace, so f becomes
		// the root page with no back entry.
		while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStackImmediate();
		}
		if (f != null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.v_content, f).commit();
		}
	}
	//endregion

	@Override
	protected void onStop() {
		stopMsgNotification();
		super.onStop();
	}

	public void hideMenuButton() {
		_back.setVisibility(View.INVISIBLE);
	}

	public void showMenuButton() {
		_back.setVisibility(View.VISIBLE);
	}

	private boolean isViewContains(View view, int rawX, int rawY) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		int w = view.getWidth();
		int h = view.getHeight();
		// The bounds are inclusive on all edges.
		return !(rawX < x || rawX > x + w || rawY < y || rawY > y + h);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean res = true;
		if ( _sideMenu != null ) {
			// While the menu is open, a touch-down on the menu button is not dispatched, so that
			// button does not react to the press.
			if (ev.getAction() == MotionEvent.ACTION_DOWN && _sideMenu != null && _sideMenu.getVisibility() == View.VISIBLE) {
				if (isViewContains(_back, (int) ev.getRawX(), (int) ev.getRawY())) {
					res = false;
				}
			}

			if (res) {
				res = super.dispatchTouchEvent(ev);
				// The menu hides only after dispatch, so a menu item's click, which fires on the
				// up event, runs before the menu closes.
				if ( _sideMenu != null && ev.getAction() == MotionEvent.ACTION_UP && _sideMenu.getVisibility() == View.VISIBLE) {
					_sideMenu.setVisibility(View.GONE);
				}
			}
		}
		else {
			res = super.dispatchTouchEvent(ev);
		}
		return res;
	}

	public void clearSideMenu() {
		if ( _sideMenu != null ) {
			_sideMenu.removeAllViews();
		}
	}

	public void addSideMenuItem(int level, int idx, View.OnClickListener onClick) {
		// The same resource value serves as both the view id and the string shown.
		addSideMenuItem(level, idx, getString(idx), onClick);
	}

	public void addSideMenuItems(int level, View.OnClickListener onClick, int... res) {
		if ( _sideMenu != null ) {
			for ( int i = 0; i < res.length; i++ ) {
				addSideMenuItem(level, res[i], onClick);
			}
		}
	}

	public void addSideMenuItem(int level, int id, String text, View.OnClickListener onClick) {
		if ( _sideMenu != null ) {
			TextView tv = new TextView(this);

			tv.setTextSize(16);
			tv.setId(id);
			tv.setOnClickListener(onClick);
			if (level == 0)
				tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv.setText(text);
			tv.setTextColor(0xFF654141);
			// Indentation grows by 12 px per level. For example, level 2 gets 30 px of left
			// padding.
			tv.setPadding(6 + 12 * level, 10, 4, 10);
			_sideMenu.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			View ln = new View(this);
			ln.setBackgroundColor(0xFFD5D5D5);
			// A 2 px divider follows each item.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
			lp.leftMargin = lp.rightMargin = 8;
			_sideMenu.addView(ln, lp);
		}
	}

	protected void disableSideMenu() {
		// After this, the button works as back. The listener shows the back icon while the stack
		// is non-empty and hIcon otherwise.
		_sideMenu = null;
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				if ( getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
					_back.setImageResource(R.drawable.ic_menu_back);
				}
				else {
					_back.setImageResource(hIcon);
				}
			}
		});
	}

	protected void setRequiredPermissions(String[] perms) {
		// A null array is replaced with an empty one, so the loop in onCreate never sees null.
		_PERMS = perms == null ? new String[0] : perms;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A single denial finishes the activity. An empty result array, as when the request is
		// interrupted, passes straight through to onNewInstance.
		for ( int res : grantResults ) {
			if ( res != PackageManager.PERMISSION_GRANTED ) { // хотя бы одно разрешение не выдано
				finish();
				return;
			}
		}
		onNewInstance();
	}
}
