/*
 * Runs the example application in a separate JVM under the agent, sends raw HTTP over sockets, and
 * checks the trace lines each request produces. One traced instance is started once and shared by
 * all tests, so the tests must not overlap. Each send relies on the server closing the connection
 * after its answer. id() checks that all of a request's lines carry one trace id. requestEvents
 * drops the iteratee lines so that the remaining sequence is fixed.
 */
package com.typesafe.atmos.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The example started under the agent, real HTTP on 127.0.0.1, the trace output read back. */
public class ExampleTraceTest {
    /**
     * Covers every kind of answer: a plain result, a chunked one, an async one, a thrown
     * exception, an unrouted path and an undecodable one.
     */
    private static final String[] ROUTES = {"GET /hello", "GET /stream", "GET /async", "GET /boom", "GET /nowhere", "GET /%zz"};
    /**
     * One chunk of a chunked body: the hex size 1000 is 4096, matching the repeated characters.
     */
    private static final String CHUNK = "1000\r\n" + "a".repeat(4096) + "\r\n";
    private static Example traced;

    @BeforeClass
    public static void start() throws Exception {
        // A fresh temporary file means the traced lines start empty; the empty setting adds no JVM
        // option.
        traced = new Example(Files.createTempFile("trace", ".log"), "");
    }

    @AfterClass
    public static void stop() {
        traced.process.destroy();
    }

    @Test
    public void aRoutedActionIsTracedUnderOneNewTraceId() throws Exception {
        String request = "GET /hello HTTP/1.1\r\nHost: test\r\n\r\n";
        assertTrue(traced.send(request).endsWith("Content-Length: 12\r\n\r\nHello, world"));
        List<String> lines = traced.events();
        String id = id(lines);
        // These are the request's events in order, from the start of receiving, through routing,
        // the result and the response, to the end. readBytes equals the whole request's length
        // because it was sent in one part.
        assertEquals(Arrays.asList("httpReceivedStart", "readBytes " + request.length(), "playReceivedStart",
                "resolved controllers.Application hello () GET example /hello", "routeRequest GET /hello found",
                "invoked GET /hello", "resultGenerationStart", "resultGenerationEnd", "responseHeader 58",
                "simpleResult 200", "responseBody 12", "playReceivedEnd", "httpReceivedEnd"), requestEvents(lines));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith(id + " created ")));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith(id + " folded ")));
        // A plain result involves no chunking iteratee.
        assertFalse(lines.stream().anyMatch(l -> l.endsWith(" chunking")));

        traced.send(request);
        // Each request starts its own trace, so the two ids differ.
        assertNotEquals(id, id(traced.events()));

        // Split over two reads, the second bringing the next request: that one gets its own trace.
        traced.send("GET /hello HTTP/1.1\r\n", "Host: test\r\n\r\nGET /hello?next HTTP/1.1\r\n\r\n");
        List<String> pipelined = traced.events();
        List<String> starts = pipelined.stream().filter(l -> l.endsWith(" httpReceivedStart")).collect(Collectors.toList());
        // The second request got its own start, and its invoked event is under the second id, not
        // the first.
        assertEquals(2, starts.size());
        assertTrue(pipelined.contains(starts.get(1).split(" ")[0] + " invoked GET /hello?next"));
    }

    @Test
    public void aChunkedResultIsTracedChunkByChunkWithItsIterateeSteps() throws Exception {
        assertTrue(traced.send("GET /stream HTTP/1.1\r\n\r\n")
                .endsWith("Transfer-Encoding: chunked\r\n\r\n4\r\none \r\n4\r\ntwo \r\n5\r\nthree\r\n0\r\n\r\n"));
        List<String> lines = traced.events();
        id(lines);
        List<String> events = requestEvents(lines);
        // Each chunk adds 5 bytes of framing ("4\r\n" plus "\r\n"), giving writeChunk 5 4, 5 4 and
        // 5 5. The closing "0\r\n\r\n" gives 5 0.
        assertEquals(Arrays.asList("responseHeader 66", "chunkedResult 200", "writeChunk 5 4", "writeChunk 5 4",
                "writeChunk 5 5", "writeChunk 5 0"), events.subList(events.indexOf("responseHeader 66"), events.indexOf("playReceivedEnd")));
        // Each fold is followed by its hook's step, for the same iteratee; the writer's say chunking.
        List<String> iteratee = lines.stream().map(l -> l.split(" ", 2)[1])
                .filter(e -> e.matches("(folded|done|cont|error) .*")).collect(Collectors.toList());
        // The trace id was stripped, keeping the name and details. substring(7) drops "folded ",
        // so the following step must name the same iteratee id.
        for (int i = 0; i < iteratee.size(); i += 2)
            assertTrue(iteratee.get(i + 1).matches("(done|cont|error) " + iteratee.get(i).substring(7) + "( chunking)?"));
        assertTrue(iteratee.stream().anyMatch(e -> e.endsWith(" chunking")));
        // Not every step chunks: some cont steps are recorded without the flag.
        assertTrue(iteratee.stream().anyMatch(e -> e.startsWith("cont ") && !e.endsWith(" chunking")));
    }

    @Test
    public void asyncResultsAndTheErrorPathsAreTraced() throws Exception {
        assertTrue(traced.send("GET /async HTTP/1.1\r\n\r\n").endsWith("Hello, later"));
        List<String> events = requestEvents(traced.events());
        // The async marker comes before the simple result it eventually yields.
        assertTrue(events.indexOf("asyncResult") >= 0 && events.indexOf("asyncResult") < events.indexOf("simpleResult 200"));

        assertTrue(traced.send("GET /boom HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 500 "));
        // The error's detail is the exception's message, "boom".
        assertTrue(requestEvents(traced.events()).contains("error GET /boom boom"));

        assertTrue(traced.send("GET /nowhere HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 "));
        assertTrue(requestEvents(traced.events()).contains("handlerNotFound GET /nowhere"));

        assertTrue(traced.send("GET /%zz HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 400 "));
        events = requestEvents(traced.events());
        // The bad request yields exactly one result generation. badRequest is recorded right after
        // it, with the error text.
        assertEquals(1, events.stream().filter("resultGenerationStart"::equals).count());
        assertEquals("badRequest GET /%zz Malformed escape pair at index 1: /%zz", events.get(events.indexOf("resultGenerationStart") + 1));
    }

    @Test
    public void aChunkedRequestBodyIsReadUnderItsRequestsTrace() throws Exception {
        String[] parts = {"POST /echo HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n", CHUNK, CHUNK, "0\r\n\r\n"};
        assertTrue(traced.send(parts).endsWith("\r\n\r\n8192"));
        List<String> lines = traced.events();
        id(lines);
        List<String> events = requestEvents(lines);
        // There is more than one read, because the body's parts are sent a moment apart.
        assertTrue(events.stream().filter(e -> e.startsWith("readBytes ")).count() > 1);
        // All reads of the request add up to its full size, however they were split.
        assertEquals(String.join("", parts).length(), events.stream().filter(e -> e.startsWith("readBytes "))
                .mapToInt(e -> Integer.parseInt(e.substring(10))).sum());
        assertEquals("simpleResult 200", events.get(events.size() - 2));

        // A body with a length instead of chunks must also stay under one id.
        assertTrue(traced.send("POST /echo HTTP/1.1\r\nContent-Length: 4\r\n\r\nabcd").endsWith("\r\n\r\n4"));
        id(traced.events());
    }

    @Test
    public void aTraceIsContinuedFromTheUri() throws Exception {
        traced.send("GET /hello?trace-context=given HTTP/1.1\r\n\r\n");
        List<String> lines = traced.events();
        // A trace-context parameter continues the given trace instead of starting one.
        assertEquals("given", id(lines));
        assertFalse(requestEvents(lines).contains("httpReceivedStart"));

        traced.send("GET /hello?trace-context= HTTP/1.1\r\n\r\n");
        lines = traced.events();
        // An empty parameter names no context, so a new trace starts.
        assertEquals("httpReceivedStart", requestEvents(lines).get(0));
        assertNotEquals("", id(lines));
        traced.send("GET /hello HTTP/1.1\r\n\r\n");
        // The given context does not stay current for the next request the server handles.
        assertNotEquals("given", id(traced.events()));
    }

    @Test
    public void tracingSwitchedOffOrUnwritableLeavesEveryAnswerAsItIs() throws Exception {
        Path unused = Files.createTempFile("trace", ".log");
        // The disabled instance gets a real file that must stay empty. The unwritable one gets
        // that file's directory, which cannot be opened as output.
        Example disabled = new Example(unused, "-Dtrace.enabled=false");
        Example unwritable = new Example(unused.getParent(), "");
        try {
            List<String> requests = new ArrayList<>();
            for (String route : ROUTES)
                requests.add(route + " HTTP/1.1\r\n\r\n");
            requests.add("POST /echo HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n" + CHUNK + "0\r\n\r\n");
            for (String request : requests) {
                // Each answer must equal the one the traced server gives.
                String answer = traced.send(request);
                assertEquals(answer, disabled.send(request));
                assertEquals(answer, unwritable.send(request));
            }
            // Nothing was written while tracing was disabled.
            assertEquals(0, Files.size(unused));
        } finally {
            disabled.process.destroy();
            unwritable.process.destroy();
        }
    }

    /** The one trace id of a request's lines. */
    private static String id(List<String> lines) {
        // The check fails on no lines at all, or on lines written with no context current, which
        // show "-".
        assertFalse(lines.isEmpty());
        String id = lines.get(0).split(" ")[0];
        assertNotEquals("-", id);
        for (String line : lines)
            assertTrue(line, line.startsWith(id + " "));
        return id;
    }

    /** A request's events less those of its iteratees. */
    private static List<String> requestEvents(List<String> lines) {
        // Iteratee events are recognised by a numeric id after the name. A request's own error
        // event, whose details start with the method, is therefore kept.
        return lines.stream().map(l -> l.split(" ", 2)[1]).filter(e -> !e.matches("(created|folded|done|cont|error) \\d+.*"))
                .collect(Collectors.toList());
    }

    /** The example in its own JVM under the agent, on a free port. */
    static class Example {
        final Process process;
        final int port;
        final Path output;
        private int read;

        Example(Path output, String setting) throws Exception {
            // Borrows a free port from the system and releases it for the child to bind.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            this.output = output;
            // The agent path comes from the weaver property; the child runs this JVM's java binary
            // with its class path.
            List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-javaagent:" + System.getProperty("weaver"), "-Dhttp.port=" + port, "-Dtrace.output=" + output));
            if (!setting.isEmpty()) command.add(setting);
            command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "example.Example"));
            process = new ProcessBuilder(command).inheritIO().start();
            // Polls every 200 ms for up to 60 s until the child accepts a connection, and gives up
            // earlier if the child exits.
            for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    return;
                } catch (java.io.IOException e) {
                    if (System.currentTimeMillis() > end || !process.isAlive()) throw e;
                }
            }
        }

        /** Sends a request in parts, a moment apart, and reads the answer until the server closes. */
        String send(String... parts) throws Exception {
            // Draining earlier lines first means the next events() call sees only this request's
            // lines.
            events();
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.setSoTimeout(10000);
                OutputStream out = socket.getOutputStream();
                for (String part : parts) {
                    out.write(part.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    // The pause, used only between parts of a split request, lets each part arrive
                    // in its own read.
                    Thread.sleep(parts.length > 1 ? 100 : 0);
                }
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                // Reads until the server closes the connection; the 10 s read timeout bounds a
                // server that keeps it open.
                socket.getInputStream().transferTo(answer);
                return answer.toString(StandardCharsets.UTF_8);
            }
        }

        /** The lines written since the last call, once the output has stopped growing. */
        List<String> events() throws Exception {
            // An unwritable output is a directory and holds no lines.
            if (Files.isDirectory(output)) return new ArrayList<>();
            List<String> lines;
            // Rereads every 200 ms until the line count holds still, since lines can still arrive
            // after the answer.
            do {
                lines = Files.readAllLines(output);
                Thread.sleep(200);
            } while (lines.size() != Files.readAllLines(output).size());
            // read counts the lines already returned, so each call gives only the new ones.
            List<String> since = lines.subList(read, lines.size());
            read = lines.size();
            return since;
        }
    }
}
