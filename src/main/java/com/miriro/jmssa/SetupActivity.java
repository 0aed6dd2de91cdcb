/*
 * Shows and saves the auto-login preference. onCreate reads stored settings through DBHelper and
 * sets the checkbox from the autoLogin entry, keeping the layout's default when there is none.
 * Save writes the checkbox state and closes the screen. Reset only ticks the box again without
 * saving, and back closes without saving.
 */
package com.miriro.jmssa;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.miriro.jmssa.data.DBHelper;

import java.util.HashMap;
import java.util.Map;

public class SetupActivity extends Activity {
	
	Button backButton;
	Button saveButton;
	CheckBox chbAutoLogin;
	Button resetButton;
	
	DBHelper db;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setup);
		backButton=(Button)findViewById(R.id.button1);
		saveButton=(Button)findViewById(R.id.saveButton);
		chbAutoLogin=(CheckBox)findViewById(R.id.chbAutoLogin);
		resetButton=(Button)findViewById(R.id.resetButton);
		
		db=new DBHelper(this);
		
		backButton.setOnClickListener(backButton_OnClick);
		saveButton.setOnClickListener(saveButton_OnClick);
		resetButton.setOnClickListener(resetButton_OnClick);
		Map<String,Object> cfg=db.getSettingInfo();
		// The stored value is read as a String and parsed with Boolean.valueOf, so anything other
		// than "true", in any letter case, leaves the box unchecked.
		String autoLogin=(String)cfg.get("autoLogin");
		if(autoLogin!=null){
			chbAutoLogin.setChecked(Boolean.valueOf(autoLogin));
		}

	}
	OnClickListener backButton_OnClick=new OnClickListener(){
		@Override
		public void onClick(View v) {
			SetupActivity.this.finish();
		}		
	};
	
	OnClickListener saveButton_OnClick=new OnClickListener(){
		@Override
		public void onClick(View v) {
			Map<String,Object> values=new HashMap<String,Object>();
			// The checkbox state is stored under the same autoLogin key that onCreate reads.
			values.put("autoLogin", chbAutoLogin.isChecked());
			db.saveSettingInfo(values);
			SetupActivity.this.finish();
		}		
	};
	
	/**
	 * 恢复默认
	 * 只改变配置面板的值，不保存到数据库中
	 */
	OnClickListener resetButton_OnClick=new OnClickListener(){
		@Override
		public void onClick(View v) {
			defaultSet();
		}		
	};
	
	/**
	 * Auto-login is on by default.
	 */
	void defaultSet(){
		chbAutoLogin.setChecked(true);
	}
}
