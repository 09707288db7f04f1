/*
 * Drives the advisor end to end through its HTTP endpoints on a Spring Boot server with a random
 * port. Before the context starts, a JDK HttpServer answers /api/ps and /api/generate from the
 * shared loadedModels set, and its port is registered as the Ollama base URL. Before each test the
 * Docker state file named by DOCKER_STANDIN_STATE is emptied and loadedModels is cleared.
 * Processes a test launches are recorded in started or detached and killed after it, so one test's
 * containers, models and processes never leak into the next.
 */
package com.valvafen.advisor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valvafen.advisor.service.SystemAnalyzerService;
import com.valvafen.advisor.service.WindowsCommandExecutor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.PortInUseException;
import org.springframework.context.ApplicationContextException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The jobs through the HTTP API. System commands go through the stand-ins in stubs/ (the build
 * puts them first on PATH); Ollama is a server this test starts on a free local port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "valvafen.ui.open-browser=false")
class AdvisorApiTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Concurrent because the HttpServer's handler threads read and remove entries while test
     * threads add them; static because the server is set up in a static method.
     */
    private static final Set<String> loadedModels = ConcurrentHashMap.newKeySet();

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private WindowsCommandExecutor commandExecutor;

    @Autowired
    private SystemAnalyzerService systemAnalyzerService;

    /**
     * JUnit makes a fresh instance for each test by default, so both lists hold only the current
     * test's processes.
     */
    private final List<Process> started = new ArrayList<>();
    /**
     * Only PIDs are kept here, because these processes are started by a shell that exits and are
     * no children of this JVM.
     */
    private final List<Long> detached = new ArrayList<>();

    @DynamicPropertySource
    static void ollama(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the OS choose a free port; a backlog of 0 means the system default.
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/ps", exchange -> {
            var models = JSON.createObjectNode();
            // Gives {"models":[{"name":...}]}; with an empty set withArray is never called, so the
            // body is just {}.
            loadedModels.forEach(m -> models.withArray("models").addObject().put("name", m));
            respond(exchange, models.toString());
        });
        server.createContext("/api/generate", exchange -> {
            var request = JSON.readTree(exchange.getRequestBody());
            // A request with keep_alive 0 drops the model from the set, which lets the analyze
            // test see the model action take effect; a missing keep_alive reads as -1 and changes
            // nothing.
            if (request.path("keep_alive").asInt(-1) == 0) {
                loadedModels.remove(request.path("model").asText());
            }
            respond(exchange, "{\"done\":true}");
        });
        server.start();
        // A supplier, so the port is read when the property is resolved.
        registry.add("valvafen.ollama.base-url", () -> "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void respond(HttpExchange exchange, String body) throws IOException {
        var bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length passed is the byte count, not the character count, so multi-byte UTF-8 bodies
        // are sized correctly.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @BeforeEach
    void startDockerEngineEmpty() throws IOException {
        // getenv gives null when the variable is unset, and Path.of then fails, so every test
        // needs it set.
        var state = Path.of(System.getenv("DOCKER_STANDIN_STATE"));
        Files.createDirectories(state.getParent());
        // Deleted before writing so that a FIFO left by the hanging-engine test becomes an
        // ordinary file again; writing into a FIFO with no reader would block.
        Files.deleteIfExists(state);
        Files.writeString(state, "");
        loadedModels.clear();
    }

    @AfterEach
    void endProcesses() {
        started.forEach(Process::destroyForcibly);
        // ProcessHandle.of is empty for a PID that has already ended, so those are skipped.
        detached.forEach(pid -> ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly));
    }

    @Test
    void statusShowsContainersModelsAndReachability() {
        docker("run -d --name web nginx");
        loadedModels.add("llama3:8b");

        var status = get("/api/advisor/status", null);

        assertThat(status.path("currentProfile").asText()).isEqualTo("DEVELOPER");
        // Container lines read name | status; the running time after "Up " varies, hence
        // startsWith.
        assertThat(status.path("dockerContainers").get(0).asText()).startsWith("web | Up ");
        assertThat(status.path("dockerContainerCount").asInt()).isEqualTo(1);
        assertThat(status.path("ollama").path("models").get(0).path("name").asText()).isEqualTo("llama3:8b");
        assertThat(status.path("ollamaModelNames").toString()).isEqualTo("[\"llama3:8b\"]");
        assertThat(status.path("dockerReachable").asBoolean()).isTrue();
        assertThat(status.path("ollamaReachable").asBoolean()).isTrue();
    }

    @Test
    void dockerScanEndsWhenTheEngineNeverAnswers() throws Exception {
        var state = Path.of(System.getenv("DOCKER_STANDIN_STATE"));
        // Turns the state file into a named pipe with no writer, so anything that opens it to read
        // blocks; the scan must give up on its own within 45 s and return an empty list.
        Files.delete(state);
        assertThat(new ProcessBuilder("mkfifo", state.toString()).start().waitFor()).isZero();

        assertThat(assertTimeoutPreemptively(Duration.ofSeconds(45),
                () -> systemAnalyzerService.getRunningDockerContainers())).isEmpty();
    }

    @Test
    void analyzeRecommendsWhatRunsAndEachCommandStopsIt() throws Exception {
        docker("run -d --name web nginx");
        loadedModels.add("llama3:8b");
        // A detached process named node is what the scan reports as an orphan here.
        long node = startDetached("node");

        var english = get("/api/advisor/analyze?lang=en", null);
        var container = find(english, "DOCKER", "web");
        assertThat(container.path("type").asText()).isEqualTo("INFO");
        assertThat(container.path("title").asText()).isEqualTo("Docker container web is running");
        assertThat(container.path("actionCommand").asText()).isEqualTo("docker stop web");
        var model = find(english, "OLLAMA", "llama3:8b");
        assertThat(model.path("type").asText()).isEqualTo("IMPORTANT");
        // Matching "PID n)" with the closing bracket keeps PID 42 from matching a title for PID
        // 421.
        var process = find(english, "PROCESS", "PID " + node + ")");
        assertThat(process.path("type").asText()).isEqualTo("CRITICAL");
        assertThat(process.path("actionCommand").asText()).isEqualTo("taskkill /F /T /PID " + node);

        // No lang parameter, so the locale comes from Accept-Language, here ru.
        assertThat(find(get("/api/advisor/recommendations", "ru-RU,ru;q=0.9"), "DOCKER", "web")
                .path("title").asText()).isEqualTo("Запущен Docker-контейнер web");
        // Neither lang nor a header is given, so the title comes out in German.
        assertThat(find(get("/api/advisor/analyze", null), "PROCESS", "PID " + node + ")")
                .path("title").asText()).isEqualTo("Hintergrundprozess node (PID " + node + ")");

        // Running each action stops the container (docker stop prints its name), unloads the model
        // through keep_alive 0 and kills node; the final analyze must list none of them.
        assertThat(execute(container.path("actionCommand").asText()).path("output").asText()).isEqualTo("web");
        assertThat(execute(model.path("actionCommand").asText()).path("success").asBoolean()).isTrue();
        assertThat(execute(process.path("actionCommand").asText()).path("output").asText())
                .contains("terminated via taskkill");
        assertThat(loadedModels).isEmpty();
        assertThat(get("/api/advisor/analyze?lang=en", null).toString())
                .doesNotContain("docker stop web", "llama3:8b", "PID " + node + ")");
    }

    @Test
    void nodeOrphansAreHiddenWhileAnIdeRuns() throws Exception {
        long node = startDetached("node");
        long python = startDetached("python");
        // While a process named code is alive, node entries drop out of the result but python
        // stays.
        startDetached("code");

        var recommendations = get("/api/advisor/analyze", null).toString();

        assertThat(recommendations).doesNotContain("PID " + node + ")").contains("python (PID " + python + ")");
    }

    @Test
    void executeRunsConfirmedCommandsAndEndsProcesses() throws Exception {
        // The execute endpoint refuses any command that is not one of the recommended actions.
        var other = execute("echo advisor");
        assertThat(other.path("success").asBoolean()).isFalse();
        assertThat(other.path("message").asText()).isEqualTo("Command is not a recommended action");
        // Calls the executor bean directly, past that check, with a limit of 1, so a 30 second
        // sleep has to report timedOut.
        assertThat(commandExecutor.execute("sleep 30", 1).timedOut()).isTrue();
        var blocked = execute("shutdown /s /t 0");
        assertThat(blocked.path("success").asBoolean()).isFalse();
        assertThat(blocked.path("message").asText()).isEqualTo("Command blocked for safety: shutdown");
        // A blank actionCommand is rejected with status 400 rather than a JSON failure.
        var blank = rest.postForEntity("/api/advisor/execute", Map.of("actionCommand", " "), String.class);
        assertThat(blank.getStatusCode().value()).isEqualTo(400);

        var single = start("sleep", "300");
        // Without /T only this one process is ended, and the output names ProcessHandle as the
        // means.
        assertThat(execute("taskkill /F /PID " + single.pid()).path("output").asText()).contains("ProcessHandle");
        assertThat(single.isAlive()).isFalse();

        var parent = start("sh", "-c", "sleep 300 & wait");
        // Waits until sh has forked its sleep, so the tree is complete when taskkill /T runs; both
        // parent and child must then end within 5 s.
        var child = awaitChild(parent);
        assertThat(execute("taskkill /F /T /PID " + parent.pid()).path("output").asText())
                .contains("taskkill", "SUCCESS");
        assertThat(parent.waitFor(5, TimeUnit.SECONDS)).isTrue();
        child.onExit().get(5, TimeUnit.SECONDS);

        // A PID whose process has already ended still counts as success, with output that starts
        // with "Process is no longer running".
        var gone = execute("taskkill /F /PID " + endedPid());
        assertThat(gone.path("success").asBoolean()).isTrue();
        assertThat(gone.path("output").asText()).startsWith("Process is no longer running");
    }

    @Test
    void processAliveChecksLiveAndEndedPids() throws Exception {
        long self = ProcessHandle.current().pid();
        long ended = endedPid();

        assertThat(get("/api/advisor/process/" + self + "/alive", null).path("alive").asBoolean()).isTrue();
        assertThat(get("/api/advisor/process/" + ended + "/alive", null).path("alive").asBoolean()).isFalse();
        // The batch drops 0, -1 and null and keys the answer by PID in input order, so the string
        // compare checks order as well.
        var batch = rest.postForObject("/api/advisor/process/alive",
                Map.of("pids", Arrays.asList(self, ended, 0L, -1L, null)), JsonNode.class);
        assertThat(batch.path("alive").toString()).isEqualTo("{\"" + self + "\":true,\"" + ended + "\":false}");
    }

    @Test
    void startRecognisesSpringBootsPortInUseFailure() {
        // The port clash is found as the cause inside the context exception; an unrelated
        // exception must not match.
        var failure = new ApplicationContextException("Failed to start bean", new PortInUseException(8080));

        assertThat(ValvaFenAdvisorApplication.isPortAlreadyInUse(failure)).isTrue();
        assertThat(ValvaFenAdvisorApplication.isPortAlreadyInUse(new IllegalStateException("boom"))).isFalse();
    }

    @Test
    void pageIsServedAtRoot() {
        assertThat(rest.getForObject("/", String.class)).contains("ValvaFen Advisor", "/api/advisor/analyze");
    }

    private void docker(String arguments) {
        // Goes through the executor, so docker resolves on the same PATH and uses the same state
        // file as the application; 10 is its limit.
        assertThat(commandExecutor.execute("docker " + arguments, 10).success()).isTrue();
    }

    /**
     * A null acceptLanguage sends no header at all, which lets the server fall back to German.
     */
    private JsonNode get(String path, String acceptLanguage) {
        var headers = new HttpHeaders();
        if (acceptLanguage != null) {
            headers.set(HttpHeaders.ACCEPT_LANGUAGE, acceptLanguage);
        }
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), JsonNode.class).getBody();
    }

    private JsonNode execute(String command) {
        return rest.postForObject("/api/advisor/execute", Map.of("actionCommand", command), JsonNode.class);
    }

    /**
     * Returns the first entry whose category matches exactly and whose title contains titlePart;
     * otherwise it fails and shows the whole list.
     */
    private static JsonNode find(JsonNode recommendations, String category, String titlePart) {
        for (var recommendation : recommendations) {
            if (recommendation.path("category").asText().equals(category)
                    && recommendation.path("title").asText().contains(titlePart)) {
                return recommendation;
            }
        }
        throw new AssertionError("No " + category + " recommendation with " + titlePart + " in " + recommendations);
    }

    private Process start(String... command) throws IOException {
        var process = new ProcessBuilder(command).start();
        started.add(process);
        return process;
    }

    private static ProcessHandle awaitChild(Process parent) throws InterruptedException {
        // Polls 50 times at 100 ms, about 5 seconds, for sh to fork its child.
        for (int i = 0; i < 50; i++) {
            var child = parent.children().findFirst();
            if (child.isPresent()) {
                return child.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("sh started no child");
    }

    private static long endedPid() throws Exception {
        // Waiting for true to exit gives the PID of a process that has already ended.
        var process = new ProcessBuilder("true").start();
        process.waitFor();
        return process.pid();
    }

    /** Starts a sleeping process under the given name that is no child of this JVM, as the scan needs. */
    private long startDetached(String name) throws Exception {
        var directory = Files.createTempDirectory("advisor-test");
        // The shell links sleep under the given name in a temp directory, so the process runs
        // under that name; $0 and $1 are the directory and name given after the script. The
        // sleeper's output goes to /dev/null, because otherwise it would hold the pipe open and
        // readAllBytes would wait 300 s; echo $! prints its PID, and the shell then exits and
        // leaves the sleeper behind.
        var shell = new ProcessBuilder("sh", "-c",
                "ln -s \"$(command -v sleep)\" \"$0/$1\" && { \"$0/$1\" 300 >/dev/null 2>&1 & echo $!; }",
                directory.toString(), name).start();
        // readAllBytes ends at EOF once the shell exits; trim drops echo's newline.
        long pid = Long.parseLong(new String(shell.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
        shell.waitFor();
        detached.add(pid);
        return pid;
    }
}
