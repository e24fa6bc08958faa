/*
 * Places one on-screen EditText over the activity's absolute layout and filters what is typed into
 * it, keeping the last accepted text in a static field. CreateTextInput and ReleaseTextInput post
 * their view work through the shared Handler. The text watcher updates that field only when an
 * edit passes its checks, and GetTextInput reads it.
 */
package jp.co.welletro;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

public class ALNativeEdit {
	private static EditText _EditText = null;
	public static Handler _Handler = new Handler();
	/**
	 * Last accepted text; the watcher puts the field back to this value when it rejects an edit.
	 */
	private static String _InputText = "";

	public static EditText GetEditText() {
		return _EditText;
	}

	protected static AbsoluteLayout GetAbsoluteLayout() {
		return ALActivity.GetAbsoluteLayout();
	}

	public static void ReleaseTextInput() {
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				GetAbsoluteLayout().removeView(_EditText);
			}
		});

	}

	public static void CreateTextInput(final Activity act, int left, int top, int width, int height, int len, String inittext) {
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				//テキストエディット生成
				EditText edittext = new EditText(act);
				//テキストエディットをセット
				_EditText = edittext;
				//フォーカスを当てる
				edittext.setText(inittext);
				// Seeds the accepted text so the first watcher callback compares against the
				// initial value.
				_InputText = edittext.getText().toString();
				edittext.bringToFront();
				edittext.setFocusable(true);
				edittext.setFocusableInTouchMode(true);
				edittext.requestFocus();
				Bundle bundle = edittext.getInputExtras(true);
				bundle.putBoolean("allowEmoji", false);
                bundle.putBoolean("allowDecoEmoji", false);
				// AbsoluteLayout.LayoutParams takes width and height first, then x and y, so left
				// and top become the view's position.
				GetAbsoluteLayout().addView(edittext, new AbsoluteLayout.LayoutParams(width, height, left, top));

				//イベントの取得
				edittext.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						//現在のテキストを取得
						String text = s.toString();

						//文字更新なしのとき
						if (_InputText.equals(text)) return;

						//サロゲート文字・€・£ を含む入力を無視する
						boolean isIgnore = false;
						for (char c : text.toCharArray()) {
							int code = c;
							if (Character.MIN_HIGH_SURROGATE <= code && code <= Character.MAX_HIGH_SURROGATE) {
								System.out.printf("code[%c] : %s%n", c, Integer.toHexString(code));
								isIgnore = true;
								break;
							} else if (0x20AC == code) {
								System.out.printf("code[%c] : %s%n", c, Integer.toHexString(code));
								isIgnore = true;
								break;
							} else if (0x00A3 == code) {
								System.out.printf("code[%c] : %s%n", c, Integer.toHexString(code));
								isIgnore = true;
								break;
							}
						}

						//文字削除
						if (_InputText.length() > text.length()) {
							_InputText = text;
							return;
						}

						//無視する文字を含むときは元に戻す
						if (isIgnore) {
							_EditText.setText(_InputText);
							_EditText.setSelection(_InputText.length());
							return;
						}

						//文末に改行
						if ((text.charAt(text.length() - 1)) == '\n') {
							_EditText.setText(_InputText);
							_EditText.setSelection(_InputText.length());
							//キーボードを消す
							InputMethodManager inputMethodManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(_EditText.getWindowToken(), 0);
							return;
						}

						_InputText = text;
					}
				});
			}
		});
	}

	/**
	 * Returns the last accepted text, which can differ from the raw field contents.
	 */
	public static String GetTextInput() {
		return _InputText;
	}

}
