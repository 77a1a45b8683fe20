/*
 * Lets the user edit one text value passed in the launching intent and returns it as the activity
 * result. The caller sends a label under edit_content, which becomes the title, and an initial
 * text under edit_data; on confirm both keys come back with RESULT_OK. When the label equals the
 * nickname string, input is capped at 16 characters and an empty value is refused with an error.
 */
package net.alnetro.lexy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import net.alnetro.lexy.R;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;

/**
 * 页面：编辑文本
 */
public class EditTextActivity extends BaseActivity {
	private EditText editText;
	@Override
	public BasePresenter createPresenter() {
		return null;
	}

	@Override
	protected BaseView getView() {
		return null;
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edittext);
		editText = (EditText) findViewById(R.id.edittext);
		final String contentKey = getIntent().getStringExtra("edit_content");
		String editData = getIntent().getStringExtra("edit_data");
		initToolbar();
		setRightText(R.string.finish);
		if (editData != null) {
			editText.setText(editData);
			// Put the cursor after the preset text rather than at its start.
			editText.setSelection(editData.length());
		}
        setTitle(contentKey);
		// No label given: fall back to the generic edit title.
		if (TextUtils.isEmpty(contentKey)) {
			setTitleRes(R.string.edit);
		}
		if (getString(R.string.nickname).equals(contentKey)) {
			InputFilter[] filters = { new InputFilter.LengthFilter(16)};
			editText.setFilters(filters);
		}
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard(v.getWindowToken());
				if (getString(R.string.nickname).equals(contentKey) && TextUtils.isEmpty(editText.getText())) {
					showError(getString(R.string.plz_input_nickname));
				} else {
					Intent it = new Intent();
					it.putExtra("edit_content", contentKey);
					if (editText.getText() != null) {
						it.putExtra("edit_data", editText.getText().toString());
					}
					setResult(RESULT_OK, it);
					closeActivity();
				}

			}
		});
    }

}
