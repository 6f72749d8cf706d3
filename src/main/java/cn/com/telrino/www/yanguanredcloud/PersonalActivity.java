/*
 * Shows the signed-in user's summary screen: today's date, nickname, avatar, and counts for
 * sign-ins, score and books, plus rows that open other screens. onCreate binds the views and reads
 * the stored token once. Every onResume starts GetUserInfoTask, which fetches the user record off
 * the main thread and stores it in the shared user field; its onPostExecute then copies the values
 * into the views. The detail arrow does nothing until that field has been filled, so the detail
 * screen always receives the values from the last successful fetch. Click handlers are attached in
 * onStart, after onCreate has bound every view.
 */
package cn.com.telrino.www.yanguanredcloud;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.telrino.www.yanguanredcloud.db.User;
import cn.com.telrino.www.yanguanredcloud.util.HttpUtil;
import cn.com.telrino.www.yanguanredcloud.util.LogUtil;
import cn.com.telrino.www.yanguanredcloud.util.NetUtil;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

// 我的红云
public class PersonalActivity extends AppCompatActivity
        implements View.OnClickListener {
    private static final String TAG = "PersonalActivity";
    // 用户头像、昵称
    CircleImageView personHeadImage;
    TextView personUsernameView;
    ImageView personDetailView;
    // 我的签到、我的积分、我的主题书籍、我的会议日历、意见反馈
    LinearLayout personBookLayout;
    LinearLayout personSignLayout;
    LinearLayout personScoreLayout;
    RelativeLayout personCalendarLayout;
    RelativeLayout personSuggestionLayout;

    TextView personDateView;
    TextView personBookView;
    TextView personScoreView;
    TextView personSignView;

    Button backButton;
    TextView publicTitleView;
    /**
     * Null until the first successful fetch. It is written by GetUserInfoTask and read both by the
     * detail arrow handler and by onPostExecute.
     */
    private User user;
    /**
     * Read once in onCreate and appended to the request path on every onResume.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);
        backButton = (Button) findViewById(R.id.back_button);
        publicTitleView = (TextView) findViewById(R.id.public_title);
        personBookLayout = (LinearLayout) findViewById(R.id.person_book_container);
        personSignLayout = (LinearLayout) findViewById(R.id.person_sign_container);
        personScoreLayout = (LinearLayout) findViewById(R.id.person_score_container);
        personCalendarLayout = (RelativeLayout) findViewById(R.id.calendar_container);
        personSuggestionLayout = (RelativeLayout) findViewById(R.id.suggestion_container);
        personHeadImage = (CircleImageView) findViewById(R.id.person_head_image);
        personUsernameView = (TextView) findViewById(R.id.person_username);
        personScoreView = (TextView) findViewById(R.id.person_score);
        personBookView = (TextView) findViewById(R.id.person_book);
        personSignView = (TextView) findViewById(R.id.person_sign);
        personDateView = (TextView) findViewById(R.id.person_date);
        personDetailView = (ImageView) findViewById(R.id.person_detail);

        publicTitleView.setText("我的红云");

        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1, so a MONTH value of 2 is shown as 3. Month
        // and day are not zero-padded.
        String currentDay = calendar.get(Calendar.YEAR) + "/" +(calendar.get(Calendar.MONTH)+1) + "/" + calendar.get(Calendar.DAY_OF_MONTH);
        personDateView.setText(currentDay);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        token = HttpUtil.getToken(this, 2) ;
        // An empty token is only logged; onResume still sends the request, with an empty final
        // path segment.
        if(TextUtils.isEmpty(token)) {
            LogUtil.e(TAG, "onCreate : token can not be null");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the sign, book or other screens refreshes the
        // counts.
        String path = "/yghy/trunk/yghy/index.php?s=/Admin/Interface/get_user/token/" ;

        // The token is the last path segment, giving an address that ends in get_user/token/
        // followed by the token.
        String address = "http://app-server.example" + path + token;
        // A new task instance is needed each time, because an AsyncTask can be executed only once.
        new GetUserInfoTask().execute(address);
    }

    @Override
    protected void onStart() {
        super.onStart();
        personDetailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until a fetch has succeeded the tap does nothing.
                // PersonalDetailActivity.onCreate rebuilds its User from exactly these four extra
                // keys, so the names must match on both sides.
                if(user != null) {
                    Intent intent = new Intent(PersonalActivity.this, PersonalDetailActivity.class);
                    intent.putExtra("headImageUrl", user.getHeadimgurl());
                    intent.putExtra("nickname", user.getNickname());
                    // Read back there with getIntExtra and a default of 0, so age must stay an int
                    // extra.
                    intent.putExtra("age", user.getAge());
                    intent.putExtra("partyTime", user.getInPartyTime());
                    startActivity(intent);
                }
            }
        });

        // personScoreLayout gets no listener and its id has no case in onClick, so the score row
        // does not react to taps.
        personBookLayout.setOnClickListener(this);
        personSignLayout.setOnClickListener(this);
        personCalendarLayout.setOnClickListener(this);
        personSuggestionLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; the suggestion row opens RecommendActivity. Any other id falls to
        // default and does nothing.
        switch (v.getId()) {
            case R.id.person_sign_container:
                Intent intent = new Intent(this, SignActivity.class);
                startActivity(intent);
                break;
            case R.id.person_book_container:
                Intent intent1 = new Intent(this, BookActivity.class);
                startActivity(intent1);
                break;
            case R.id.calendar_container:
                Intent intent2 = new Intent(this, CalendarActivity.class);
                startActivity(intent2);
                break;
            case R.id.suggestion_container:
                Intent intent3 = new Intent(this, RecommendActivity.class);
                startActivity(intent3);
                break;
            default:break;
        }
    }

    /**
     * A result of true means user was filled. False means message holds text to toast, or stays
     * null when the HTTP status was not a success or the JSON could not be parsed.
     */
    private class GetUserInfoTask extends AsyncTask<String, Void, Boolean> {
        private String message;

        @Override
        protected Boolean doInBackground(String... params) {
            // Checked before any request is built, so an offline device gets the no_network text
            // instead of going down the IOException path, which sets no message.
            if(NetUtil.checkNet(PersonalActivity.this) == NetUtil.NO_NETWORK) {
                message = getString(R.string.no_network);
                return false;
            }
            String url = params[0] ;
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            try {
                Response response = client.newCall(request).execute() ;
                if(response.isSuccessful()) {
                    // The body is expected to be JSON with a numeric status plus either a nested
                    // user object or a message string.
                    String result = response.body().string();
                    try{
                        JSONObject object = new JSONObject(result);
                        int status = object.getInt("status");
                        // Any positive status counts as success. Gson maps the nested user object
                        // onto User; zero or a negative status reads message instead.
                        if(status > 0) {
                            user = new Gson().fromJson(object.getJSONObject("user").toString(), User.class) ;
                            return true ;
                        } else {
                            message = object.getString("message");
                            return false ;
                        }
                    }catch (JSONException e) {
                        // Logs the HTTP code when the body is not the expected JSON.
                        LogUtil.d(TAG, "GetUserInfoTask :" + response.code());
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The activity may have been destroyed while the request was running. Its views and a
            // Glide request bound to a destroyed activity must not be touched, so the result is
            // dropped.
            if (isDestroyed()) {
                return;
            }
            if (result) {
                // Each field is checked on its own, so a missing value keeps the layout's existing
                // text. For example, a sign value of 12 shows as "12次".
                if(!TextUtils.isEmpty(user.getNickname())) {
                    personUsernameView.setText(user.getNickname());
                }

                if(!TextUtils.isEmpty(user.getHeadimgurl())) {
                    // The avatar path from the server is relative, so it is prefixed with the
                    // server base before loading.
                    Glide.with(PersonalActivity.this).load(Uri.parse("http://app-server.example" + user.getHeadimgurl())).into(personHeadImage);
                }

                if(user.getSign() != null) {
                    personSignView.setText(user.getSign() + "次");
                }

                if(user.getScore() != null) {
                    personScoreView.setText(user.getScore() + "分");
                }

                if(user.getBook() != null) {
                    personBookView.setText(user.getBook() + "份");
                }
            } else {
                Toast.makeText(PersonalActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
