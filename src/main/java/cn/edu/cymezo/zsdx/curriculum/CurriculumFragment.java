/*
 * Shows the signed-in student's weekly timetable as a 12-row by 7-column grid, one row per class
 * period and one column per weekday from Monday. Credentials come from shared preferences or from
 * a sign-in dialog; loadCourses and the dialog's onSignin both call contactServer, which requests
 * the course list and hands the JSON to parseResult. On success parseResult stores the course
 * array and accepts the trial credentials; when data is not an array it keeps the captcha image
 * text and opens a captcha dialog, whose reply returns through onNetworkResult. handleResult then
 * fills the grid through showCourses, scrolls to today, or shows an error, while getCurrentWeek
 * separately fetches the week number for the header.
 */
package cn.edu.cymezo.zsdx.curriculum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.account.AccountInfo;
import cn.edu.cymezo.zsdx.account.CapthaDialog;
import cn.edu.cymezo.zsdx.account.SharedPreferenceNames;
import cn.edu.cymezo.zsdx.account.SigninDialog;
import cn.edu.cymezo.zsdx.drawer.NavigationDrawerFragment;
import cn.edu.cymezo.zsdx.utils.HTTPHelp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurriculumFragment extends Fragment implements AccountInfo.OnSignInAnotherAccountListener, CapthaDialog.OnCapthaListener {
	
	private static final String TAG = "Curriculum";
	private static final String WEEK_URL = "http://s1.campus-portal.example:8080/njust/timeTable.action?query=weeks";
	private static final String COURSE_URL_PREFIX = "http://s1.campus-portal.example:8080/njust/timeTable.action?query=my&";
	private static final int ROW_COUNT = 12;
	private static final int COLUMN_COUNT = 7;
	private TextView[][] cells;
	private TextView currentWeek;
	private TableLayout tableLayout;
	private ProgressBar progressBar;
	private HorizontalScrollView horizontalScroller;
	/**
	 * Cells that showCourses wrote to, so a redraw can blank them and drop their click handlers
	 * first.
	 */
	private List<TextView> activeCells = new ArrayList<TextView>();
	/**
	 * Kept across view re-creation; onCreateView redraws from it.
	 */
	private JSONArray courseArray;
	/**
	 * Credentials being tried; they become studentID and password only once the server accepts
	 * them.
	 */
	private String temporaryStudentID;
	private String temporaryPassword;
	private String studentID;
	private String password;
	/**
	 * Set when the page opened with no saved account; then an unticked remember box removes the
	 * saved keys on the first success.
	 */
	private boolean firstTime = false;
	private String capthaImageData;
	/**
	 * Set by parseResult when the server sent a captcha image instead of courses.
	 */
	private boolean isCaptha;
	private SharedPreferences sharedPreferences;
	private SigninDialog signinDialog;
	private NavigationDrawerFragment navigationDrawerFragment;
	// strings of the answers, which may come after the page was left
	private Context context;
	
	// The system re-creates the page with this one; onAttach then reads the saved account
	public CurriculumFragment() {
		AccountInfo.addOnSignInAnotherAccountListener(this);
	}
	
	/**
	 * Reading the saved account here lets onAttach skip its own preferences lookup.
	 */
	public CurriculumFragment(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
		temporaryStudentID = studentID = sharedPreferences.getString("curriculum_id", null);
		temporaryPassword = password = sharedPreferences.getString("curriculum_password", null);
		AccountInfo.addOnSignInAnotherAccountListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_curriculum, container, false);
		cells = new TextView[ROW_COUNT][COLUMN_COUNT];
		tableLayout = (TableLayout)view.findViewById(R.id.table);
		horizontalScroller = (HorizontalScrollView)view.findViewById(R.id.horizontal_scroller);
		progressBar = (ProgressBar)view.findViewById(R.id.loading_progress);
		currentWeek = (TextView)view.findViewById(R.id.week);
		
		for (int row = 0; row < ROW_COUNT; ++row) {
			TableRow tableRow = new TableRow(getActivity());
			for (int column = 0; column < COLUMN_COUNT; ++column) {
				View cellView = inflater.inflate(R.layout.item_course_table_cell, null);
				// Each cell is 134 by 35 dp with 1 dp right and 2 dp bottom margins; scrollToToday
				// counts 134 dp per day.
				TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(toDP(134), toDP(35));
				layoutParams.setMargins(0, 0, toDP(1), toDP(2));
				cellView.setLayoutParams(layoutParams);
				tableRow.addView(cellView);
				TextView indexView = (TextView)cellView.findViewById(R.id.index);
				// Every cell in a row shows that row's period number, 1 to 12.
				indexView.setText("" + (row + 1));
				TextView courseNameView = (TextView)cellView.findViewById(R.id.course_name);
				cells[row][column] = courseNameView;
			}
			tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			tableLayout.addView(tableRow);
		}
		// A re-created view redraws courses kept from an earlier load.
		if (courseArray != null) {
			showCourses();
		}
		getCurrentWeek();
		return view;
	}
	
	private void scrollToToday() {
		int cellWidth = toDP(134);
		// Calendar counts Sunday as 1 and Monday as 2, so Monday gives 0 and Sunday gives -1,
		// wrapped to 6; a Wednesday at density 2 scrolls to 2 * 268 = 536 pixels.
		int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
		if (dayOfWeek < 0) {
			dayOfWeek += 7;
		}
		int offset = dayOfWeek * cellWidth;
		if (offset < 0) {
			offset = 0;
		}
		horizontalScroller.smoothScrollTo(offset, 0);
	}
	
	/**
	 * Converts dp to pixels by screen density and truncates: 134 dp at density 1.5 is 201 pixels.
	 * It needs an attached activity.
	 */
	private int toDP(int length) {
		float d = getActivity().getResources().getDisplayMetrics().density;
		return (int) (length * d);
	}
	
	// Query parameter values are URL-encoded; null is kept as the text "null"
	private static String encode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    context = activity.getApplicationContext();
	    // Only the no-argument constructor leaves preferences unset, so the saved account is read
	    // here instead.
	    if (sharedPreferences == null) {
	        sharedPreferences = activity.getSharedPreferences(SharedPreferenceNames.PREF_NAME, Context.MODE_PRIVATE);
	        temporaryStudentID = studentID = sharedPreferences.getString("curriculum_id", null);
	        temporaryPassword = password = sharedPreferences.getString("curriculum_password", null);
	    }
	    activity.setTitle(R.drawable.curriculum_title);
	    ((MainActivity) activity).setRightButton(R.drawable.unsigned_in, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showSigninDialog(false);
			}
		});
	    // Kept so cancelling sign-in can lead back to the main page.
	    navigationDrawerFragment = ((MainActivity) activity).getDrawer();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// With a saved account the courses load at once; otherwise the sign-in dialog opens with
		// remember set.
		if (studentID != null && password != null) {
			getCurrentWeek();
			loadCourses();
		} else {
			firstTime = true;
			showSigninDialog(true);
		}
	}
	
	private void loadCourses() {
		// The spinner stays up until handleResult, and a captcha reply keeps it showing.
		progressBar.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... voids) {
				return contactServer();
			}
			@Override
			protected void onPostExecute(String message) {
				// A page left while loading has no activity to show the courses in
				if (getActivity() != null) {
					handleResult(message);
				}
			}
		}.execute();
	}
	
	private String contactServer() {
		String errorTip;
		try {
			// Credentials travel as query parameters of a GET request.
			String urlString = COURSE_URL_PREFIX + "userid=" + encode(temporaryStudentID) + "&pwd=" + encode(temporaryPassword);
			String courseData = HTTPHelp.getInstance().httpGet(urlString);
			JSONObject jsonObject = new JSONObject(courseData);
			errorTip = parseResult(jsonObject);
		} catch (IOException e) {
			e.printStackTrace();
			errorTip = context.getString(R.string.connection_error);
		} catch (JSONException e) {
			e.printStackTrace();
			errorTip = context.getString(R.string.error);
		}
		return errorTip;
	}
	
	private String parseResult(JSONObject jsonObject) {
		try {
			// Result "1" with an array in data means courses; with anything else in data it is
			// treated as captcha image text.
			if (jsonObject.getString("result").equals("1")) {
				try {
	    			courseArray = jsonObject.getJSONArray("data");
	    			isCaptha = false;
	    			// The trial credentials are accepted only here, once courses have arrived.
	    			studentID = temporaryStudentID;
		    		password = temporaryPassword;
		    		return null;
				} catch (JSONException captha) {
					capthaImageData = jsonObject.getString("data");
					isCaptha = true;
					// posted to the UI thread, also when the page was left while the request ran
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (!isAdded())
								return;
							String urlString = COURSE_URL_PREFIX + "userid=" + encode(temporaryStudentID) + "&pwd=" + encode(temporaryPassword);
							// The dialog gets the same request address ending in "&vcode=", the
							// image text, and this page as its listener.
							CapthaDialog capthaDialog = new CapthaDialog(urlString + "&vcode=", capthaImageData, CurriculumFragment.this);
							capthaDialog.show(getFragmentManager().beginTransaction(), "");
						}
					});
					return null;
				}
	    	} else {
	    		// Only "validate_error" gets its own message; any other failure, or a missing
	    		// field, falls through to the generic error.
	    		if (jsonObject.getString("msg").equals("validate_error")) {
					return context.getString(R.string.validation_error);
	    		}
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return context.getString(R.string.error);
	}

	/**
	 * Returns true only when courses arrived without a captcha.
	 */
	private boolean handleResult(String message) {
		progressBar.setVisibility(View.INVISIBLE);
		boolean signinSucceed = false;
		if (message == null) {
			if (!isCaptha) {
				scrollToToday();
				// With a sign-in dialog open, its listener saves the account and draws the grid;
				// otherwise the grid is drawn here.
				if (signinDialog != null) {
					signinDialog.getListener().onSigninSucceed();
					signinDialog.dismissAllowingStateLoss();
				} else {
					showCourses();
				}
				signinSucceed = true;
			} else {
				progressBar.setVisibility(View.VISIBLE);
			}
		} else {
			showMessage(message);
			// A wrong-credential reply during a plain load, with no dialog opened, starts the same
			// request again.
			if (message.equals(getString(R.string.validation_error)) && signinDialog == null) {
				loadCourses();
			}
		}
		return signinSucceed;
	}
	private void getCurrentWeek() {
		new AsyncTask<Void, Void, String>() {

			// Written in doInBackground and read in onPostExecute, which runs after it.
			private int week;
			
			@Override
			protected String doInBackground(Void... voids) {
				try {
					String weekData = HTTPHelp.getInstance().httpGet(WEEK_URL);
					JSONObject json = new JSONObject(weekData);
					week = json.getInt("data");
				} catch (IOException e) {
					e.printStackTrace();
					return context.getString(R.string.connection_error);
				} catch (JSONException e) {
					// Bad JSON still returns null with week left at 0, so the header then shows
					// week 0.
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String message) {
				// If the page was left, a null message reaches the else branch, where showMessage
				// does nothing without an activity.
				if (message == null && getActivity() != null) {
					currentWeek.setText(String.format(getString(R.string.week), week));
				} else {
					showMessage(message);
				}
			}
			
		}.execute();
	}

	private void showCourses() {
		int count = courseArray.length();
		clearActiveCells();
		for (int index = 0; index < count; ++index) {
			try {
				JSONObject courseData = courseArray.getJSONObject(index);
				String weeks = courseData.getString("week");
				// Entries with an empty week field are skipped and take no cell.
				if (weeks.length() > 0) {
					final String courseName = courseData.getString("courseName");
					final String teacher = courseData.getString("teacher");
					final String type = courseData.getString("type");
					final String timeAndLocation = courseData.getString("timeAndLocation");
					// Both fields are comma lists of 1-based numbers and every pair is filled, so
					// day "1,3" with time "1,2" fills four cells: Monday and Wednesday, periods 1
					// and 2.
					String days[] = courseData.getString("day").split(",");
					String times[] = courseData.getString("time").split(",");
					for (String dayString : days) {
						for (String timeString : times) {
							int day = Integer.parseInt(dayString);
							int time = Integer.parseInt(timeString);
							// day picks the column and time the row; a later course in the same
							// cell replaces the earlier name and click handler.
							TextView courseView = cells[time - 1][day - 1];
							courseView.setText(courseName);
							final StringBuilder detail = new StringBuilder();
							detail.append(timeAndLocation).append('\n');
							detail.append(getString(R.string.teacher)).append(teacher).append('\n');
							detail.append(getString(R.string.type)).append(type).append('\n');
							courseView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(courseName).setMessage(detail.toString()).setPositiveButton(R.string.ok, null);
									builder.create().show();
								}
							});
							activeCells.add(courseView);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void clearActiveCells() {
		for (TextView cell : activeCells) {
			cell.setText("");
			cell.setOnClickListener(null);
		}
		activeCells.clear();
	}
	
	/**
	 * Each call makes a new dialog with a fresh listener and replaces any earlier one held in
	 * signinDialog.
	 */
	private void showSigninDialog(boolean remember) {
		signinDialog = new SigninDialog(new DialogListener(), getString(R.string.student_id), InputType.TYPE_CLASS_TEXT, getString(R.string.password_for_dean), remember); 
		signinDialog.show(getFragmentManager(), TAG);
	}
	
	private void showMessage(String message) {
		if (getActivity() != null) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		}
	}
		
	@Override
	public void onSignInAnotherAccount() {
		// Forgets the accepted account, so cancelling sign-in afterwards leads back to the main
		// page.
		password = null;
		studentID = null;
	}

	@Override
	public void onNetworkResult(JSONObject jsonObject) {
		// The captcha reply goes through the same parsing and display as a normal reply.
		handleResult(parseResult(jsonObject));
	}
	
	@Override
	public void onCancel() {
		// Leaves for the main page only when no sign-in dialog has been opened by this page.
		if (signinDialog == null) {
			navigationDrawerFragment.goToMain();
		}
	}
	
	public class DialogListener implements SigninDialog.SigninDialogListener {

		/**
		 * The remember choice from the latest onSignin, read by onSigninSucceed.
		 */
		private boolean remember = false;
		
		@Override
		public String onSignin(String username, String password, boolean remember) {
			temporaryStudentID = username;
			temporaryPassword = password;
			this.remember = remember;
			// Reuses contactServer, so success accepts the trial credentials and isCaptha tells
			// the dialog whether to ask for a code.
			String message = contactServer();
			signinDialog.setCapthaCodeNeeded(isCaptha);
			return message;
		}

		@Override
		public void onSigninSucceed() {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Remembering saves the accepted account; otherwise saved keys are removed only on
			// first-time sign-in, leaving an earlier saved account in place.
			if (remember) {
				editor.putString("curriculum_id", CurriculumFragment.this.studentID);
				editor.putString("curriculum_password", CurriculumFragment.this.password);
			} else {
				if (firstTime) {
					editor.remove("curriculum_id");
					editor.remove("curriculum_password");
				}
			}
			editor.commit();
			firstTime = false;
			showCourses();
		}

		@Override
		public void onCancelCallback() {
			if (navigationDrawerFragment == null) {
				Log.i("", "DrawerFragment is null");
			} else {
				// Cancelling with no accepted account returns to the main page.
				if (studentID == null || password == null) {
					navigationDrawerFragment.goToMain();
				}
			}
		}
	}
	
}
