package norterex;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;
import org.jetbrains.annotations.NotNull;

/** A running Java Flight Recorder recording ("profile" settings) that is saved zipped into its output file when stopped. */
final class ProfilingRecorder {
    @NotNull
    final Path outputPath;
    @NotNull
    private final Recording recording;

    private ProfilingRecorder(@NotNull Path outputPath, @NotNull Recording recording) {
        this.outputPath = outputPath;
        this.recording = recording;
    }

    /**
     * @param heapSamples whether the heap statistics (object counts by class) are recorded too; they force a garbage
     *                    collection at each chunk
     */
    @NotNull
    static ProfilingRecorder start(@NotNull Path outputPath, boolean heapSamples) throws IOException {
        final Recording recording;
        try {
            recording = new Recording(Configuration.getConfiguration("profile"));
        }
        catch (ParseException e) {
            throw new IOException(e.getMessage(), e);
        }
        catch (IllegalStateException | SecurityException e) {
            throw new UnsupportedOperationException(e.getMessage(), e);
        }
        recording.setName("NorteRex profiling");
        if (heapSamples) {
            recording.enable("jdk.ObjectCount");
            recording.enable("jdk.ObjectCountAfterGC");
        }
        recording.start();
        return new ProfilingRecorder(outputPath, recording);
    }

    /** Stops the recording and writes it as the single entry of the zip output file; the file is removed if that fails. */
    void stopAndSave() throws IOException {
        final Path jfr = Files.createTempFile(outputPath.getParent(), "profiling-", ".jfr");
        try {
            recording.stop();
            recording.dump(jfr);
            try (OutputStream out = Files.newOutputStream(outputPath);
                 ZipOutputStream zip = new ZipOutputStream(out)) {
                final String name = outputPath.getFileName().toString();
                zip.putNextEntry(new ZipEntry(name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name + ".jfr"));
                Files.copy(jfr, zip);
                zip.closeEntry();
            }
        }
        catch (IOException | IllegalStateException e) {
            Files.deleteIfExists(outputPath);
            throw e instanceof IOException io ? io : new IOException(e.getMessage(), e);
        }
        finally {
            recording.close();
            Files.deleteIfExists(jfr);
        }
    }
}
