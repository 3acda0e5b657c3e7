/*
 * Lists borrowed books, three texts per row (name, borrow date, return date), beneath a header row
 * built from string resources. Position 0 is the header and position n shows data row n - 1, so
 * the count is one more than the data size. Rows whose return date is already past today's date
 * show it in red, and rows alternate two translucent backgrounds.
 */
package cn.edu.cymezo.zsdx.library;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.edu.cymezo.zsdx.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class BorrowedBooksAdapter extends ArrayAdapter<List<String>>{

    private Context context;
    /**
     * Each inner list needs at least three strings in the order of to. The third must be a date of
     * year, month and day separated by hyphens.
     */
    private List<List<String>> data;
    private List<String> headerData;
    private int[] to;
    //background colors of even and odd rows
    private static final int EVEN_BACKGROUND = Color.parseColor("#CCF2F2F2");
    private static final int ODD_BACKGROUND = Color.parseColor("#CCFFFFFF");

    public BorrowedBooksAdapter(Context context, List<List<String>> data){
        super(context, R.layout.item_borrowed_book, data);
        this.context = context;
        this.data = data;
        headerData = Arrays.asList(new String[]{context.getString(R.string.book_name),
                context.getString(R.string.borrow_time), context.getString(R.string.return_time)});
        to = new int[]{R.id.book_name, R.id.borrow_time, R.id.return_time};

    }

    @Override
    public int getCount(){
        // The extra one accounts for the header row at position 0.
        return data.size() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        // Reuses a recycled row when one is given; every text in it is overwritten below.
        if(convertView != null){
            rowView = convertView;
        }
        else{
            rowView = inflater.inflate(R.layout.item_borrowed_book, null);
        }
        //rowData stores the texts of this row; position 0 is the header
        List<String> rowData;
        if(position == 0){
            rowData = headerData;
        }
        else{
            rowData = data.get(position-1);
        }

        // show the data
        TextView textView;
        int i;
        // After this loop i equals to.length (3), so rowData.get(i-1) below picks the return-date
        // column.
        for(i=0;i<to.length;++i){
            String text = rowData.get(i);
            textView = (TextView) rowView.findViewById(to[i]);
            textView.setText(text);
        }
        //change the color of text when the book is overdue
        if(position > 0){
            Calendar calendar = Calendar.getInstance();
            int curYear = calendar.get(Calendar.YEAR);
            int curMonth = calendar.get(Calendar.MONTH) + 1;
            int curDay = calendar.get(Calendar.DATE);
            // A part that is not numeric throws NumberFormatException, and fewer than three parts
            // throws ArrayIndexOutOfBoundsException.
            String[] dateString = rowData.get(i-1).split("-");
            int year = Integer.parseInt(dateString[0]);
            int month = Integer.parseInt(dateString[1]);
            int day = Integer.parseInt(dateString[2]);
            // Day differences stay within ±30, below the month weight of 40, and month terms stay
            // within ±440, below the year weight of 1000. A later year or month therefore always
            // outweighs smaller units. Example: same year, today month 3 day 5, due month 2 day 28
            // gives 0 + 40 - 23 = 17 > 0, which is overdue; due today gives 0, which is not
            // overdue.
            int result = (curYear - year) * 1000 + (curMonth - month) * 40 + (curDay - day);
            if(result > 0) {
                TextView returnTime = (TextView) rowView.findViewById(R.id.return_time);
                returnTime.setTextColor(Color.RED);
            }
        }
        /*
         * Change the color of background to indicate current position visually
         */
        if(position % 2 ==0)
            rowView.setBackgroundColor(EVEN_BACKGROUND);
        else
            rowView.setBackgroundColor(ODD_BACKGROUND);

        return rowView;
    }
}
