/*
 * Checks the helpers that the editors' ffmpeg runs rely on. prepareCommand must pass a well-formed
 * ffmpeg command through as the same array and throw for any other program or an empty argument.
 * getResultMessage reads the vk.log that LoadJNI writes and reports "Finished OK" or "Failed".
 * ProgressTracker turns the same growing log into a percentage: time reached over input duration,
 * then 100 once the exit status line appears.
 */
package ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.netcompss.loader.LoadJNI;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the editors' ffmpeg runs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommandHelperTest {

    /**
     * Gives each test a fresh folder that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void prepareCommandRefusesWhatIsNotAnFfmpegCommand() throws FfmpegException {
        String[] good = {"ffmpeg", "-i", "in.mp4", "out.mp4"};
        // assertSame requires the very array passed in, not a copy.
        assertSame(good, CommandHelper.prepareCommand(good));
        // One program other than ffmpeg and one ffmpeg command with an empty argument; each must
        // throw.
        for (String[] bad : new String[][]{{"rm", "-rf", "x"}, {"ffmpeg", "-ss", "", "-i", "in.mp4", "out.mp4"}}) {
            try {
                CommandHelper.prepareCommand(bad);
                fail("accepted " + String.join(" ", bad));
            } catch (FfmpegException expected) {
            }
        }
    }

    @Test
    public void resultMessageTellsAGoodRunFromAFailedOne() throws Exception {
        String work = tmp.getRoot().getPath();
        String log = work + "/vk.log";
        String clip = work + "/clip.mp4";
        // lavfi's testsrc makes a 2 s 160x120 clip without any input file, and -y overwrites it;
        // LoadJNI writes its log to work/vk.log, the path read below.
        new LoadJNI().run(new String[]{"ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120",
                "-pix_fmt", "yuv420p", clip}, work, null);
        assertEquals("Finished OK", CommandHelper.getResultMessage(log));
        assertEquals(100, new ProgressTracker(log).getProgress());

        // A missing input makes ffmpeg fail; the log is rewritten and ends with a non-zero status.
        new LoadJNI().run(new String[]{"ffmpeg", "-y", "-i", work + "/missing.mp4", clip}, work, null);
        assertEquals("Failed", CommandHelper.getResultMessage(log));
        // A failed run still reads 100, because the run has ended.
        assertEquals(100, new ProgressTracker(log).getProgress());
    }

    @Test
    public void progressIsTheShareOfTheInputDurationReached() throws IOException {
        File log = tmp.newFile("vk.log");
        ProgressTracker tracker = new ProgressTracker(log.getPath());
        append(log, "ffmpeg version 5.1.9 Copyright (c) 2000-2026 the FFmpeg developers\n"
                + "Input #0, mov,mp4,m4a,3gp,3g2,mj2, from 'clip.mp4':\n");
        // With no Duration line yet there is nothing to divide by, so progress stays 0.
        assertEquals(0, tracker.getProgress());
        append(log, "  Duration: 00:01:20.00, start: 0.000000, bitrate: 96 kb/s\n"
                + "frame=  250 fps=0.0 q=28.0 size=     256kB time=00:00:10.00 bitrate= 209.7kbits/s speed=20x\r"
                + "frame=  500 fps=0.0 q=28.0 size=     512kB time=00:00:20.00 bitrate= 209.7kbits/s speed=20x\r");
        // Duration is 80 s and the latest time= is 20 s, so 20 / 80 = 25; the earlier 10 s line
        // alone would give 12.
        assertEquals(25, tracker.getProgress());
        append(log, "\n" + LoadJNI.EXIT_STATUS + "0\n");
        // The exit status line alone lifts progress to 100.
        assertEquals(100, tracker.getProgress());
    }

    private static void append(File file, String text) throws IOException {
        // Opens in append mode so each write extends the log, as a running ffmpeg would.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(text);
        }
    }
}
