/*
 * Books an appointment. The user picks a date within a fixed window, a booking type and a time
 * slot that depends on the type, then enters a phone number and optional details, and the form is
 * posted to one of two service pages. Type and slot choices go through ExpressChooseActivity with
 * request codes 0x1001 and 0x1002, and each returns an index that is mapped onto parallel label
 * and value arrays. A slot can only be chosen after a type, and picking a type clears any earlier
 * slot, because the slot arrays depend on the type. check validates and encodes the free-text
 * fields before CommitTask reads them on a background thread.
 */
package com.miriro.jmssa;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.miriro.jmssa.data.AppData;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

public class BookingActivity extends BaseActivty  implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    AppData appData;

    TextView titleText;
    Button typeButton;
    Button dateButton;
    Button timeButton;
    EditText phoneField;
    EditText detailField;
    TextView psText;

    String titleLv2;
    /**
     * The "parent" extra selects the service page; it must be present, since CommitTask calls
     * equals on it.
     */
    String parent;
    /**
     * Booking type value from booking_type_values; "f1" switches the slot lists to the
     * booking_time2 arrays.
     */
    String dealtype;
    /**
     * Time slot value; it is reset to null whenever the type changes.
     */
    String tpvalue;
    String mobile;
    /**
     * Chosen date as year-month-day text, set only when onDateSet accepts a date.
     */
    String dealtm;
    String content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_booking);

        appData = (AppData) getApplication();
        titleLv2 = getIntent().getExtras().getString("titleLv2");
        parent = getIntent().getExtras().getString("parent");

        dateButton = (Button) findViewById(R.id.dateButton);
        typeButton = (Button) findViewById(R.id.typeButton);
        timeButton = (Button) findViewById(R.id.timeButton);

        phoneField = (EditText) findViewById(R.id.phoneField);
        detailField = (EditText) findViewById(R.id.detailField);

        psText = (TextView) findViewById(R.id.psText);

        titleText = (TextView) findViewById(R.id.title);

        titleText.setText(titleLv2);
    }

    public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);

        switch (v.getId()) {
            case R.id.dateButton:
                showDate();
                break;

            case R.id.typeButton:
                showType();
                break;

            case R.id.timeButton:
                showTime();
                break;

            case R.id.commitButton:
                commit();
                break;

            case R.id.backButton:
                finish();
                break;
        }
    }

    void showTime() {
        // Slot lists exist only per type, so without a type the user is told to pick one first and
        // no chooser opens.
        if (dealtype == null) {
            new AlertDialog.Builder(this)
                    .setTitle("操作提示")
                    .setMessage("请先选择预约类型！")
                    .setPositiveButton("确定", null)
                    .show();
            return;
        }

        // The same f1 test is repeated in timeButton_onResult; both places must pick the same
        // arrays, or the returned index would point into a different list.
        boolean opt1 = dealtype.equals("f1");

        int textsId = opt1 ? R.array.booking_time2_texts : R.array.booking_time1_texts;
        int id = opt1 ? R.array.booking_time2_values : R.array.booking_time1_values;
        String[] values = getResources().getStringArray(id);
        int value = -1;
        // -1 means nothing is pre-checked; because typeButton_onResult clears tpvalue, a slot from
        // a previous type is never looked up here.
        if (tpvalue != null) {
            value = Arrays.asList(values).indexOf(tpvalue);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("dataId", textsId);
        bundle.putInt("checkedId", value);
        bundle.putString("title", "预约时间段");

        startActivityForResult(bundle, ExpressChooseActivity.class, 0x1002);
    }

    void showType() {
        int id = R.array.booking_type_values;
        String[] values = getResources().getStringArray(id);
        int value = -1;
        if (dealtype != null) {
            value = Arrays.asList(values).indexOf(dealtype);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("dataId", R.array.booking_type_texts);
        bundle.putInt("checkedId", value);
        bundle.putString("title", "预约类型");

        startActivityForResult(bundle, ExpressChooseActivity.class, 0x1001);
    }

    void showDate() {
        // The picker opens three days ahead, which is the first day onDateSet accepts.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 3);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dlg = new DatePickerDialog(this, this, year, month, day);
        dlg.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // select keeps the current time of day and only its date is replaced, and it is created
        // before min and max, so the comparisons work in effect by calendar day. A date two days
        // ahead is at or before min and is rejected, while sixteen days ahead is not after max and
        // is accepted. If today were the 1st, the accepted days would be the 4th through the 17th.
        Calendar select = Calendar.getInstance();
        select.set(year, monthOfYear, dayOfMonth);

        Calendar min = Calendar.getInstance();
        min.add(Calendar.DATE, 2);
        Calendar max = Calendar.getInstance();
        max.add(Calendar.DATE, 2 + 14);

        if (select.after(min) && !select.after(max)) {
            // Calendar months are zero-based, hence the +1, and there is no zero padding:
            // monthOfYear 2 with dayOfMonth 5 gives "<year>-3-5". A rejected pick leaves any
            // earlier accepted date in place.
            dealtm = "" + year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
            dateButton.setText(dealtm);
        }
        else {
            new AlertDialog.Builder(this)
                    .setTitle("操作提示")
                    .setMessage("预约日期超出允许的范围（该范围为预约操作当日2天后的2周内")
                    .setPositiveButton("确定", null)
                    .show();
        }
    }

    boolean check() {
        String info = null;

        // Tests run in the order date, type, slot, phone, and only the first gap is reported;
        // details are optional.
        String mobile = phoneField.getText().toString();

        if (dealtm == null) {
            info = "请选择预约日期！";
        }
        else if (dealtype == null) {
            info = "请选择预约类型！";
        }
        else if (tpvalue == null) {
            info = "请选择预约时间段！";
        }
        else if (mobile.trim().length() == 0) {
            info = "请输入手机号码！";
        }

        if (info == null) {
            this.mobile = Uri.encode(mobile);
            // Only phone and details are user text and get encoded; date, type and slot come from
            // code or resources and are sent as stored.
            this.content = Uri.encode(detailField.getText().toString());

            return true;
        }
        else {
            new AlertDialog.Builder(this)
                    .setTitle("操作提示")
                    .setMessage(info)
                    .setPositiveButton("确定", null)
                    .show();

            return false;
        }
    }

    void commit() {
        if (check()) {
            new CommitTask().execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a dismissed chooser, changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0x1001:
                    typeButton_onResult(data);
                    break;

                case 0x1002:
                    timeButton_onResult(data);
                    break;
            }
        }
    }

    /**
     * The index is applied to three parallel arrays (labels, values and booking_note), which must
     * share order and length; the note for the chosen type is shown in psText.
     */
    void typeButton_onResult(Intent data) {
        int index = data.getExtras().getInt("checkedId");

        int id = R.array.booking_type_texts;
        String[] texts = getResources().getStringArray(id);
        typeButton.setText(texts[index]);

        id = R.array.booking_type_values;
        String[] values = getResources().getStringArray(id);
        dealtype = values[index];

        id = R.array.booking_note;
        String[] notes = getResources().getStringArray(id);
        psText.setText(notes[index]);

        // The old slot belonged to the previous type's list, so it is cleared and the button shows
        // the placeholder again; check will then require a new slot.
        timeButton.setText("请选择...");
        tpvalue = null;
    }

    void timeButton_onResult(Intent data) {
        // dealtype is set here because showTime opens the 0x1002 chooser only once a type exists.
        boolean opt1 = dealtype.equals("f1");
        int textsId = opt1 ? R.array.booking_time2_texts : R.array.booking_time1_texts;
        int valuesId = opt1 ? R.array.booking_time2_values : R.array.booking_time1_values;
        int index = data.getExtras().getInt("checkedId");

        String[] texts = getResources().getStringArray(textsId);
        timeButton.setText(texts[index]);

        String[] values = getResources().getStringArray(valuesId);
        tpvalue = values[index];
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();

                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Works like the consultation task: a blocking progress dialog whose only exit is its cancel
     * button, a background request, then an alert on the main thread.
     */
    class CommitTask extends AsyncTask<Void, Void, Map<String, Object>> {
        ProgressDialog wait;
        AlertDialog alert;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            wait = new ProgressDialog(BookingActivity.this);
            wait.setTitle("网络连接");
            wait.setMessage("正在加载...");
            wait.setButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                }
            });
            wait.setCancelable(false);
            wait.show();
        }

        @Override
        protected Map<String, Object> doInBackground(Void... arg0) {
            // "people" posts to the person page with baseCommit's flag true; any other parent
            // value posts to the unit page with false.
            boolean isPeople = parent.equals("people");
            String page = isPeople ? "doPersonDeal.aspx" : "doUnitDeal.aspx";

            String url = "http://service.example/DataService/" + page + "?dealtm=" + dealtm + "&dealtype=" + dealtype +
                    "&tpvalue=" + tpvalue + "&mobile=" + mobile + "&content=" + content;

            return baseCommit(url, isPeople);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            super.onPostExecute(result);

            wait.dismiss();

            // An empty map gets its own message. Otherwise the Integer under "result" decides: 0
            // shows success and finishes on confirmation, and any other code shows the server's
            // "msg" and leaves the form editable.
            if (result.size() == 0) {
                alert = new AlertDialog.Builder(BookingActivity.this)
                        .setTitle("操作提示")
                        .setMessage("网上预约申请没有数据！")
                        .setPositiveButton("确定", null)
                        .show();
            }
            else {
                int code = (Integer)result.get("result");
                String msg = (String)result.get("msg");

                if (code == 0) {
                    alert = new AlertDialog.Builder(BookingActivity.this)
                            .setTitle("操作提示")
                            .setMessage("提交成功！")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
                else {
                    alert = new AlertDialog.Builder(BookingActivity.this)
                            .setTitle("操作提示")
                            .setMessage(msg)
                            .setPositiveButton("确定", null)
                            .show();
                }
            }
        }
    }
}
