package com.z9.jur.radio.singapore.singaporeradiostations;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * StandIn
 * starts the stand-in server of stubs/ (python3 stubs/server.py FOLDER 8765) on a fresh copy of stubs/www, so a
 * test may rewrite the files it serves, and stops it again. The server is found as a child process of this JVM,
 * since each Robolectric sandbox loads this class anew.
 */
public final class StandIn {

    public static Path start() throws IOException, InterruptedException {
        stop();
        Path folder = Files.createTempDirectory("standin-www");
        try (Stream<Path> files = Files.list(Paths.get("stubs", "www"))) {
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, folder.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        new ProcessBuilder("python3", "stubs/server.py", folder.toString(), "8765")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("localhost", 8765)) {
                return folder;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IOException("the stand-in server did not start");
    }

    public static void stop() {
        ProcessHandle.current().children()
                .filter(child -> child.info().commandLine().orElse("").contains("stubs/server.py"))
                .forEach(child -> {
                    child.destroy();
                    child.onExit().join();
                });
    }

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(StandIn::stop));
    }
}
