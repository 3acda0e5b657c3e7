/*
 * Library search entry page. When attached, it sets the title and passes -1 with no listener to
 * the main activity's right button. Its search button starts LibrarySearchResultActivity with the
 * field's text as the "query" extra.
 */
package cn.edu.cymezo.zsdx.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;

/**
 * The library page: a search field whose button opens the search results.
 */
public class LibraryFragment extends Fragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.setTitle(R.drawable.library_title);
        ((MainActivity) activity).setRightButton(-1, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library, container, false);
        final EditText searchEdit = (EditText) view.findViewById(R.id.search_edit);
        view.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LibrarySearchResultActivity.class);
                // The text is read at tap time and passed unchanged, so whatever is typed is
                // searched, even an empty string.
                intent.putExtra("query", searchEdit.getText().toString());
                startActivity(intent);
            }
        });
        return view;
    }
}
