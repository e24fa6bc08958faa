/*
 * Checks the text field that ALNativeEdit places in the activity's absolute layout. It covers
 * placement, which text changes are kept, that a newline is dropped and closes the soft keyboard,
 * and that release then re-create starts from the given text.
 */
package jp.co.welletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ALNativeEditTest {

	@Test
	public void textInputKeepsAllowedTextOnly() throws InterruptedException {
		ALActivity activity = App.start();
		ALNativeEdit.CreateTextInput(activity, 10, 20, 200, 40, 16, "");
		// The field only exists after the main looper runs.
		App.idle();
		EditText edit = ALNativeEdit.GetEditText();
		assertSame(ALActivity.GetAbsoluteLayout(), edit.getParent());
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) edit.getLayoutParams();
		// Position and size arrive as absolute layout parameters, unchanged.
		assertEquals("10 20 200 40", params.x + " " + params.y + " " + params.width + " " + params.height);

		edit.setText("ab");
		edit.setText("abc");
		assertEquals("abc", ALNativeEdit.GetTextInput());
		// Each of these appended characters is refused; the field goes back to "abc" and the
		// stored text stays the same.
		for (String rejected : new String[] { "abc\uD83D\uDE00", "abc\u20AC", "abc\u00A3" }) {
			edit.setText(rejected);
			assertEquals("abc", edit.getText().toString());
			assertEquals("abc", ALNativeEdit.GetTextInput());
		}
		// Deleting text is always accepted.
		edit.setText("ab");
		assertEquals("ab", ALNativeEdit.GetTextInput());

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit, 0);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// The newline is removed from the text and the soft keyboard is hidden.
		edit.setText("ab\n");
		assertEquals("ab", edit.getText().toString());
		assertEquals("ab", ALNativeEdit.GetTextInput());
		assertFalse(shadowOf(imm).isSoftInputVisible());

		// Release removes the field from its parent once the looper runs.
		ALNativeEdit.ReleaseTextInput();
		App.idle();
		assertNull(edit.getParent());

		// Re-creating starts from the given text, both in the field and in the stored copy.
		ALNativeEdit.CreateTextInput(activity, 10, 20, 200, 40, 16, "new");
		App.idle();
		assertEquals("new", ALNativeEdit.GetEditText().getText().toString());
		assertEquals("new", ALNativeEdit.GetTextInput());
	}
}
