/*
 * Shows a titled screen whose CalendarView is set to the current moment
 * (System.currentTimeMillis(), in epoch milliseconds), with a back button that closes it.
 */
package cn.com.telrino.www.yanguanredcloud;

import android.os.Bundle;
import android.view.View;
import android.widget.CalendarView;
import android.widget.TextView;

// 我的会议日历
public class CalendarActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        ((TextView) findViewById(R.id.public_title)).setText(R.string.my_calendar);
        ((CalendarView) findViewById(R.id.calendar_view)).setDate(System.currentTimeMillis());
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
