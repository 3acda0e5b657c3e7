/*
 * Lets the user pick an area, a weekday and a first and last class period on four wheels, then
 * starts the result screen with those choices as string extras. Resource arrays fill the wheels in
 * onCreateView. Area names and area codes are parallel arrays, so the area wheel's index selects
 * the code that is sent. Two listeners keep the end period at or after the start period. The host
 * activity must be a MainActivity, since onAttach casts it.
 */
package cn.edu.cymezo.zsdx.empty_classroom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.utils.WheelTextAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class EmptyClassroomFragment extends Fragment {

    private WheelView areaPicker;
    private WheelView dayPicker;
    private WheelView fromPicker;
    private WheelView toPicker;
    private ImageView queryButton;

    private List<String> areas;
    private List<String> areaCodes;
    private List<String> days;
    private List<String> courses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_classroom, null);

        areaPicker = (WheelView) view.findViewById(R.id.area_picker);
        dayPicker = (WheelView) view.findViewById(R.id.term_picker);
        fromPicker = (WheelView) view.findViewById(R.id.start_picker);
        toPicker = (WheelView) view.findViewById(R.id.end_picker);
        queryButton = (ImageView) view.findViewById(R.id.query_button);

        areas = Arrays.asList(getResources().getStringArray(R.array.areas));
        // Must match areas in length and order, because the area wheel's selected index is used to
        // look up the code here.
        areaCodes = Arrays.asList(getResources().getStringArray(R.array.area_codes));
        areaPicker.setViewAdapter(new WheelTextAdapter(areas, getActivity()));

        days = Arrays.asList(getResources().getStringArray(R.array.days_of_week));
        dayPicker.setViewAdapter(new WheelTextAdapter(days, getActivity()));
        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so subtracting 2 makes Monday 0.
        // Sunday gives -1, which the wrap below turns into 6. For example, Tuesday (3) selects
        // item 1.
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2;
        if (currentDay < 0) {
            currentDay += 7;
        }
        dayPicker.setCurrentItem(currentDay, false);

        courses = Arrays.asList(getResources().getStringArray(R.array.courses));
        fromPicker.setViewAdapter(new WheelTextAdapter(courses, getActivity()));
        toPicker.setViewAdapter(new WheelTextAdapter(courses, getActivity()));
        // Moving the start period past the current end drags the end wheel along, animated, to the
        // same period. An end already at or after the new start is left alone.
        fromPicker.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int toCourse = toPicker.getCurrentItem();
                if (toCourse < newValue) {
                    toPicker.setCurrentItem(newValue, true);
                }
            }
        });
        // The end wheel is checked only once its scroll finishes, and it snaps up to the start
        // period if the user left it earlier than the start.
        toPicker.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                int fromCourse = fromPicker.getCurrentItem();
                int toCourse = toPicker.getCurrentItem();
                if (toCourse < fromCourse) {
                    toPicker.setCurrentItem(fromCourse, true);
                }
            }
        });

        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), EmptyClassroomResultActivity.class);

                // The code, not the display name, is sent, URL-encoded because the result screen
                // pastes it straight into a query string. If encoding throws, the unencoded code
                // is kept.
                String area = areaCodes.get(areaPicker.getCurrentItem());
                try {
                    area = URLEncoder.encode(area, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                intent.putExtra("area", area);
                // The day is sent as the zero-based wheel index, while both periods are shifted up
                // by one, so picking the first period sends "1".
                intent.putExtra("date", "" + dayPicker.getCurrentItem());
                intent.putExtra("time_start", "" + (fromPicker.getCurrentItem() + 1));
                intent.putExtra("time_end", "" + (toPicker.getCurrentItem() + 1));

                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.setTitle(R.drawable.empty_classrooms_title);
        ((MainActivity) activity).setRightButton(-1, null);
    }
}
