/*
 * Lets a test type console lines into MinecraftServer.run and get back all it printed to stdout
 * and stderr, then edit config.json or read the JSON files between runs. Each run uses the same
 * config folder, which cleanConfig empties before each test, so config must start a server once to
 * get defaults to edit.
 */
package com.dalratec.playtimerewards;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeEach;

/** Drives the stand-in server with console lines, as a user types them; each test starts with no config. */
abstract class StandInServerTest {
    static final Path DIR = Path.of("config", "playtime-rewards");
    static final String ALEX = MinecraftServer.uuidOf("Alex").toString();

    /**
     * Starts a server, feeds it the lines and returns what it printed. A Check among the lines
     * runs once the lines before it are handled.
     */
    static String run(String[] args, Object... steps) throws Exception {
        Iterator<Object> next = List.of(steps).iterator();
        BufferedReader input = new BufferedReader(Reader.nullReader()) {
            @Override
            public String readLine() {
                while (next.hasNext()) {
                    Object step = next.next();
                    // A Check runs and is skipped, so the server only receives strings; any other
                    // step type fails this cast.
                    if (!(step instanceof Check check)) return (String) step;
                    try {
                        check.run();
                    } catch (Exception e) {
                        // readLine cannot throw a checked Exception, so a failing Check is
                        // wrapped.
                        throw new IllegalStateException(e);
                    }
                }
                // null marks the end of the input.
                return null;
            }
        };
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(printed, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            MinecraftServer.run(args, input);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    static String run(Object... steps) throws Exception {
        return run(new String[0], steps);
    }

    static JsonObject read(String file) throws Exception {
        return JsonParser.parseString(Files.readString(DIR.resolve(file))).getAsJsonObject();
    }

    /** Edits the config as a server owner would; when there is none, a first start writes it. */
    static void config(Consumer<JsonObject> edit) throws Exception {
        if (!Files.exists(DIR.resolve("config.json"))) {
            run();
            // The first start also writes data.json; deleting it keeps the test's data empty, as
            // the save-interval test needs when it expects no data.json after 39 ticks.
            Files.delete(DIR.resolve("data.json"));
        }
        JsonObject config = read("config.json");
        edit.accept(config);
        Files.writeString(DIR.resolve("config.json"), config.toString());
    }

    static long count(String text, String part) {
        // Counts lines that hold part, not occurrences: a line holding it twice counts once.
        return text.lines().filter(line -> line.contains(part)).count();
    }

    @BeforeEach
    void cleanConfig() throws Exception {
        if (!Files.exists(DIR)) return;
        try (Stream<Path> files = Files.walk(DIR)) {
            // Reverse order removes files before the folders holding them, and DIR itself last.
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    interface Check {
        void run() throws Exception;
    }
}
