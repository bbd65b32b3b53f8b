/*
 * Robolectric tests that run MainActivity through its lifecycle against files written to the
 * HeaderSave folder under external storage, then read the list's row views back. writeFile and
 * start are shared with PlayTest, which writes its programs the same way. rows idles the main
 * looper first so the adapter has laid out its children before they are read.
 */
package de.altavo.headersave.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "HeaderSave");
	}

	/**
	 * Creates the folder on demand; an existing file of the same name is overwritten, since
	 * FileOutputStream truncates it.
	 */
	static File writeFile(String name, byte[] data) throws IOException {
		folder().mkdirs();
		File file = new File(folder(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	static ListView start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.programList);
	}

	/**
	 * Only rows currently laid out as children are read, and they are sorted so the adapter's
	 * order does not matter; with basic.z80 and digger.z80 the result has basic's path first.
	 */
	private static String[] rows(ListView list) {
		shadowOf(Looper.getMainLooper()).idle();
		String[] shown = new String[list.getChildCount()];
		for (int i = 0; i < shown.length; i++)
			shown[i] = ((TextView) list.getChildAt(i).findViewById(R.id.localfile)).getText().toString();
		Arrays.sort(shown);
		return shown;
	}

	@Test
	public void listsEachFileOnceOnEveryStartAndClosesTheDatabase() throws IOException {
		File a = writeFile("digger.z80", new byte[64]);
		File b = writeFile("basic.z80", new byte[64]);
		// A full create and destroy before the second start checks that rows are rebuilt rather
		// than added again, so two files still give exactly two rows.
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = controller.get().findViewById(R.id.programList);

		assertArrayEquals(new String[] {b.getAbsolutePath(), a.getAbsolutePath()}, rows(list));
		// Only the first child's preview is checked, and it must come from the default drawable
		// resource.
		assertEquals(R.drawable.img_default, shadowOf(((ImageView) list.getChildAt(0)
				.findViewById(R.id.preview)).getDrawable()).getCreatedFromResId());
		controller.destroy();
		// After destroy the helper is closed, and any further query on it is expected to throw
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> controller.get().dbHelper.fetchAllCountries());
	}

	@Test
	public void missingOrEmptyFolderShowsMessageAndNoRows() {
		String message = RuntimeEnvironment.getApplication().getString(R.string.mgs_sdcard_folder_empty);
		// The first start has no folder at all; the second repeats with the folder created but
		// empty, and ShadowToast.reset ensures the second message comes from the second start.
		assertEquals(0, start().getCount());
		assertEquals(message, ShadowToast.getTextOfLatestToast());

		folder().mkdirs();
		ShadowToast.reset();
		assertEquals(0, start().getCount());
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpShowsHelpText() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.action_help));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.help_text), shadowOf(dialog).getMessage());
	}

	@Test
	public void filterByNameLeavesMatchingRowsAndEmptyTextShowsAll() throws IOException {
		writeFile("digger.z80", new byte[64]);
		File basic = writeFile("basic.z80", new byte[64]);
		writeFile("chess.z80", new byte[64]);
		ListView list = start();

		// The filter matches text anywhere in the path: "asi" leaves only basic.z80, text matching
		// nothing leaves zero rows, and clearing the filter restores all three.
		list.setFilterText("asi");
		assertArrayEquals(new String[] {basic.getAbsolutePath()}, rows(list));
		list.setFilterText("tetris");
		assertEquals(0, rows(list).length);
		list.clearTextFilter();
		assertEquals(3, rows(list).length);
	}
}
