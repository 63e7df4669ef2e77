/*
 * Checks that MediaHandle.parse reads SRT text into cues with start, end and joined lines, and
 * that getCueAt finds the cue covering a time in milliseconds. The parse helper wraps a string in
 * a BufferedReader.
 */
package subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

public class MediaHandleTest {
	private static MediaHandle parse(String srt) throws Exception {
		return MediaHandle.parse(new BufferedReader(new StringReader(srt)));
	}

	@Test
	public void parsesSrtCuesWithTheirLinesAndTimes() throws Exception {
		// Has a byte order mark, CRLF line ends and extra fields after the end time; 01:02:03,004
		// is 3600000 + 120000 + 3000 + 4 = 3723004.
		MediaHandle track = parse("\uFEFF1\r\n00:00:01,500 --> 00:00:02,250\r\nTwo\r\nlines\r\n\r\n"
				+ "2\r\n01:02:03,004 --> 01:02:04,000 X1:10 X2:20\r\nLast\r\n");
		assertEquals(2, track.cues.size());
		assertEquals(1500, track.cues.get(0).start);
		assertEquals(2250, track.cues.get(0).end);
		assertEquals("Two\nlines", track.cues.get(0).text);
		assertEquals(3723004, track.cues.get(1).start);
		assertEquals("Last", track.cues.get(1).text);
	}

	@Test
	public void cueLookupAcrossCueBoundaries() throws Exception {
		MediaHandle track = parse("1\n00:00:01,000 --> 00:00:02,000\nA\n\n2\n00:00:02,000 --> 00:00:03,000\nB\n\n"
				+ "3\n00:00:05,000 --> 00:00:06,000\nC\n");
		// Ends are exclusive: 1999 is still A, 2000 is B, and 3000 falls in the gap before C at
		// 5000.
		assertNull(track.getCueAt(999));
		assertEquals("A", track.getCueAt(1000).text);
		assertEquals("A", track.getCueAt(1999).text);
		assertEquals("B", track.getCueAt(2000).text);
		assertNull(track.getCueAt(3000));
		assertEquals("C", track.getCueAt(5500).text);
		// after a seek back the search starts over
		assertEquals("A", track.getCueAt(1500).text);
		// Past the last cue there is no match.
		assertNull(track.getCueAt(7000));
	}
}
