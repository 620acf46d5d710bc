/*
 * Checks the start-up cleanup of recordings and the level API that tells members apart. The
 * cleanup test backdates files: an 8-day-old recording is removed, while a 6-day-old recording and
 * 8-day-old media are kept.
 */
package kr.calbeza.aiplayer.seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import kr.calbeza.aiplayer.seed.api.API;
import kr.calbeza.aiplayer.seed.api.Content;
import kr.calbeza.aiplayer.seed.api.Level;
import kr.calbeza.aiplayer.seed.utils.ContentFileUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StartTest extends AppTestBase {

    /**
     * Writes one byte and backdates the modification time by daysOld days; the assertion fails the
     * test if the time cannot be set.
     */
    private File file(File file, long daysOld) throws Exception {
        Files.write(file.toPath(), "x".getBytes());
        assertTrue(file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld)));
        return file;
    }

    @Test
    public void oldRecordingsAreRemovedAtStart() throws Exception {
        Content content = content("1", "101");
        File oldRecording = file(ContentFileUtils.getDialogRecordingFile(context(), content, content.getDialogs().get(0).getSourcePath()), 8);
        File newRecording = file(ContentFileUtils.getAllSubtitleRecordingFile(context(), content), 6);
        // Media as old as the removed recording must survive, so the cleanup applies to recordings
        // only.
        File oldMedia = file(ContentFileUtils.getDestinationFile(context(), content, content.getVideo()), 8);
        start();
        await("the old recording's removal", () -> !oldRecording.exists());
        assertTrue(newRecording.exists());
        assertTrue(oldMedia.exists());
    }

    private boolean isMember(String id) {
        // The callback stores only the body. A failure leaves it null, so the await times out
        // instead of returning.
        AtomicReference<Level> result = new AtomicReference<>();
        API.level(id, "name", new Callback<Level>() {
            @Override
            public void onResponse(Call<Level> call, Response<Level> response) {
                result.set(response.body());
            }

            @Override
            public void onFailure(Call<Level> call, Throwable t) {
            }
        });
        await("the level answer", () -> result.get() != null);
        return result.get().isSuccess();
    }

    @Test
    public void levelCheckTellsMembers() {
        start();
        assertTrue(isMember("user2"));
        assertFalse(isMember("nobody"));
        // The ID field carries the id checked last.
        assertEquals("nobody", last("/app/sp/api/level.php").get("ID"));
    }
}
