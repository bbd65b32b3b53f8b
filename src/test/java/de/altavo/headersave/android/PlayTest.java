/*
 * Robolectric tests that tap rows of MainActivity, capture the 16-bit samples written to
 * AudioTrack through a shadow, and decode them back into blocks to compare with blocks computed
 * from the file. program builds a file, expected turns it into a header block plus 32-byte data
 * blocks, decode reverses the half-wave timing, and played decodes one recorded play(). setUp
 * clears DataSource.instance and the recorded plays so each test's play indexes start at 0.
 */
package de.altavo.headersave.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.media.AudioTrack;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayTest.RecordingAudioTrack.class)
public class PlayTest {

	/** Keeps the samples that each play() of the track receives. */
	@Implements(AudioTrack.class)
	public static class RecordingAudioTrack extends ShadowAudioTrack {
		/**
		 * One list per play() call, in call order; writes append to the newest list, so play()
		 * must come before any write. It is static, so setUp clears it between tests.
		 */
		static final List<List<Short>> plays = new ArrayList<List<Short>>();

		@Implementation
		protected void play() {
			super.play();
			plays.add(new ArrayList<Short>());
		}

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			List<Short> samples = plays.get(plays.size() - 1);
			for (int i = offset; i < offset + size; i++)
				samples.add(data[i]);
			return size;
		}
	}

	private MainActivity activity;

	@Before
	public void setUp() {
		// Resetting the static instance makes awaitStopped read a track created in this test, not
		// one left over from an earlier test.
		DataSource.instance = null;
		RecordingAudioTrack.plays.clear();
	}

	/** A file of a 32-byte header that loads at aadr, then size data bytes. */
	private static byte[] program(int aadr, int size) {
		byte[] file = new byte[32 + size];
		file[0] = (byte) aadr;
		file[1] = (byte) (aadr >> 8);
		for (int i = 32; i < file.length; i++)
			file[i] = (byte) (i * 37 + 0x91);
		return file;
	}

	/**
	 * Builds the activity on first use and clicks every row whose path equals the file, so a
	 * second tap in the same test reuses the same activity and list.
	 */
	private void tap(File file) {
		if (activity == null)
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.programList);
		for (int i = 0; i < list.getCount(); i++) {
			Cursor row = (Cursor) list.getItemAtPosition(i);
			if (file.getAbsolutePath().equals(row.getString(row.getColumnIndex(ImageDbAdapter.KEY_LOCALFILE))))
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
		}
	}

	private static void awaitStopped() throws InterruptedException {
		// Polls up to 1000 times at 10 ms, about ten seconds, then requires the track to be
		// stopped.
		for (int i = 0; i < 1000 && DataSource.instance.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING; i++)
			Thread.sleep(10);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, DataSource.instance.track.getPlayState());
	}

	/** Whether a worker thread of DataSource is still alive. */
	private static boolean workerAlive() {
		// Matches any frame of a nested or anonymous class of DataSource, whose class names begin
		// with DataSource followed by $.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().startsWith(DataSource.class.getName() + "$"))
					return true;
		return false;
	}

	private static String block(int address, byte[] data) {
		// A block is 18 words: the address, 16 little-endian words from 32 bytes, and the sum of
		// the first 17 kept to 16 bits; an all-zero header at 0xe0 gives the checksum 0x00e0.
		int[] words = new int[18];
		words[0] = address;
		for (int i = 0; i < 16; i++)
			words[i + 1] = (data[2 * i + 1] & 0xff) << 8 | data[2 * i] & 0xff;
		for (int i = 0; i < 17; i++)
			words[17] += words[i];
		words[17] &= 0xffff;
		return hex(words);
	}

	private static String hex(int[] words) {
		String text = "";
		for (int word : words)
			text += String.format("%04x ", word);
		return text;
	}

	/** The blocks that a file is to be sent as; a short last block keeps the tail of the one before. */
	private static List<String> expected(byte[] file) {
		// The header goes first at address 0xe0, and each data block's address is aadr plus its
		// offset. data is reused, so 72 data bytes give blocks at aadr, aadr+0x20 and aadr+0x40,
		// the last holding 8 new bytes and 24 from the block before.
		byte[] data = Arrays.copyOf(file, 32);
		List<String> blocks = new ArrayList<String>(Arrays.asList(block(0xe0, data)));
		int aadr = (file[1] & 0xff) << 8 | file[0] & 0xff;
		for (int at = 32; at < file.length; at += 32) {
			System.arraycopy(file, at, data, 0, Math.min(32, file.length - at));
			blocks.add(block(aadr + at - 32, data));
		}
		return blocks;
	}

	/**
	 * Reads the blocks back from the lengths of the half waves: lead tone and end of block are
	 * long, sync and a 1 bit are one half of 1250 Hz, a 0 bit two halves of 2500 Hz, least
	 * significant bit first.
	 */
	private static List<String> decode(List<Short> samples) {
		List<Integer> halves = new ArrayList<Integer>();
		int length = 0;
		boolean high = false;
		for (short sample : samples) {
			// Zero samples never end a half wave; only a change of sign does, and the length in
			// samples of the half wave just finished is recorded.
			if (sample != 0 && (sample > 0) != high) {
				halves.add(length);
				length = 0;
				high = sample > 0;
			}
			length++;
		}
		halves.add(length);
		List<String> blocks = new ArrayList<String>();
		int h = 1; // the first half wave may be cut
		while (true) {
			// Skips the long half waves (over 26 samples) of lead tone or block end, then steps
			// over two half waves before the first data bit.
			while (h < halves.size() && halves.get(h) > 26)
				h++;
			h += 2;
			int[] words = new int[18];
			for (int w = 0; w < 18; w++)
				for (int bit = 0; bit < 16; bit++) {
					// Running out of half waves ends decoding; a partly read block is dropped, so
					// only whole blocks are returned.
					if (h >= halves.size())
						return blocks;
					// A half wave under 13 samples is a 0 bit, whose partner half is skipped too;
					// a longer one is a 1 bit of one half. Bits fill each word from bit 0 upward.
					if (halves.get(h) < 13) {
						h += 2;
					} else {
						words[w] |= 1 << bit;
						h++;
					}
				}
			blocks.add(hex(words));
		}
	}

	private static List<String> played(int index) {
		return decode(RecordingAudioTrack.plays.get(index));
	}

	@Test
	public void tappedFileIsSentAsHeaderThenDataBlocks() throws Exception {
		byte[] program = program(0x0100, 64);
		tap(MainActivityTest.writeFile("game.z80", program));
		awaitStopped();
		assertEquals(expected(program), played(0));
	}

	@Test
	public void blocksRunFromAadrAbove0x8000AndShortLastBlockKeepsTheTailBefore() throws Exception {
		byte[] program = program(0xc000, 72);
		tap(MainActivityTest.writeFile("high.z80", program));
		awaitStopped();
		List<String> blocks = played(0);
		assertEquals(expected(program), blocks);
		// 0xc000 checks that addresses above 0x8000 come through unchanged; block 3 is the short
		// last block, at 0xc040.
		assertTrue(blocks.get(1).startsWith("c000 "));
		assertTrue(blocks.get(3).startsWith("c040 "));
	}

	@Test
	public void tapWhilePlayingStopsThatFileAndPlaysTheNewOne() throws Exception {
		File first = MainActivityTest.writeFile("long.z80", program(0x0100, 0x10000));
		byte[] program = program(0x0300, 32);
		File second = MainActivityTest.writeFile("short.z80", program);
		tap(first);
		tap(second);
		awaitStopped();
		// The first play, of a 64 KiB program, is cut short by the second tap, so fewer blocks
		// decode than that program needs.
		assertTrue(played(0).size() < expected(program(0x0100, 0x10000)).size());
		assertEquals(expected(program), played(1));
	}

	@Test
	public void missingFileShowsToastEndsItsThreadAndNextTapPlays() throws Exception {
		File gone = MainActivityTest.writeFile("gone.z80", program(0x0100, 32));
		byte[] program = program(0x0200, 32);
		File there = MainActivityTest.writeFile("there.z80", program);
		// The activity is built before the delete so that the deleted file still has a row to tap.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		gone.delete();
		tap(gone);
		String message = "File \"" + gone.getAbsolutePath() + "\" not found.";
		// Sleeps and idles the main looper until the toast appears or about ten seconds pass.
		for (int i = 0; i < 1000 && !message.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		awaitStopped();
		for (int i = 0; i < 1000 && workerAlive(); i++)
			Thread.sleep(10);
		assertFalse(workerAlive());
		tap(there);
		awaitStopped();
		// The missing file still produced a recorded play() at index 0, so the good file's signal
		// is at index 1.
		assertEquals(expected(program), played(1));
	}

	@Test
	public void stopEndsTheSignalEarly() throws Exception {
		byte[] program = program(0x0100, 0x10000);
		tap(MainActivityTest.writeFile("long.z80", program));
		// tap has already set activity, so the menu is built on the activity that is playing.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.action_stop));
		awaitStopped();
		assertTrue(played(0).size() < expected(program).size());
	}
}
