/*
 * Collects a consultation request (type, name, ID card number, phone, title, details and an
 * optional email) and submits it to a web service in the background. The type is chosen in
 * ExpressChooseActivity. showType passes the label array and the current index, and
 * typeButton_onResult maps the returned index back to a label and a value, which is kept in
 * zxtype. commit runs check first. check validates the form and copies the URL-encoded inputs into
 * the fields that CommitTask later reads off the main thread, so CommitTask must only start after
 * a successful check. The server's reply decides whether the screen closes or stays open for
 * correction.
 */
package com.miriro.jmssa;

import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.TextView;

import com.miriro.jmssa.data.AppData;

import java.util.Arrays;
import java.util.Map;

public class AskingActivity extends BaseActivty  implements View.OnClickListener{

    AppData appData;

    TextView titleText;
    EditText nameField;
    EditText idcardField;
    EditText phoneField;
    EditText emailField;
    EditText titleField;
    EditText detailField;
    Button typeButton;

    /**
     * Header title read from the "titleLv2" extra; the launching intent must carry extras holding
     * it.
     */
    String titleLv2;
    /**
     * Submission value of the chosen type, taken from asking_type_values; it stays null until a
     * choice returns, and check treats null as not chosen.
     */
    String zxtype;
    /**
     * These five fields and email are written only by a successful check and read when CommitTask
     * builds its URL; Uri.encode keeps characters such as & or Chinese text from breaking the
     * query string.
     */
    String idcard;
    String name;
    String mobile;
    String title;
    String content;
    String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_asking);

        appData = (AppData) getApplication();
        titleLv2 = getIntent().getExtras().getString("titleLv2");

        typeButton = (Button) findViewById(R.id.typeButton);

        nameField = (EditText) findViewById(R.id.nameField);
        idcardField = (EditText) findViewById(R.id.idcardField);
        phoneField = (EditText) findViewById(R.id.phoneField);
        emailField = (EditText) findViewById(R.id.emailField);
        titleField = (EditText) findViewById(R.id.titleField);
        detailField = (EditText) findViewById(R.id.detailField);

        titleText = (TextView) findViewById(R.id.title);

        titleText.setText(titleLv2);
    }

    public void onClick(View v) {
        // Hides the soft keyboard before any action; any field in this window can supply the
        // window token.
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);

        switch (v.getId()) {
            case R.id.typeButton:
                showType();
                break;

            case R.id.commitButton:
                commit();
                break;

            case R.id.backButton:
                finish();
                break;
        }
    }

    void showType() {
        // Looks up where the current value sits in the values array so the chooser can pre-check
        // it. With no choice yet, or a value not in the array, the index stays -1; a zxtype equal
        // to the second entry gives 1.
        int id = R.array.asking_type_values;
        String[] values = getResources().getStringArray(id);
        int value = -1;
        if (zxtype != null) {
            value = Arrays.asList(values).indexOf(zxtype);
        }

        Bundle bundle = new Bundle();
        // The chooser gets the label array, not the values, and returns an index; request code
        // 0x1001 is matched in onActivityResult.
        bundle.putInt("dataId", R.array.asking_type_texts);
        bundle.putInt("checkedId", value);
        bundle.putString("title", "咨询类型");

        startActivityForResult(bundle, ExpressChooseActivity.class, 0x1001);
    }

    boolean check() {
        String info = null;

        // Raw text goes into locals that shadow the fields; the fields only receive encoded values
        // once every test passes, so a failed check leaves earlier values untouched.
        String name = nameField.getText().toString();
        String idcard = idcardField.getText().toString();
        String mobile = phoneField.getText().toString();
        String title = titleField.getText().toString();
        String content = detailField.getText().toString();

        // Tests run in this order and only the first missing item is reported; whitespace-only
        // input counts as empty, while email is not tested.
        if (zxtype == null) {
            info = "请选择咨询类型！";
        }
        else if (name.trim().length() == 0) {
            info = "请输入姓名！";
        }
        else if (idcard.trim().length() == 0) {
            info = "请输入身份证号码！";
        }
        else if (mobile.trim().length() == 0) {
            info = "请输入手机号码！";
        }
        else if (title.trim().length() == 0) {
            info = "请输入标题！";
        }
        else if (content.trim().length() == 0) {
            info = "请输入内容！";
        }

        if (info == null) {
            this.name = Uri.encode(name);
            this.idcard = Uri.encode(idcard);
            this.mobile = Uri.encode(mobile);
            this.title = Uri.encode(title);
            this.content = Uri.encode(content);
            // Email is optional and is encoded as typed.
            this.email = Uri.encode(emailField.getText().toString());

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
        // Validation runs on the main thread before the task starts because check reads views and
        // shows dialogs; the task only uses the fields check filled.
        if (check()) {
            new CommitTask().execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A chooser that returns without RESULT_OK leaves the previous selection unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0x1001:
                    typeButton_onResult(data);
                    break;
            }
        }
    }

    void typeButton_onResult(Intent data) {
        // The returned index is applied to both asking_type_texts and asking_type_values, so the
        // two arrays must list the same entries in the same order; the label goes on the button
        // and the value into zxtype.
        int index = data.getExtras().getInt("checkedId");

        int id = R.array.asking_type_texts;
        String[] texts = getResources().getStringArray(id);
        typeButton.setText(texts[index]);

        id = R.array.asking_type_values;
        String[] values = getResources().getStringArray(id);
        zxtype = values[index];
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back finishes this screen, and returning true consumes the key so the default
                // handling does not also run.
                finish();

                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Shows a blocking progress dialog, sends the request through baseCommit, then reports the
     * outcome on the main thread; a result map with no entries is reported as a connection
     * failure.
     */
    class CommitTask extends AsyncTask<Void, Void, Map<String, Object>> {
        ProgressDialog wait;
        AlertDialog alert;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            wait = new ProgressDialog(AskingActivity.this);
            wait.setTitle("网络连接");
            wait.setMessage("正在加载...");
            // The cancel button cancels the task with interruption; because setCancelable(false)
            // stops the back key from dismissing the dialog, this button is the user's way out.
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
            // zxtype comes from a resource array and is inserted as stored; the other parameters
            // were encoded by check.
            String url = "http://service.example/DataService/doWSZX.aspx?zxtype=" + zxtype + "&name=" + name + "&idcard=" + idcard +
                    "&title=" + title + "&mobile=" + mobile + "&content=" + content + "&email=" + email;

            return baseCommit(url, true);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            super.onPostExecute(result);

            wait.dismiss();

            if (result.size() == 0) {
                alert = new AlertDialog.Builder(AskingActivity.this)
                        .setTitle("操作提示")
                        .setMessage("网络连接失败！")
                        .setPositiveButton("确定", null)
                        .show();
            }
            else {
                // A non-empty map must hold an Integer under "result". A code of 0 means accepted,
                // and any other code shows the server's "msg" and keeps the form open for editing.
                int code = (Integer)result.get("result");
                String msg = (String)result.get("msg");

                if (code == 0) {
                    alert = new AlertDialog.Builder(AskingActivity.this)
                            .setTitle("操作提示")
                            .setMessage("提交成功！")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The screen closes only after the user acknowledges success.
                                    finish();
                                }
                            })
                            .show();
                }
                else {
                    alert = new AlertDialog.Builder(AskingActivity.this)
                            .setTitle("操作提示")
                            .setMessage(msg)
                            .setPositiveButton("确定", null)
                            .show();
                }
            }
        }
    }
}
